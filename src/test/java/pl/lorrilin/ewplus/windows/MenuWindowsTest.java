/*
 * Exercises the menu windows for loans, dictionaries, test card templates, parameters and users
 * against the test database. Modal dialogs are answered by registering a callback with
 * TestSupport.whenOpen before calling the handler that opens them. Message boxes are answered by
 * queuing replies with answerDialog, so each handler call runs to completion. Results are checked
 * both in the windows' tables and by reading rows back through the managers or SQL.
 */
package pl.lorrilin.ewplus.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Producer;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.DateUtil;
import pl.lorrilin.ewplus.managers.DictionaryManager;
import pl.lorrilin.ewplus.widgets.DateTimeExt;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;
import pl.lorrilin.ewplus.widgets.DictionaryComposite;
import pl.lorrilin.ewplus.widgets.EmployeeDictionaryComposite;

/** Jobs 15 to 19: the windows of the menu. */
public class MenuWindowsTest {

	/**
	 * These managers are used only to read back what the windows saved.
	 */
	private final DBManager dbManager = new DBManager();
	private final DictionaryManager dictionaryManager = new DictionaryManager();

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
	}

	/** Answers the dialog with this title by typing into its text boxes and pressing the button. */
	private static void fillDialog(String title, String button, String... texts) {
		// Registered before the handler opens the dialog. The callback fills the first
		// texts.length text boxes in order, so values must be listed in the dialog's box order.
		TestSupport.whenOpen(() -> {
			Shell dialog = TestSupport.shell(title);
			List<Text> boxes = TestSupport.widgets(dialog, Text.class);
			for (int i = 0; i < texts.length; i++) {
				boxes.get(i).setText(texts[i]);
			}
			TestSupport.press(dialog, button);
		});
	}

	/**
	 * Linear search on the first column; it returns -1 when no row shows the text, which the tests
	 * use to confirm a removal.
	 */
	private static int row(Table table, String text) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (text.equals(table.getItem(i).getText(0))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void loansWindowLendsSeveralAndReturnsTheChosenForTest() throws Exception {
		// Both elements share one unique name, so a single search returns exactly these two.
		String name = TestSupport.unique("Klucz dynamometryczny");
		Element first = TestSupport.saveElement(name);
		Element second = TestSupport.saveElement(name);
		Employee employee = TestSupport.saveEntry(new Employee(), "Lewandowski");
		long employeeId = employee.getId();
		long departmentId = TestSupport.saveEntry(new Location(), "Narzędziownia").getId();
		LoanWindow window = new LoanWindow();
		window.createContents();
		window.init();

		TestSupport.<Text>field(window, "searchText").setText(name);
		window.handleSearchButtonWidgetSelected();
		Table found = TestSupport.field(window, "searchTable");
		assertEquals(2, found.getItemCount());
		// Selecting both rows adds both to one loan.
		found.selectAll();
		window.handleAddButtonWidgetSelected();
		TestSupport.<DictionaryComposite>field(window, "departmentCombo").selectId((int) departmentId);
		TestSupport.<EmployeeDictionaryComposite>field(window, "employeeCombo").selectId((int) employeeId);
		// Printing is switched off so the handler does not fill and show a report.
		TestSupport.<Button>field(window, "printLoanCheck").setSelection(false);
		window.handleLoanButtonWidgetSelected();
		for (Element element : new Element[] { first, second }) {
			Element lent = dbManager.getElementById(element.getId());
			assertEquals(employeeId, lent.getWypozyczajacy());
			assertEquals(departmentId, lent.getLokalizacja());
		}

		// Reloads the chosen employee's held elements, as picking that employee in the combo
		// would.
		TestSupport.call(window, "handleEmployeeComboSelected");
		Table held = TestSupport.field(window, "elementsToReturnTable");
		assertEquals(2, held.getItemCount());
		// Only the first element is returned; the second must stay lent.
		held.setSelection(row(held, first.getNrewidencyjny()));
		// Returning with this set to yes is expected to give the element the for-control status
		// and the next test date from the date field.
		TestSupport.<DictionaryCombo>field(window, "forTestingCombo").selectId(YesNo.YES.intValue());
		Calendar nextTest = Calendar.getInstance();
		nextTest.add(Calendar.MONTH, 1);
		TestSupport.<DateTimeExt>field(window, "nextTestDateTime").setDate(nextTest.getTime());
		TestSupport.<Button>field(window, "printReturnCheck").setSelection(false);
		window.handleReturnButtonWidgetSelected();

		Element returned = dbManager.getElementById(first.getId());
		assertEquals(0, returned.getWypozyczajacy());
		// A returned element has no loaner (0) and the no-location value.
		assertEquals(Location.BRAK.intValue(), returned.getLokalizacja());
		assertEquals(Status.DO_KONTROLI.intValue(), returned.getStatus());
		assertTrue(DateUtil.getInstance().sameDay(nextTest.getTime(), returned.getNexttest()));
		assertEquals(employeeId, dbManager.getElementById(second.getId()).getWypozyczajacy());
		// The returned element leaves the table, so only the second remains.
		assertEquals(1, held.getItemCount());
	}

	@Test
	public void dictionaryEntriesAreAddedRenamedHiddenAndBroughtBack() throws Exception {
		String name = TestSupport.unique("Mitutoyo");
		DictionaryWindow window = new DictionaryWindow();
		window.createContents();
		TestSupport.call(window, "loadDictionariesList");
		// Setting the text alone fires no selection event, so the handler is called directly.
		window.dictionaryCombo.setText("Producent");
		window.handleDictionaryComboSelected();
		Table entries = TestSupport.field(window, "dictionaryEntryTable");

		// The entry is added with a trailing "?" and then renamed, so the edit path runs on an
		// existing row.
		fillDialog("Element słownika Producent", "OK", name + "?");
		window.handleAddButtonWidgetSelected();
		entries.setSelection(row(entries, name + "?"));
		fillDialog("Element słownika Producent", "OK", name);
		window.handleEditButtonWidgetSelected();
		long id = dictionaryManager.getDictionaryEntryByName(Producer.class, name).getId();

		entries.setSelection(row(entries, name));
		// Queues YES for the confirmation and OK for the message that follows.
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		window.handleRemoveButtonWidgetSelected();
		assertEquals(-1, row(entries, name));
		// Removal only marks the entry inactive, so its id still resolves afterwards.
		assertFalse(dictionaryManager.getDictionaryEntry(Producer.class, id).isActive());

		// the "+" beside a combo adds the same name again: the old entry comes back, selected
		DictionaryComposite combo = new DictionaryComposite(new Shell(), SWT.NONE);
		combo.loadAll(Producer.class);
		// The combo's dialog title differs from the dictionary window's, so the callback must look
		// for this one.
		fillDialog("Element słownika Producer", "OK", name);
		TestSupport.call(combo, "handleAddButtonWidgetSelected");
		assertEquals(id, combo.getSelectedId());
		assertEquals(name, combo.getText());
		assertTrue(dictionaryManager.getDictionaryEntry(Producer.class, id).isActive());
	}

	@Test
	public void testCardTemplateRowsAndTheGroupsInstruction() throws Exception {
		EquipmentGroup group = new EquipmentGroup();
		group.setName(TestSupport.unique("Mikrometry"));
		group.setActive(true);
		// Saved directly so the window can select a group whose template list starts empty.
		long groupId = dictionaryManager.saveDictionaryEntry(group);
		TestCardTemplateWindow window = new TestCardTemplateWindow();
		window.createContents();
		TestSupport.call(window, "loadDictionaries");
		TestSupport.<DictionaryComposite>field(window, "equipmentGroupCombo").selectId((int) groupId);
		TestSupport.call(window, "loadTableData");
		Table rows = TestSupport.field(window, "templateTable");

		// Four values fill the dialog's first four boxes; the third must appear in column 2 of the
		// new row.
		fillDialog("Element szablonu karty badania", "OK", "Płaskość", "0", "-0,002", "0,002");
		window.handleAddTemplateButtonWidgetSelected();
		assertEquals("-0,002", rows.getItem(0).getText(2));
		rows.setSelection(0);
		// Only the first box is set in the edit dialog, and the change must reach the first stored
		// template.
		fillDialog("Element szablonu karty badania", "OK", "Równoległość");
		window.handleEditTemplateButtonWidgetSelected();
		assertEquals("Równoległość", dbManager.getTestCardTemplates(groupId).get(0).getBadanacecha());
		rows.setSelection(0);
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		window.handleRemoveTemplateButtonWidgetSelected();
		assertTrue(dbManager.getTestCardTemplates(groupId).isEmpty());

		TestSupport.<Text>field(window, "testInstructionText").setText("Sprawdzić wrzeciono");
		TestSupport.<Text>field(window, "patternsText").setText("Płytki wzorcowe");
		TestSupport.call(window, "handleZapiszButtonWidgetSelected");
		EquipmentGroup saved = dictionaryManager.getDictionaryEntry(EquipmentGroup.class, groupId);
		assertEquals("Sprawdzić wrzeciono", saved.getInstrukcjasprawdzenia());
		assertEquals("Płytki wzorcowe", saved.getWzorce());
	}

	/**
	 * Selects a parameter row and answers the change dialog. When the value is expected to be
	 * refused, it also queues OK for the error message that follows. All answers must be queued
	 * before the handler runs.
	 */
	private void changeParameter(ParameterWindow window, int row, String value, boolean refused) throws Exception {
		TestSupport.<Table>field(window, "table").setSelection(row);
		fillDialog("Zmiana parametru", "Zmień", value);
		if (refused) {
			TestSupport.answerDialog(SWT.OK);
		}
		window.handleChangeButtonWidgetSelected();
	}

	@Test
	public void parametersRefuseANonNumberAndAnUnknownMode() throws Exception {
		ParameterWindow window = new ParameterWindow();
		window.createContents();
		try {
			// A non-number entered for row 0 must leave the stored value of 7 untouched.
			changeParameter(window, 0, "tydzień", true);
			assertEquals(7, dbManager.getYellowFieldDays());
			changeParameter(window, 0, "14", false);
			assertEquals(14, dbManager.getYellowFieldDays());
			// An accepted value must also reach the login context, not only the database.
			assertEquals(14, LoginContext.getInstance().getYellowFieldDays());
			changeParameter(window, 1, "°±", false);
			assertEquals("°±", dbManager.getSymbols());
			// Lower-case "auto" is refused although "AUTO" is the stored mode, while " END " is
			// accepted and stored trimmed as "END".
			changeParameter(window, 2, "auto", true);
			assertEquals("AUTO", dbManager.getNextTestDateMode());
			changeParameter(window, 2, " END ", false);
			assertEquals("END", dbManager.getNextTestDateMode());
		} finally {
			// Restores the shared parameters whatever the outcome, since other tests read them.
			dbManager.setYellowFieldDays(7);
			dbManager.setSymbols("°±÷μηΔσλ≤α≥∞πΩ");
			dbManager.setNextTestDateMode("AUTO");
		}
	}

	@Test
	public void usersAreAddedEditedAndRemovedButNeverAdmin() throws Exception {
		String name = TestSupport.unique("jkowalski");
		UsersWindow window = new UsersWindow();
		window.createContents();
		TestSupport.call(window, "loadTableData");
		Table users = TestSupport.field(window, "usersTable");

		// Login, password and full name go into the first three boxes; ticking check boxes 1 and 2
		// gives the role checked below as "TL".
		TestSupport.whenOpen(() -> {
			Shell dialog = TestSupport.shell("Użytkownik");
			List<Text> boxes = TestSupport.widgets(dialog, Text.class);
			boxes.get(0).setText(name);
			boxes.get(1).setText("tajne");
			boxes.get(2).setText("Jan Kowalski");
			List<Button> checks = TestSupport.widgets(dialog, Button.class);
			checks.get(1).setSelection(true);
			checks.get(2).setSelection(true);
			TestSupport.press(dialog, "OK");
		});
		window.handleAddButtonWidgetSelected();
		String user = " from uzytkownik where name = '" + name + "'";
		assertEquals("TL", TestSupport.queryString("select role" + user));

		users.setSelection(row(users, name));
		TestSupport.whenOpen(() -> {
			Shell dialog = TestSupport.shell("Użytkownik");
			// Ticking check box 3 as well turns the role into "TLA".
			TestSupport.widgets(dialog, Button.class).get(3).setSelection(true);
			TestSupport.press(dialog, "OK");
		});
		window.handleEditButtonWidgetSelected();
		assertEquals("TLA", TestSupport.queryString("select role" + user));

		users.setSelection(row(users, "admin"));
		// Only an OK is queued: removing admin is refused with a message and no confirmation, and
		// the count stays 1.
		TestSupport.answerDialog(SWT.OK);
		window.handleRemoveButtonWidgetSelected();
		assertEquals(1, TestSupport.queryLong("select count(*) from uzytkownik where name = 'admin'"));
		users.setSelection(row(users, name));
		// For an ordinary user, a YES confirmation and an OK message are both expected before the
		// row is deleted.
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		window.handleRemoveButtonWidgetSelected();
		assertEquals(0, TestSupport.queryLong("select count(*)" + user));
	}
}
