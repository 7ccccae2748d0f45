/*
 * Shows the trash records of one element in a table and lets the user add, edit, delete and print
 * them. openElement stores the element id and whether the element is ZLOMOWANY, loads the records
 * through DBManager and enables the buttons by login role; addNewElement clears that state. Add
 * and edit open TrashEditDialog and reload the list when it returns a record. Delete removes the
 * record, resets the element's status and test dates and broadcasts ELEMENT_CHANGED. Print fills a
 * Jasper report from company data, element data and the selected record; once init has run, an
 * ELEMENT_SAVED message opens the saved element while the panel is empty.
 */
package pl.lorrilin.ewplus.composite;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.view.JasperViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.application.CompanyContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageListener;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.dialog.TrashEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Trash;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class TrashComposite extends Composite {
	
	/**
	 * Shown while the database is read or a report is built, then swapped back for the arrow
	 * cursor.
	 */
	private final Cursor waitingCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);
	
	/**
	 * One formatter serves the table and the printout, so both show dates as yyyy-MM-dd HH:mm.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	private Table trashTable;
	
	/**
	 * Id of the element whose records are shown; null means no saved element, which disables the
	 * add, edit and delete buttons and lets the ELEMENT_SAVED listener open the next saved
	 * element.
	 */
	private Long elementId;
	/**
	 * True when the open element's status is ZLOMOWANY; it then blocks adding another trash
	 * record.
	 */
	private boolean isTrash = false;

	private Button addTrashButton;
	private Button editTrashButton;
	private Button removeTrashButton;
	
	private Button printButton;
	
	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public TrashComposite(Composite parent, int style) {
		super(parent, style);
		// The four buttons fill the first row, one per column, and the table spans all four
		// columns below them.
		setLayout(new GridLayout(4, false));
		
		// Button images are read from the images folder under the working directory, not from the
		// classpath.
		final Image addImage =
				new Image(getDisplay(), System.getProperty("user.dir") +
						"/images" + "/" + "add.png");
		addTrashButton = new Button(this, SWT.NONE);
		addTrashButton.setImage(addImage);
		addTrashButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleAddTrashButtonWidgetSelected();
			}
		});
		final GridData gd_addTrashButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_addTrashButton.widthHint = 75;
		addTrashButton.setLayoutData(gd_addTrashButton);
		addTrashButton.setText("Dodaj");

		final Image editImage =
				new Image(getDisplay(), System.getProperty("user.dir") +
						"/images" + "/" + "table_edit.png");
		editTrashButton = new Button(this, SWT.NONE);
		editTrashButton.setImage(editImage);
		final GridData gd_editTrashButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_editTrashButton.widthHint = 75;
		editTrashButton.setLayoutData(gd_editTrashButton);
		editTrashButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleEditTrashButtonSelected();
			}
		});
		editTrashButton.setText("Edytuj");

		final Image deleteImage =
				new Image(getDisplay(), System.getProperty("user.dir") +
						"/images" + "/" + "delete.png");
		removeTrashButton = new Button(this, SWT.NONE);
		removeTrashButton.setImage(deleteImage);
		removeTrashButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleRemoveTrashButtonWidgetSelected();
			}
		});
		final GridData gd_removeTrashButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_removeTrashButton.widthHint = 75;
		removeTrashButton.setLayoutData(gd_removeTrashButton);
		removeTrashButton.setText("Usuń");
		
		final Image printImage =
				new Image(getDisplay(), System.getProperty("user.dir") +
						"/images" + "/" + "printer.png");
		printButton = new Button(this, SWT.NONE);
		printButton.setImage(printImage);
		printButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handlePrintButtonWidgetSelected();
			}
		});
		// The print button sits at the right edge of the fourth cell, away from the three editing
		// buttons.
		printButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		printButton.setText("Wydruk potwierdzenia");

		// FULL_SELECTION lets a click anywhere on a row select it; there is no SWT.MULTI, so at
		// most one row is selected.
		trashTable = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		trashTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		trashTable.setHeaderVisible(true);
		trashTable.setLinesVisible(true);

		// Column order must match the order of the strings set per row in populateTrashesTable.
		TableColumn trashDateColumn = new TableColumn(trashTable, SWT.NONE);
		trashDateColumn.setWidth(120);
		trashDateColumn.setText("Data złomowania");

		TableColumn reasonColumn = new TableColumn(trashTable, SWT.NONE);
		reasonColumn.setWidth(360);
		reasonColumn.setText("Powód / Ocena wiarygodności wcześniejszych pomiarów");
	}
	
	public void init() {
		// Reacts only to ELEMENT_SAVED while no element is open, so a newly saved element shows
		// its records; an element that is already open is not replaced.
		final MessageListener savedListener = new MessageListener() {
					@Override
					public void onMessage(String messageType, Element element) {
						if (MessageManager.ELEMENT_SAVED.equals(messageType) && TrashComposite.this.elementId == null) {
							openElement(element.getId(),
									Status.ZLOMOWANY.longValue() == element.getStatus());
						}
					}
				};
		MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_SAVED, savedListener);
		// The listener goes with this panel, so a disposed panel is no longer called.
		addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_SAVED, savedListener));
	}
	
	
	/**
	 * Prepares the panel for an element that is not yet saved: no rows, and all three editing
	 * buttons disabled because elementId is null.
	 */
	public void addNewElement() {
		elementId = null;
		trashTable.removeAll();
		updateButtons();
	}
	
	/**
	 * Both fields are set before loadList and updateButtons, since updateButtons reads them.
	 */
	public void openElement(Long elementId, boolean isTrash) {
		this.elementId = elementId;
		this.isTrash = isTrash;
		loadList(elementId);
		updateButtons();
	}
	
	private void updateButtons() {
		// Add needs an open element that is not yet trashed and an operator login; edit and delete
		// need an open element and an admin login. The print button is not changed here.
		addTrashButton.setEnabled(elementId != null && !isTrash && LoginContext.getInstance().isOperator());
		editTrashButton.setEnabled(elementId != null && LoginContext.getInstance().isAdmin());
		removeTrashButton.setEnabled(elementId != null && LoginContext.getInstance().isAdmin());
	}
	
	private void loadList(Long elementId) {
		setCursor(waitingCursor);
		
		// The database call runs on the UI thread, so the wait cursor stays up until the table is
		// filled.
		final DBManager dbManager = new DBManager();
		final List<Trash> trashList = dbManager.getTrashes(elementId);
		populateTrashesTable(trashList);

		setCursor(arrowCursor);
	}
	
	private void populateTrashesTable(List<Trash> trashList) {
		// Rebuilds the table from scratch, one row per record in list order; a record with no date
		// shows an empty date cell.
		trashTable.removeAll();
		for (Trash trash : trashList) {
			final TableItem item = new TableItem(trashTable, SWT.NONE);
			item.setText(
					new String[] {
						trash.getDatazlomowania() == null ? "" : dateFormat.format(trash.getDatazlomowania()),
						trash.getPowod()
					});
			// The row keeps its Trash so that the edit, delete and print handlers can read it back
			// from the selection.
			item.setData(trash);
		}
	}
	
	/**
	 * "Add" button widget selected.
	 */
	protected void handleAddTrashButtonWidgetSelected() {
		final TrashEditDialog dialog = new TrashEditDialog(getShell());
		// A null record asks the dialog for a new one; a non-null result means it was saved, so
		// the list is reloaded from the database rather than patched.
		Trash newTrash = dialog.open(elementId, null);
		if (newTrash != null) {
			loadList(elementId);
		}
	}

	/**
	 * "Edit" button widget selected.
	 */
	protected void handleEditTrashButtonSelected() {
		if (trashTable.getSelectionCount() > 0) {
			final TrashEditDialog dialog = new TrashEditDialog(getShell());
			// The selected row's record is handed to the dialog to edit; on success the whole list
			// is reloaded.
			Trash returnTrash = dialog.open(elementId, (Trash)trashTable.getSelection()[0].getData());
			if (returnTrash != null) {
				loadList(elementId);
			}
		} else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby edytować złomowanie, najpierw zaznacz je na liście.");
			dialog.open();
		}
	}

	/**
	 * "Remove" button widget selected.
	 */
	protected void handleRemoveTrashButtonWidgetSelected() {
		if (trashTable.getSelectionCount() > 0) {
			// The record is read before the question is asked, while the selection is known.
			Trash trash = (Trash)trashTable.getSelection()[0].getData();
			MessageBox askDialog = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usunąć zaznaczone złomowanie?");
			int response = askDialog.open();
			if (response == SWT.YES) {
				DBManager dbManager = new DBManager();
				try {
					// The database delete comes first; if it throws, the row stays, the status is
					// not touched and only the warning is shown.
					dbManager.removeTrash(trash);
					// With single selection the selection index is the row whose record was just
					// deleted.
					trashTable.remove(trashTable.getSelectionIndex());
					// After deleting a trash record, the element is set back to
					// NIE_PODLEGA_KONTROLI with both test dates null and the flag NO. The updated
					// element is broadcast as ELEMENT_CHANGED.
					MessageManager.getInstance().dispatchMessage(
							MessageManager.ELEMENT_CHANGED,
							dbManager.changeElementStatusAndTestDates(
									elementId,
									Status.NIE_PODLEGA_KONTROLI,
									null,
									null,
									YesNo.NO.intValue())
							);
					// Reached only after the delete and the status change both succeeded.
					MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText("Uwaga");
					dialog.setMessage("Złomowanie usunięte.");
					dialog.open();
				} catch (Exception e) {
					ExceptionHandler.warning(
							getShell(),
							"Błąd podczas usuwania z bazy danych.",
							e.getLocalizedMessage());
				}
			}
		} else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby usunąć złomowanie, najpierw zaznacz je na liście.");
			dialog.open();
		}
	}

	/**
	 * "Print" button widget selected.
	 */
	protected void handlePrintButtonWidgetSelected() {
		if (trashTable.getSelectionCount() > 0) {
			setCursor(waitingCursor);
			final Trash trash = (Trash)trashTable.getSelection()[0].getData();
			// The report template is compiled from its jrxml file on every print.
			String reportPath =	System.getProperty("user.dir") +
									"/reports" + "/" +
									"report4.jrxml";
			try {				
				JasperReport jr = JasperCompileManager.compileReport(reportPath);

				Map<String, Object> parameters = getDataForPrint(trash);
				// An empty data source of one record makes the report print its detail once; every
				// value comes from the parameters.
				JasperPrint jp = JasperFillManager.fillReport(jr, parameters, new JREmptyDataSource(1));
				
				// false keeps the application running when the viewer window is closed.
				final JasperViewer jv = new JasperViewer(jp, false);
				jv.setTitle("Wydruk potwierdzenia");
				jv.setVisible(true);

				// The cursor is restored on both the success path and the error path.
				setCursor(arrowCursor);
			} catch (Exception e) {
				ExceptionHandler.warning(
						getShell(),
						"Błąd podczas generowania wydruku.",
						e.getLocalizedMessage());
				setCursor(arrowCursor);
			}			
		} else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby wydrukować potwierdzenie złomowania, najpierw zaznacz je na liście.");
			dialog.open();
		}
	}
	
	/**
	 * Builds the report parameters in layers: company data first, then the element's fields, which
	 * replace any equal keys, then NWFLD50 to NWFLD52 with this record's date, reason and update
	 * person.
	 */
	public Map<String, Object> getDataForPrint(Trash trash) {
		Map<String, Object> parameters = CompanyContext.getInstance().getDataForPrint();
		
		DBManager dbManager = new DBManager();
		parameters.putAll(dbManager.getElementForPrintById(trash.getElementid()));
		// The date uses the same pattern as the table.
		parameters.put("NWFLD50", dateFormat.format(trash.getDatazlomowania()));
		parameters.put("NWFLD51", trash.getPowod());
		parameters.put("NWFLD52", trash.getUpdateperson());
		
		return parameters;
	}
}
