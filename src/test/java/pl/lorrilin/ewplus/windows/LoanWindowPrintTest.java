/*
 * Fills the loan and return confirmation reports with one saved element, using the parameters that
 * the loans window builds, and checks the rendered text. A date in the first argument marks a loan
 * and a date in the second marks a return. Each page must show the company name, today's date in
 * yyyy-MM-dd form, the element's number and name, and its own title.
 */
package pl.lorrilin.ewplus.windows;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.Element;

/** Job 15: the loans window's loan and return confirmations. */
public class LoanWindowPrintTest {

	@Test
	public void loanAndReturnConfirmations() throws Exception {
		TestSupport.useTestDatabase();
		Element element = TestSupport.saveElement("Głębokościomierz");
		LoanWindow window = new LoanWindow();
		window.createContents();
		// init() must run after createContents so the window's data is loaded before
		// getDataForPrint reads it.
		window.init();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		String loan = TestSupport.fillReport("report6", window.getDataForPrint(new Date(), null),
				new JRBeanCollectionDataSource(Collections.singletonList(element)));
		String back = TestSupport.fillReport("report7", window.getDataForPrint(null, new Date()),
				new JRBeanCollectionDataSource(Collections.singletonList(element)));

		// Both pages share the same required content, so a single loop checks them.
		for (String page : new String[] { loan, back }) {
			assertTrue(page, page.contains("Firma Testowa") && page.contains(today)
					&& page.contains(element.getNrewidencyjny()) && page.contains("Głębokościomierz"));
		}
		assertTrue(loan.contains("Potwierdzenie wypożyczenia") && back.contains("Potwierdzenie zdania"));
	}
}
