/*
 * Fills each printable report with the parameters a composite builds through getDataForPrint and
 * the rows the test itself supplies, then looks for expected text in the filled page. setUp gives
 * every test a fresh shell for the composites and a saved element whose name each report must
 * show. List reports are fed by a bean collection source. Single-record reports get
 * JREmptyDataSource(1), one blank record, so their detail band prints once.
 */
package pl.lorrilin.ewplus.composite;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Fix;
import pl.lorrilin.ewplus.entity.Loan;
import pl.lorrilin.ewplus.entity.TestCard;
import pl.lorrilin.ewplus.entity.Trash;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.TestResult;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.managers.DictionaryManager;

/** Jobs 5, 8, 9, 10 and 12: each print fills its template with what its caller hands it. */
public class PrintTest {

	private Shell shell;
	private Element element;
	private final DBManager dbManager = new DBManager();

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
		shell = new Shell();
		element = TestSupport.saveElement("Przymiar kreskowy");
	}

	/**
	 * Checks each value on its own and puts the whole page in the failure message, so a failure
	 * shows what the report did contain.
	 */
	private static void assertPrinted(String page, String... values) {
		for (String value : values) {
			assertTrue(value + " missing from:\n" + page, page.contains(value));
		}
	}

	@Test
	public void elementCardWithItsOperations() throws Exception {
		// an imported element may have no control interval
		element.setCzasokreskontroli(null);
		// The element is saved before the fix is added, so the card and the operations query both
		// read the null interval from the database.
		dbManager.saveElement(element);
		Fix fix = new Fix();
		fix.setElementid(element.getId());
		fix.setDatawylaczenia(new Date());
		fix.setOpisusterki("Pęknięta szczęka");
		dbManager.saveFix(fix);
		BasicDataComposite card = new BasicDataComposite(shell, SWT.NONE);
		card.openElement(element);

		// The operations list must include the fix, printed under the label checked below together
		// with its description.
		String page = TestSupport.fillReport("report1", card.getDataForPrint(),
				new JRBeanCollectionDataSource(dbManager.getElementOperations(element.getId())));

		assertPrinted(page, "Firma Testowa", "Łódź", "Przymiar kreskowy", element.getNrewidencyjny(),
				"Naprawa - wyłączenie", "Pęknięta szczęka");
	}

	@Test
	public void testCardWithItsRowsInOrder() throws Exception {
		pl.lorrilin.ewplus.entity.Test test = new pl.lorrilin.ewplus.entity.Test();
		test.setElementid(element.getId());
		test.setDatabadania(new Date());
		test.setBadajacy("Jan Kowalski");
		test.setWynikbadania(new DictionaryManager().getDictionaryEntry(TestResult.class, TestResult.SPELNIA_WYMAGANIA));
		// i = 0 adds order 1, named Cecha 1, and i = 1 adds order 0, named Cecha 0, so the rows
		// are added in reverse of their kolejnosc.
		for (int i = 0; i < 2; i++) {
			TestCard row = new TestCard();
			row.setTest(test);
			row.setKolejnosc(1 - i);
			row.setBadanacecha("Cecha " + (1 - i));
			test.getTestCards().add(row);
		}
		dbManager.saveTest(test);
		// Reloads the test so the printed rows are those the database kept, then sorts them by
		// kolejnosc, because the report prints rows in the order it is handed them.
		test = dbManager.getTest(test.getId());
		List<TestCard> rows = new LinkedList<TestCard>(test.getTestCards());
		Collections.sort(rows, Comparator.comparingInt(TestCard::getKolejnosc));

		String page = TestSupport.fillReport("report2", new TestComposite(shell, SWT.NONE).getDataForPrint(test),
				new JRBeanCollectionDataSource(rows));

		assertPrinted(page, "Firma Testowa", "Przymiar kreskowy", "Jan Kowalski", "Spełnia wymagania");
		// Cecha 0 must come first on the page, matching the sort rather than the order in which
		// the rows were added.
		assertTrue(page.indexOf("Cecha 0") < page.indexOf("Cecha 1"));
	}

	@Test
	public void loanConfirmationWithAnUnsetRemark() throws Exception {
		Employee employee = TestSupport.saveEntry(new Employee(), "Wiśniewski");
		Loan loan = new Loan();
		loan.setElementid(element.getId());
		loan.setDatawypozyczenia(new Date());
		loan.setWydzial(new DictionaryManager().getDictionaryEntry(Location.class, Location.BRAK));
		loan.setPracownik(employee);
		// No remark is set on this loan.
		loan.setUpdateperson("Administrator");

		String page = TestSupport.fillReport("report3", new LoanComposite(shell, SWT.NONE).getDataForPrint(loan),
				new JREmptyDataSource(1));

		assertPrinted(page, "Firma Testowa", "Przymiar kreskowy", employee.getName(), "Administrator");
		// Every unset field must print as nothing: the word null anywhere on the page fails the
		// test.
		assertTrue(!page.contains("null"));
	}

	@Test
	public void scrappingRecord() throws Exception {
		Trash trash = new Trash();
		trash.setElementid(element.getId());
		trash.setDatazlomowania(new Date());
		trash.setPowod("Zużycie szczęk");

		String page = TestSupport.fillReport("report4", new TrashComposite(shell, SWT.NONE).getDataForPrint(trash),
				new JREmptyDataSource(1));

		assertPrinted(page, "Firma Testowa", "Przymiar kreskowy", "Zużycie szczęk");
	}

	@Test
	public void equipmentList() throws Exception {
		List<Element> listed = new LinkedList<Element>();
		listed.add(element);

		// The list report takes its header values from LeftPanel and its rows from this
		// one-element list.
		String page = TestSupport.fillReport("report5", new LeftPanel(shell, SWT.NONE).getDataForPrint(),
				new JRBeanCollectionDataSource(listed));

		assertPrinted(page, "Firma Testowa", "Administrator", element.getNrewidencyjny(), "Przymiar kreskowy", "Brak");
	}
}
