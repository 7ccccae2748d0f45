/*
 * Checks the tests tab and its TestEditDialog. It covers the card rows taken from an equipment
 * group's template, saving a test, and the status and dates a result writes to the element. setUp
 * makes a uniquely named group with two template rows, plus an element of that group with a
 * six-month control interval that every test relies on. saveTest runs any extra dialog steps
 * first, then sets the date and result and presses OK. Steps that change the test type or the card
 * therefore happen before those values are read.
 */
package pl.lorrilin.ewplus.composite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.dialog.TestEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.TestCardTemplate;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.TestResult;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.DateUtil;
import pl.lorrilin.ewplus.managers.DictionaryManager;
import pl.lorrilin.ewplus.widgets.DateTimeExt;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;

/** Job 9: the tests tab, its test card and the dates a result gives the element. */
public class TestsTabTest {

	private Shell shell;
	private Element element;
	private long groupId;
	private final DBManager dbManager = new DBManager();

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
		shell = new Shell();
		EquipmentGroup group = new EquipmentGroup();
		group.setName(TestSupport.unique("Suwmiarki"));
		group.setInstrukcjasprawdzenia("Sprawdzić szczęki");
		group.setActive(true);
		// The returned id links both the template rows and the element to this group.
		groupId = new DictionaryManager().saveDictionaryEntry(group);
		for (String feature : new String[] { "Wskazanie zera", "Płaskość" }) {
			TestCardTemplate row = new TestCardTemplate();
			row.setGrupawyposazenia_id(groupId);
			row.setBadanacecha(feature);
			dbManager.saveTestCardTemplate(row);
		}
		element = TestSupport.saveElement("Suwmiarka");
		element.setGrupawyposazenia((int) groupId);
		// Six months is the interval from which the expected next test dates are counted.
		element.setCzasokreskontroli(6);
		dbManager.saveElement(element);
	}

	/**
	 * clear zeroes the time fields so dates compare on the day alone; the month argument is
	 * one-based while Calendar's is zero-based, so 1 becomes 0.
	 */
	private static Date day(int year, int month, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, dayOfMonth);
		return calendar.getTime();
	}

	/** Fills the dialog's date and result and presses OK, after the extra steps given. */
	private void saveTest(TestEditDialog dialog, pl.lorrilin.ewplus.entity.Test test, Date date, Long result,
			TestSupport.Step before) {
		TestSupport.whenOpen(() -> {
			before.run();
			TestSupport.<DateTimeExt>field(dialog, "testDateTime").setDate(date);
			TestSupport.<DictionaryCombo>field(dialog, "testResultCombo").selectId(result.intValue());
			TestSupport.call(dialog, "handleOkButtonWidgetSelected");
		});
		dialog.open(element.getId(), test);
	}

	@Test
	public void internalTestWithItsCardUpdatesTheElementAndTheTemplate() throws Exception {
		TestEditDialog dialog = new TestEditDialog(shell);
		saveTest(dialog, null, day(2026, 1, 10), TestResult.SPELNIA_WYMAGANIA, () -> {
			Table card = TestSupport.field(dialog, "testCardTable");
			// The two template rows must already be on the card when the dialog opens.
			assertEquals("rows from the group's template", 2, card.getItemCount());
			// The row dialog opens from the add button, so its steps are queued before the handler
			// is called.
			TestSupport.whenOpen(() -> {
				Shell row = TestSupport.shell("Pozycja karty badania");
				TestSupport.widgets(row, Text.class).get(0).setText("Równoległość");
				TestSupport.press(row, "OK");
			});
			TestSupport.call(dialog, "handleAddTestCardBtnWidgetSelected");
			// The card starts as Wskazanie zera, Płaskość; adding makes Równoległość row 2, moving
			// it up gives Wskazanie zera, Równoległość, Płaskość, and removing row 0 leaves
			// Równoległość, Płaskość.
			card.setSelection(2);
			TestSupport.call(dialog, "handleUpTestCardBtnWidgetSelected");
			card.setSelection(0);
			TestSupport.answerDialog(SWT.YES);
			TestSupport.call(dialog, "handleRemoveTestCardBtnWidgetSelected");
			// the error column is edited in place: a click opens a text over the cell
			org.eclipse.swt.graphics.Rectangle cell = card.getItem(0).getBounds(4);
			Event click = new Event();
			click.x = cell.x + 2;
			click.y = cell.y + 2;
			// The event lands two pixels inside the bounds of column 4 in row 0.
			card.notifyListeners(SWT.MouseDown, click);
			Text editor = TestSupport.widgets(card, Text.class).get(0);
			editor.setText("0,01");
			Event enter = new Event();
			enter.detail = SWT.TRAVERSE_RETURN;
			// A return traverse commits 0,01 as that row's bladwskazania, which the query below
			// reads back.
			editor.notifyListeners(SWT.Traverse, enter);
			TestSupport.answerDialog(SWT.YES);
			// YES confirms writing the current card as the group's template.
			TestSupport.call(dialog, "handleUpdateTemplateTestCardBtnWidgetSelected");
		});

		// Ordered by id, Równoległość can come first only if the template rows are written in the
		// card's order, with Wskazanie zera gone.
		assertEquals("Równoległość,Płaskość", TestSupport.queryString("select string_agg(badanacecha, ',' order by id)"
				+ " from szablonkartybadan where grupawyposazenia_id = " + groupId));
		pl.lorrilin.ewplus.entity.Test saved = dbManager.getTests(element.getId()).get(0);
		// coalesce turns Płaskość's unset error into an empty string, which leaves the trailing
		// colon.
		assertEquals("Równoległość:0,01;Płaskość:", TestSupport.queryString("select string_agg(badanacecha || ':'"
				+ " || coalesce(bladwskazania, ''), ';' order by kolejnosc) from kartabadan where badanie_id = " + saved.getId()));
		Element tested = dbManager.getElementById(element.getId());
		assertEquals(Status.SPELNIA_WYMAGANIA.intValue(), tested.getStatus());
		assertTrue(DateUtil.getInstance().sameDay(day(2026, 1, 10), tested.getLasttest()));
		assertTrue("AUTO: the test date plus six months", DateUtil.getInstance().sameDay(day(2026, 7, 10), tested.getNexttest()));
	}

	@Test
	public void endModeMovesToTheMonthsLastDayAndAFailIsDueAtOnce() throws Exception {
		// In END mode the test date plus six months is moved to the last day of that month, so day
		// 10 becomes day 31 of a 31-day month.
		element.setNexttestmode("END");
		dbManager.saveElement(element);
		saveTest(new TestEditDialog(shell), null, day(2026, 1, 10), TestResult.SPELNIA_WYMAGANIA, () -> { });
		assertTrue(DateUtil.getInstance().sameDay(day(2026, 7, 31), dbManager.getElementById(element.getId()).getNexttest()));

		// an unset result is refused and the dialog stays open
		TestEditDialog refused = new TestEditDialog(shell);
		TestSupport.whenOpen(() -> {
			// This answers the warning the refused OK shows; Cancel then closes the dialog so that
			// open returns.
			TestSupport.answerDialog(SWT.OK);
			TestSupport.<DictionaryCombo>field(refused, "testResultCombo").selectId(TestResult.BRAK.intValue());
			TestSupport.call(refused, "handleOkButtonWidgetSelected");
			TestSupport.call(refused, "handleCancelButtonWidgetSelected");
		});
		refused.open(element.getId(), null);
		// There is still one test, because the refused save stored nothing.
		assertEquals(1, dbManager.getTests(element.getId()).size());

		saveTest(new TestEditDialog(shell), null, day(2026, 2, 3), TestResult.NIE_SPELNIA_WYMAGAN, () -> { });
		Element failed = dbManager.getElementById(element.getId());
		assertEquals(Status.NIE_SPELNIA_WYMAGAN.intValue(), failed.getStatus());
		// A failing result makes the element due on the test date itself.
		assertTrue(DateUtil.getInstance().sameDay(day(2026, 2, 3), failed.getNexttest()));
	}

	@Test
	public void externalTestKeepsItsCertificateAndCanBeEditedAndDeleted() throws Exception {
		File certificate = File.createTempFile("swiadectwo", ".pdf");
		Files.write(certificate.toPath(), "świadectwo".getBytes("UTF-8"));
		TestEditDialog dialog = new TestEditDialog(shell);
		saveTest(dialog, null, day(2026, 3, 1), TestResult.SPELNIA_WYMAGANIA, () -> {
			Combo type = TestSupport.field(dialog, "testTypeCombo");
			// select does not fire listeners, so the Selection event is sent by hand for the
			// dialog to react to the type change.
			type.select(1);
			type.notifyListeners(SWT.Selection, new Event());
			TestSupport.<Text>field(dialog, "confirmationNoText").setText("ŚW-12/2026");
			TestSupport.<Text>field(dialog, "confirmationFileText").setText(certificate.getPath());
		});
		pl.lorrilin.ewplus.entity.Test saved = dbManager.getTests(element.getId()).get(0);
		// Type 1 is the one picked in the combo. The certificate field keeps only the file name.
		// Its copy sits in testdocs under the test's id, and reading it throws if the file is
		// missing.
		assertEquals(1, saved.getTypbadania());
		assertEquals(certificate.getName(), saved.getSwiadectwobadania());
		assertNotNull(Files.readAllBytes(new File(DbContext.getInstance().getFileStorage() + "/testdocs/"
				+ saved.getId() + "_" + certificate.getName()).toPath()));

		TestEditDialog edit = new TestEditDialog(shell);
		// The edit changes only the certificate number; the same date and result are set again.
		saveTest(edit, saved, day(2026, 3, 1), TestResult.SPELNIA_WYMAGANIA,
				() -> TestSupport.<Text>field(edit, "confirmationNoText").setText("ŚW-13/2026"));
		assertEquals("ŚW-13/2026", dbManager.getTest(saved.getId()).getNrswiadectwa());

		TestComposite tests = new TestComposite(shell, SWT.NONE);
		tests.openElement(element.getId(), true);
		TestSupport.select(TestSupport.field(tests, "testsTable"), 0);
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		tests.handleRemoveTestButtonWidgetSelected();
		assertTrue(dbManager.getTests(element.getId()).isEmpty());
	}
}
