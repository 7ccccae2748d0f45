/*
 * Drives the dialogs and tabs for one element's records: loans, repairs, scrapping and attached
 * files. Each dialog test hands its steps to TestSupport.whenOpen before calling open. Those steps
 * fill private widgets found by field name and press OK by calling the handler directly. The
 * result is then read back through DBManager or plain SQL. Deletions go through the tab
 * composites, with the confirmation and the message after it answered in advance by answerDialog.
 * Every test starts from the test database and a freshly saved element.
 */
package pl.lorrilin.ewplus.composite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.dialog.FixEditDialog;
import pl.lorrilin.ewplus.dialog.LoanEditDialog;
import pl.lorrilin.ewplus.dialog.PictureEditDialog;
import pl.lorrilin.ewplus.dialog.TrashEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Fix;
import pl.lorrilin.ewplus.entity.Loan;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.DateUtil;
import pl.lorrilin.ewplus.managers.DictionaryManager;
import pl.lorrilin.ewplus.widgets.DateTimeExt;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;
import pl.lorrilin.ewplus.widgets.DictionaryComposite;
import pl.lorrilin.ewplus.widgets.EmployeeDictionaryComposite;

/** Jobs 10 to 13: the loans, repairs, scrapping and instructions tabs of the element card. */
public class RecordTabsTest {

	private Shell shell;
	private Element element;
	private final DBManager dbManager = new DBManager();

	@Before
	public void setUp() throws Exception {
		TestSupport.useTestDatabase();
		shell = new Shell();
		element = TestSupport.saveElement("Mikrometr");
	}

	/**
	 * Joins the operacja values logged for this element in technicalid order, one per change, so
	 * the string records which changes happened and in what sequence.
	 */
	private String history() throws Exception {
		StringBuilder operations = new StringBuilder();
		// Both the connection and the result set are closed when the block ends, even if a read
		// fails.
		try (java.sql.Connection connection = TestSupport.connect();
				java.sql.ResultSet rs = connection.createStatement().executeQuery(
						"select operacja from wypozyczenie_hist where elementid = " + element.getId() + " order by technicalid")) {
			while (rs.next()) {
				operations.append(rs.getString(1));
			}
		}
		return operations.toString();
	}

	@Test
	public void lendReturnForTestAndDeleteWriteTheLoanHistory() throws Exception {
		Employee employee = TestSupport.saveEntry(new Employee(), "Zieliński");
		long departmentId = TestSupport.saveEntry(new Location(), "Wydział").getId();

		LoanEditDialog lend = new LoanEditDialog(shell);
		TestSupport.whenOpen(() -> {
			TestSupport.<DictionaryComposite>field(lend, "departmentCombo").selectId((int) departmentId);
			TestSupport.<EmployeeDictionaryComposite>field(lend, "employeeCombo").selectId(employee.getId().intValue());
			TestSupport.call(lend, "handleOkButtonWidgetSelected");
		});
		// This is a LOAN with no existing loan; afterwards the element must carry the chosen
		// department as lokalizacja and the employee as its loaner.
		Loan loan = lend.open(LoanEditDialog.LoanActionType.LOAN, element.getId(), null);
		Element lent = dbManager.getElementById(element.getId());
		assertEquals(departmentId, lent.getLokalizacja());
		assertEquals(employee.getName(), lent.getLoaner().getName());

		// Two months ahead, so the next test date set on return differs from today.
		Calendar nextTest = Calendar.getInstance();
		nextTest.add(Calendar.MONTH, 2);
		LoanEditDialog giveBack = new LoanEditDialog(shell);
		TestSupport.whenOpen(() -> {
			// Choosing YES here is expected to put the element back to DO_KONTROLI with the date
			// chosen below.
			TestSupport.<DictionaryCombo>field(giveBack, "forTestingCombo").selectId(YesNo.YES.intValue());
			TestSupport.<DateTimeExt>field(giveBack, "nextTestDateTime").setDate(nextTest.getTime());
			TestSupport.call(giveBack, "handleOkButtonWidgetSelected");
		});
		// The return is given the loan from the lend step; afterwards the element has no loaner
		// (0), its lokalizacja is back at Location.BRAK, and the loan has a datazdania.
		giveBack.open(LoanEditDialog.LoanActionType.RETURN, element.getId(), loan);
		Element returned = dbManager.getElementById(element.getId());
		assertEquals(Location.BRAK.intValue(), returned.getLokalizacja());
		assertEquals(0, returned.getWypozyczajacy());
		assertEquals(Status.DO_KONTROLI.intValue(), returned.getStatus());
		assertTrue(DateUtil.getInstance().sameDay(nextTest.getTime(), returned.getNexttest()));
		assertTrue(dbManager.getLoans(element.getId()).get(0).getDatazdania() != null);

		LoanComposite loans = new LoanComposite(shell, SWT.NONE);
		loans.openElement(element.getId(), false);
		TestSupport.select(TestSupport.field(loans, "loansTable"), 0);
		// Answers are queued for the two dialogs the removal shows: YES, then OK.
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		loans.handleRemoveLoanButtonWidgetSelected();

		assertTrue(dbManager.getLoans(element.getId()).isEmpty());
		// Lend, return and delete each leave one history row, so the three codes appear in that
		// order.
		assertEquals("IUD", history());
	}

	@Test
	public void repairIsAddedEditedAndDeleted() throws Exception {
		FixEditDialog add = new FixEditDialog(shell);
		TestSupport.whenOpen(() -> {
			TestSupport.<Text>field(add, "errorDescriptionText").setText("Wymiana baterii");
			TestSupport.call(add, "handleOkButtonWidgetSelected");
		});
		// The Fix returned by the add dialog is handed to the edit dialog, which must change that
		// same row; a single delete later leaves none, so only one repair exists.
		Fix fix = add.open(element.getId(), null);
		FixEditDialog edit = new FixEditDialog(shell);
		TestSupport.whenOpen(() -> {
			TestSupport.<Text>field(edit, "errorDescriptionText").setText("Wymiana wyświetlacza");
			TestSupport.call(edit, "handleOkButtonWidgetSelected");
		});
		edit.open(element.getId(), fix);
		assertEquals("Wymiana wyświetlacza", dbManager.getFixes(element.getId()).get(0).getOpisusterki());

		FixComposite fixes = new FixComposite(shell, SWT.NONE);
		fixes.openElement(element.getId(), false);
		TestSupport.select(TestSupport.field(fixes, "fixesTable"), 0);
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		fixes.handleRemoveFixButtonWidgetSelected();
		assertTrue(dbManager.getFixes(element.getId()).isEmpty());
	}

	@Test
	public void scrappingSetsAndDeletingResetsTheStatus() throws Exception {
		TrashEditDialog scrap = new TrashEditDialog(shell);
		TestSupport.whenOpen(() -> {
			TestSupport.<Text>field(scrap, "reasonText").setText("Pęknięty korpus");
			TestSupport.call(scrap, "handleOkButtonWidgetSelected");
		});
		scrap.open(element.getId(), null);
		// Saving a scrapping record sets the status to ZLOMOWANY; deleting it below must reset the
		// status to NIE_PODLEGA_KONTROLI.
		assertEquals(Status.ZLOMOWANY.intValue(), dbManager.getElementById(element.getId()).getStatus());

		TrashComposite trashes = new TrashComposite(shell, SWT.NONE);
		trashes.openElement(element.getId(), true);
		TestSupport.select(TestSupport.field(trashes, "trashTable"), 0);
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		trashes.handleRemoveTrashButtonWidgetSelected();
		assertTrue(dbManager.getTrashes(element.getId()).isEmpty());
		assertEquals(Status.NIE_PODLEGA_KONTROLI.intValue(), dbManager.getElementById(element.getId()).getStatus());
	}

	@Test
	public void aClosedTabNoLongerHearsThatAnElementWasSaved() throws Exception {
		// Both tabs are built in their own window, given a new element, and then disposed together
		// with that window.
		Shell window = new Shell();
		FixComposite fixes = new FixComposite(window, SWT.NONE);
		fixes.init();
		fixes.addNewElement();
		PictureComposite files = new PictureComposite(window, SWT.NONE);
		files.init();
		files.addNewElement();
		window.dispose();

		// There is no assertion: the test passes only if dispatching ELEMENT_SAVED to the disposed
		// tabs throws nothing.
		pl.lorrilin.ewplus.application.MessageManager.getInstance().dispatchMessage("ELEMENT_SAVED", element);
	}

	@Test
	public void instructionFileIsCopiedUnderItsIdAndRemoved() throws Exception {
		// Polish text stored as UTF-8 lets the byte comparison below catch a copy that altered the
		// content.
		File source = File.createTempFile("instrukcja", ".pdf");
		Files.write(source.toPath(), "instrukcja obsługi".getBytes("UTF-8"));
		PictureEditDialog attach = new PictureEditDialog(shell);
		TestSupport.whenOpen(() -> {
			TestSupport.<Text>field(attach, "filenameText").setText(source.getPath());
			TestSupport.<Text>field(attach, "remarkText").setText("Instrukcja");
			TestSupport.call(attach, "handleOkButtonWidgetSelected");
		});
		attach.open(element.getId());

		PictureComposite files = new PictureComposite(shell, SWT.NONE);
		files.openElement(element.getId(), false);
		Table table = TestSupport.field(files, "pictureTable");
		// Column 1 shows the original file name.
		assertEquals(source.getName(), table.getItem(0).getText(1));
		long id = dbManager.getPictures(element.getId()).get(0).getId();
		// The stored copy is named by the new row's id, an underscore and the original name,
		// inside docs under the configured file storage.
		File copy = new File(DbContext.getInstance().getFileStorage() + "/docs/" + id + "_" + source.getName());
		assertEquals("instrukcja obsługi", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

		TestSupport.select(table, 0);
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		files.handleRemovePictureButtonWidgetSelected();
		assertTrue(dbManager.getPictures(element.getId()).isEmpty());
	}
}
