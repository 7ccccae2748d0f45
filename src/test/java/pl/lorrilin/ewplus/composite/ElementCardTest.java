/*
 * Drives the element list and the element card in a real main window: saving a new element,
 * refusing an empty name, storing a new element's picture under its id, deleting with and without
 * a reachable database, and adding an element while a scrapped one is selected. Message boxes are
 * answered ahead of time through TestSupport.answerDialog, since each box blocks until answered.
 */
package pl.lorrilin.ewplus.composite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import pl.lorrilin.ewplus.application.Application;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.application.TestSupport;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.utils.CompositeStatus;

/** Job 6: a new element saved from its card appears in the list; an empty name is refused. */
public class ElementCardTest {

	/**
	 * The unique evidence number newElementCard types in; the tests find the saved row by it.
	 */
	private String number;

	/** Opens the main window with a new element's card, its number typed in. */
	private SashForm newElementCard() throws Exception {
		TestSupport.useTestDatabase();
		Application application = TestSupport.openMainWindow();
		SashForm sash = TestSupport.field(application, "sashForm");
		RightPanel rightPanel = (RightPanel) sash.getChildren()[1];
		// ELEMENT_NEW goes through the shared MessageManager, and only when the panel is not yet
		// editing, so an open card is reused.
		if (TestSupport.field(rightPanel, "status") != CompositeStatus.EDIT) {
			MessageManager.getInstance().dispatchMessage("ELEMENT_NEW", null);
		}
		number = TestSupport.unique("EW");
		BasicDataComposite card = TestSupport.field(rightPanel, "basicDataComposite");
		TestSupport.<Text>field(card, "evidenceNoText").setText(number);
		return sash;
	}

	@Test
	public void savesANewElementAndRefusesAnEmptyName() throws Exception {
		SashForm sash = newElementCard();
		RightPanel rightPanel = (RightPanel) sash.getChildren()[1];
		BasicDataComposite card = TestSupport.field(rightPanel, "basicDataComposite");

		// Must be armed before validate, whose message box about the empty name would otherwise
		// block; SWT.OK closes it.
		TestSupport.answerDialog(SWT.OK);
		assertFalse(card.validate());

		TestSupport.<Text>field(card, "nameText").setText("Mikrometr");
		// Runs the same handler as the save button.
		rightPanel.handleSaveButtonWidgetSelected();

		// queryLong returns -1 when nothing matched, so the next query finds no name and the
		// assert fails.
		long id = TestSupport.queryLong("select id from element where nrewidencyjny = '" + number + "'");
		assertEquals("Mikrometr", TestSupport.queryString("select nazwa from element where id = " + id));
		Table table = TestSupport.field(sash.getChildren()[0], "elementsTable");
		boolean listed = false;
		for (TableItem item : table.getItems()) {
			// getId returns Long and id is long, so == compares the numbers after unboxing; column
			// 1 holds the name.
			listed |= ((Element) item.getData()).getId() == id && "Mikrometr".equals(item.getText(1));
		}
		assertTrue(listed);
	}

	@Test
	public void pictureOfANewElementIsStoredUnderItsId() throws Exception {
		SashForm sash = newElementCard();
		RightPanel rightPanel = (RightPanel) sash.getChildren()[1];
		BasicDataComposite card = TestSupport.field(rightPanel, "basicDataComposite");
		TestSupport.<Text>field(card, "nameText").setText("Wzorzec płytkowy");
		// the preview that "Dodaj/Zmień" shows for an element not saved yet
		org.eclipse.swt.widgets.Label picture = TestSupport.field(rightPanel, "lblPicture");
		// A 200 pixels wide image on the label, set before the save, is what must be written to
		// storage.
		picture.setImage(new org.eclipse.swt.graphics.Image(picture.getDisplay(), 200, 200));

		rightPanel.handleSaveButtonWidgetSelected();

		long id = TestSupport.queryLong("select id from element where nrewidencyjny = '" + number + "'");
		// The storage folder is the temporary directory that useTestDatabase created.
		assertTrue(new java.io.File(pl.lorrilin.ewplus.application.DbContext.getInstance().getFileStorage()
				+ "/docs/zdjecie_" + id).exists());
		picture.setImage(null);
		// Reloads the picture from storage; a width of 200 shows that the saved file was read
		// back.
		rightPanel.openFilePicture(null);
		assertEquals(200, picture.getImage().getBounds().width);
		org.eclipse.swt.graphics.Image shown = picture.getImage();
		rightPanel.openFilePicture(null);
		// Opening the picture again must dispose the previous image instead of leaking it.
		assertTrue("the picture shown before is released", shown.isDisposed());
	}

	@Test
	public void deletesAnElementAndKeepsItListedWhenTheDeleteFails() throws Exception {
		TestSupport.useTestDatabase();
		// Two elements with the same name, so the delete has to act on the selected id, not on the
		// name.
		Element deleted = TestSupport.saveElement("Kątownik", new java.util.Date(), Status.DO_KONTROLI);
		Element kept = TestSupport.saveElement("Kątownik", new java.util.Date(), Status.DO_KONTROLI);
		Application application = TestSupport.openMainWindow();
		SashForm sash = TestSupport.field(application, "sashForm");
		LeftPanel list = (LeftPanel) sash.getChildren()[0];
		Table table = TestSupport.field(list, "elementsTable");

		TestSupport.select(table, row(table, deleted));
		// YES confirms the delete and OK closes the message that follows.
		TestSupport.answerDialog(SWT.YES, SWT.OK);
		list.handleRemoveButtonWidgetSelected();
		// -1 means the row has left the table.
		assertEquals(-1, row(table, deleted));
		assertEquals(0, TestSupport.queryLong("select count(*) from element where id = " + deleted.getId()));

		TestSupport.select(table, row(table, kept));
		// A failed delete shows its warning and no "usunięty" message after it.
		TestSupport.answerDialog(SWT.YES, SWT.OK, SWT.OK);
		// The delete fails because the database URL points to a database that does not exist; the
		// URL is restored afterwards.
		TestSupport.withDatabaseDown(list::handleRemoveButtonWidgetSelected);
		// After the failed delete the element must still be listed.
		assertTrue(row(table, kept) >= 0);
		// the third answer, which no message took
		new org.eclipse.swt.widgets.MessageBox(table.getShell()).open();
	}

	@Test
	public void aNewElementAddedFromAScrappedCardCanBeSavedOrCancelled() throws Exception {
		TestSupport.useTestDatabase();
		// A scrapped element with no next test date.
		Element scrapped = TestSupport.saveElement("Kątownik", null, Status.ZLOMOWANY);
		Application application = TestSupport.openMainWindow();
		SashForm sash = TestSupport.field(application, "sashForm");
		LeftPanel list = (LeftPanel) sash.getChildren()[0];
		RightPanel rightPanel = (RightPanel) sash.getChildren()[1];
		Table table = TestSupport.field(list, "elementsTable");
		// Shows all elements, so the scrapped one gets a row.
		TestSupport.press(list, "Pokaż wszystkie");
		TestSupport.select(table, row(table, scrapped));
		// A scrapped card cannot be edited.
		assertFalse(TestSupport.<Button>field(rightPanel, "editButton").isEnabled());

		// Adding a new element must still open an editable card with save and cancel enabled.
		TestSupport.press(list, "Dodaj wyposażenie");
		assertTrue(TestSupport.<Button>field(rightPanel, "saveButton").isEnabled());
		assertTrue(TestSupport.<Button>field(rightPanel, "cancelButton").isEnabled());
	}

	/**
	 * Searches for the element's row by id with equals; == on two Long objects could fail for ids
	 * outside the Long cache. Returns -1 when no row holds it.
	 */
	private static int row(Table table, Element element) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (((Element) table.getItem(i).getData()).getId().equals(element.getId())) {
				return i;
			}
		}
		return -1;
	}
}
