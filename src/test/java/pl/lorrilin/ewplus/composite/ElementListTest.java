/*
 * Checks the equipment list from two sides. The DBManager queries pick elements by next test date,
 * return all of them, or run a simple search. The main window's table colours rows by status and
 * due date and re-sorts when a header is clicked. Each test saves its own elements through
 * TestSupport into the test database chosen before every test. Where assertEquals compares lists
 * of ids, the order of the list matters as well as its contents.
 */
package pl.lorrilin.ewplus.composite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.junit.Before;
import org.junit.Test;

import pl.lorrilin.ewplus.application.Application;
import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.managers.DictionaryManager;

/** Job 4: the equipment list, its searches, sorting and colours. */
public class ElementListTest {

	/**
	 * Kept long because 30 * DAY is 2,592,000,000, which is more than Integer.MAX_VALUE, so an int
	 * product would overflow to a negative offset and put the dates in the past.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
	}

	/**
	 * Keeps the elements in the order the query returned them, so the list comparisons below check
	 * that order and not just membership.
	 */
	private static List<Long> ids(List<Element> elements) {
		List<Long> result = new ArrayList<Long>();
		for (Element element : elements) {
			result.add(element.getId());
		}
		return result;
	}

	@Test
	public void listsByTestDateAllAndBySimpleSearch() throws Exception {
		String name = TestSupport.unique("Multimetr");
		Element dated = TestSupport.saveElement(name, new Date(), Status.DO_KONTROLI);
		Element undated = TestSupport.saveElement(name);
		Employee employee = TestSupport.saveEntry(new Employee(), "Kowalski");
		long employeeId = employee.getId();
		// undated gets only a wypozyczajacy link to the employee, while both, below, also gets the
		// employee's name in nrewidencyjny.
		TestSupport.execute("update element set wypozyczajacy = " + employeeId + " where id = " + undated.getId());
		Element both = TestSupport.saveElement(name);
		TestSupport.execute("update element set wypozyczajacy = " + employeeId + ", nrewidencyjny = '"
				+ employee.getName() + "' where id = " + both.getId());

		DBManager dbManager = new DBManager();
		List<Long> byDate = ids(dbManager.getElementsByTestDate());
		assertTrue(byDate.contains(dated.getId()));
		assertFalse(byDate.contains(undated.getId()));
		assertTrue(ids(dbManager.getElements()).contains(undated.getId()));
		List<Long> byName = ids(dbManager.getElementsWithSimpleSearch(name.toLowerCase()));
		assertTrue(byName.contains(dated.getId()) && byName.contains(undated.getId()));
		// The search by the employee's name must return exactly these two, with both ahead of
		// undated; neither has a next test date.
		assertEquals(java.util.Arrays.asList(both.getId(), undated.getId()),
				ids(dbManager.getElementsWithSimpleSearch(employee.getName())));
		// One list by next test date: an element found by its loaner before one found by its name.
		Element lentEarlier = TestSupport.saveElement(name, new Date(System.currentTimeMillis() - DAY), Status.DO_KONTROLI);
		TestSupport.execute("update element set wypozyczajacy = " + employeeId + " where id = " + lentEarlier.getId());
		TestSupport.execute("update element set nazwa = '" + employee.getName() + "' where id = " + dated.getId());
		// lentEarlier is due yesterday and dated today, so they come first; both and undated have
		// no next test date and keep their earlier order after them.
		assertEquals(java.util.Arrays.asList(lentEarlier.getId(), dated.getId(), both.getId(), undated.getId()),
				ids(dbManager.getElementsWithSimpleSearch(employee.getName())));
	}

	@Test
	public void colorsByStatusAndYellowDaysAndSortsByHeader() throws Exception {
		// The names start B, A, C, unlike their save order, so the header sort below has rows to
		// move.
		Element red = TestSupport.saveElement("B-czerwony", new Date(System.currentTimeMillis() + 30 * DAY),
				Status.NIE_SPELNIA_WYMAGAN);
		// Due in three days with a passing status, this row is expected yellow, while the same
		// status thirty days out stays uncoloured.
		Element yellow = TestSupport.saveElement("A-żółty", new Date(System.currentTimeMillis() + 3 * DAY),
				Status.SPELNIA_WYMAGANIA);
		Element plain = TestSupport.saveElement("C-zwykły", new Date(System.currentTimeMillis() + 30 * DAY),
				Status.SPELNIA_WYMAGANIA);

		Application application = TestSupport.openMainWindow();
		SashForm sash = TestSupport.field(application, "sashForm");
		Table table = TestSupport.field(sash.getChildren()[0], "elementsTable");

		assertEquals(SWTResourceManager.getColor(SWT.COLOR_RED), item(table, red).getBackground());
		assertEquals(SWTResourceManager.getColor(SWT.COLOR_YELLOW), item(table, yellow).getBackground());
		assertEquals(table.getBackground(), item(table, plain).getBackground());

		// This is a programmatic click on column 1's header; Collator then checks each
		// neighbouring pair, since names with Polish letters don't sort correctly by plain String
		// order.
		table.getColumn(1).notifyListeners(SWT.Selection, new Event());
		for (int i = 1; i < table.getItemCount(); i++) {
			assertTrue(java.text.Collator.getInstance().compare(table.getItem(i - 1).getText(1),
					table.getItem(i).getText(1)) <= 0);
		}
		// The red row keeps its colour after sorting, so the colour follows the element and not
		// the row position.
		assertEquals(SWTResourceManager.getColor(SWT.COLOR_RED), item(table, red).getBackground());
	}

	/**
	 * Finds the row whose data is the given element, matched by id; the cast assumes every row
	 * carries an Element, and an element that isn't listed fails the test with its text.
	 */
	private static TableItem item(Table table, Element element) {
		for (TableItem item : table.getItems()) {
			if (((Element) item.getData()).getId().equals(element.getId())) {
				return item;
			}
		}
		throw new AssertionError("not listed: " + element);
	}
}
