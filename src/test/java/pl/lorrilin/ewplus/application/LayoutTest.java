/*
 * Checks that the main window takes its sash weights and list column widths from the logged-in
 * user, and that changes the user makes are written back to that user's row.
 */
package pl.lorrilin.ewplus.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

/** Job 2: the sash weights and the list's column widths are kept per user. */
public class LayoutTest {

	@Test
	public void restoresAndSavesTheUsersLayout() throws Exception {
		TestSupport.useTestDatabase();
		LoginContext login = LoginContext.getInstance();
		// Set before the window opens, because the window reads them while it builds.
		login.setGuivalues("1,3");
		login.setLeftcolumnvalues("50,60,70,80,90,100");

		Application application = TestSupport.openMainWindow();
		SashForm sash = TestSupport.field(application, "sashForm");
		int[] weights = sash.getWeights();
		// SashForm rescales weights, so 1,3 can come back as larger numbers. Only the ratio, 3
		// within 0.1, is checked.
		assertEquals(3.0, (double) weights[1] / weights[0], 0.1);
		Table table = TestSupport.field(sash.getChildren()[0], "elementsTable");
		for (int i = 0; i < 6; i++) {
			assertEquals(50 + 10 * i, table.getColumn(i).getWidth());
		}

		table.getColumn(0).setWidth(77);
		sash.setWeights(new int[] { 1, 1 });
		sash.layout();
		// Lets the resize events that save the layout run before the database is read.
		TestSupport.flush();

		String userId = " from uzytkownik where id = " + login.getId();
		assertEquals("77,60,70,80,90,100", TestSupport.queryString("select leftcolumnvalues" + userId));
		String[] saved = TestSupport.queryString("select guivalues" + userId).split(",");
		// Saved weights are rescaled too, so an even split is accepted when the two values differ
		// by less than 20.
		assertTrue(Math.abs(Integer.parseInt(saved[0]) - Integer.parseInt(saved[1])) < 20);
	}
}
