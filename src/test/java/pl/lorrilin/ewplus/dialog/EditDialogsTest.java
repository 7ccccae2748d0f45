/*
 * Checks that record and dictionary edit dialogs stay open when a save fails, and return null when
 * closed from the window. failSaveThenClose drives one dialog through filling, OK with the
 * database unreachable, and a close, recording whether the shell survived the failed save. The
 * loan case is also checked in the database, and the file dialog is checked with its field left
 * empty.
 */
package pl.lorrilin.ewplus.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Producer;
import pl.lorrilin.ewplus.entity.dictionary.TestResult;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;
import pl.lorrilin.ewplus.widgets.DictionaryComposite;
import pl.lorrilin.ewplus.widgets.EmployeeDictionaryComposite;

/** The edit dialogs of jobs 9 to 11, 16 and 17: a failed save or a window closed is no save. */
public class EditDialogsTest {

	private Shell shell;
	private Element element;

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
		shell = new Shell();
		element = TestSupport.saveElement("Waga");
	}

	/**
	 * Opens a dialog, presses OK while the database cannot be reached, answers the warning, then
	 * closes the window from its title bar, and returns what the dialog gave back.
	 */
	private Object failSaveThenClose(Object dialog, String shellName, TestSupport.Step fill,
			Callable<Object> open) throws Exception {
		// A one-slot array carries the flag out of the lambda, since the lambda cannot assign a
		// local variable.
		final boolean[] stayedOpen = new boolean[1];
		TestSupport.whenOpen(() -> {
			fill.run();
			// Queued for the warning shown when the save fails.
			TestSupport.answerDialog(SWT.OK);
			TestSupport.withDatabaseDown(() -> TestSupport.call(dialog, "handleOkButtonWidgetSelected"));
			Shell dialogShell = TestSupport.field(dialog, shellName);
			// A disposed shell at this point means the failed save closed the dialog.
			stayedOpen[0] = !dialogShell.isDisposed();
			if (stayedOpen[0]) {
				// close acts like the title bar button, so open must return without saving.
				dialogShell.close();
			}
		});
		Object result = open.call();
		// Checked only after open returns, because the flag is set while the dialog runs.
		assertTrue(dialog.getClass().getSimpleName() + " stays open after a failed save", stayedOpen[0]);
		return result;
	}

	@Test
	public void aFailedSaveKeepsTheDialogOpenAndClosingItReturnsNothing() throws Exception {
		TestCardTemplateEditDialog template = new TestCardTemplateEditDialog(shell);
		// Each dialog names its shell field differently, so that name is passed along with the
		// dialog.
		assertNull(failSaveThenClose(template, "shlTestCardTemplate",
				() -> TestSupport.<Text>field(template, "badanaCechaText").setText("Płaskość"),
				() -> template.open(0L, null)));

		DictionaryEditDialog<Producer> entry = new DictionaryEditDialog<Producer>(shell, Producer.class, "Producent");
		assertNull(failSaveThenClose(entry, "shell",
				() -> TestSupport.<Text>field(entry, "nameText").setText(TestSupport.unique("Mitutoyo")),
				() -> entry.open(null)));

		FixEditDialog fix = new FixEditDialog(shell);
		assertNull(failSaveThenClose(fix, "shlNaprawa",
				() -> TestSupport.<Text>field(fix, "errorDescriptionText").setText("Wymiana baterii"),
				() -> fix.open(element.getId(), null)));

		TestEditDialog test = new TestEditDialog(shell);
		assertNull(failSaveThenClose(test, "shlBadanie",
				() -> TestSupport.<DictionaryCombo>field(test, "testResultCombo").selectId(TestResult.SPELNIA_WYMAGANIA.intValue()),
				() -> test.open(element.getId(), null)));

		Employee employee = TestSupport.saveEntry(new Employee(), "Kowalski");
		long departmentId = TestSupport.saveEntry(new Location(), "Narzędziownia").getId();
		LoanEditDialog loan = new LoanEditDialog(shell);
		assertNull(failSaveThenClose(loan, "shell", () -> {
			TestSupport.<DictionaryComposite>field(loan, "departmentCombo").selectId((int) departmentId);
			TestSupport.<EmployeeDictionaryComposite>field(loan, "employeeCombo").selectId(employee.getId().intValue());
		}, () -> loan.open(LoanEditDialog.LoanActionType.LOAN, element.getId(), null)));

		// The failed loan must have left no wypozyczenie row for this element.
		assertEquals(0, TestSupport.queryLong("select count(*) from wypozyczenie where elementid = " + element.getId()));
	}

	@Test
	public void anInstructionRefusedForAnEmptyFieldAndClosedReturnsNothing() throws Exception {
		PictureEditDialog attach = new PictureEditDialog(shell);
		TestSupport.whenOpen(() -> {
			// Queued for the warning about the empty file field; the dialog is then closed and
			// must return null.
			TestSupport.answerDialog(SWT.OK);
			TestSupport.call(attach, "handleOkButtonWidgetSelected");
			TestSupport.<Shell>field(attach, "shlInstrukcja").close();
		});
		assertNull(attach.open(element.getId()));
	}
}
