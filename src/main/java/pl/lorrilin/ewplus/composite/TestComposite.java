/*
 * An SWT panel that lists the tests of one element in a table and lets a tester add, edit or
 * remove them, open a test's stored certificate file, or print a test card as a JasperReports
 * report. The elementId field holds the current element: openElement sets it and addNewElement
 * clears it. The add and edit handlers and every reload read it. Each table row carries its Test
 * object as item data, and every handler reads the first selected row's Test back from there.
 * After init(), an element-saved message from MessageManager reopens the saved element, which
 * reloads its tests and resets the buttons.
 */
package pl.lorrilin.ewplus.composite;

import java.awt.Desktop;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.application.CompanyContext;
import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageListener;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.dialog.TestEditDialog;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Test;
import pl.lorrilin.ewplus.entity.TestCard;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class TestComposite extends Composite {
	/**
	 * The busy pointer is set around slow database and report work, and these handlers switch back
	 * to the arrow when they finish.
	 */
	private final Cursor waitingCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);
	
	/**
	 * Used for both the table's date column and the printed date: four-digit year, two-digit month
	 * and day, joined by hyphens.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Table testsTable;
	/**
	 * Null after addNewElement, when there is no saved element to attach tests to; otherwise it is
	 * passed to TestEditDialog and to each reload.
	 */
	private Long elementId;
	private Button addTestButton;
	private Button editTestButton;
	private Button removeTestButton;
	
	public TestComposite(final Composite parent, final int style) {
		super(parent, style);
		// The five columns hold the three edit buttons, a spacer and the print button; the table
		// below spans all five.
		setLayout(new GridLayout(5, false));
		
		// BEGIN Buttons for testing
		Image addImage = new Image(getDisplay(), System.getProperty("user.dir")+"/images"+"/"+"add.png");
		addTestButton = new Button(this, SWT.NONE);
		addTestButton.setImage(addImage);
		addTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddTestButtonWidgetSelected();
			}
		});
		final GridData gd_addTestButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_addTestButton.widthHint = 75;
		addTestButton.setLayoutData(gd_addTestButton);
		addTestButton.setText("Dodaj");
		
		Image editImage = new Image(getDisplay(), System.getProperty("user.dir")+"/images"+"/"+"table_edit.png");
		editTestButton = new Button(this, SWT.NONE);
		editTestButton.setImage(editImage);
		final GridData gd_editTestButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_editTestButton.widthHint = 75;
		editTestButton.setLayoutData(gd_editTestButton);
		editTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditTestButtonSelected();
			}
		});
		editTestButton.setText("Edytuj");
		
		Image deleteImage = new Image(getDisplay(), System.getProperty("user.dir")+"/images"+"/"+"delete.png");
		removeTestButton = new Button(this, SWT.NONE);
		removeTestButton.setImage(deleteImage);
		removeTestButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemoveTestButtonWidgetSelected();
			}
		});
		final GridData gd_removeTestButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_removeTestButton.widthHint = 75;
		removeTestButton.setLayoutData(gd_removeTestButton);
		removeTestButton.setText("Usuń");
		// END Buttons for testing
		
		Label testPrintSpacer = new Label(this, SWT.NONE);
		
		Image printerImage = new Image(getDisplay(), System.getProperty("user.dir")+"/images"+"/"+"printer.png");
		Button testCardPrintButton = new Button(this, SWT.NONE);
		testCardPrintButton.setImage(printerImage);
		testCardPrintButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleTestCardPrintButtonWidgetSelected();
			}
		});
		testCardPrintButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		testCardPrintButton.setText("Wydruk karty badania");
		
		// No SWT.MULTI flag, so at most one row can be selected and getSelection()[0] is the only
		// selected row.
		testsTable = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		testsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		testsTable.setHeaderVisible(true);
		testsTable.setLinesVisible(true);
		testsTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// A double click with no row selected does nothing.
				if(testsTable.getSelectionCount() < 1) {
					return;
				}
				Test test = (Test)testsTable.getSelection()[0].getData();
				// A type 0 row (shown as "W") opens the printed test card; any other type (shown
				// as "Z") opens the stored certificate file.
				if(test.getTypbadania() == 0) {
					handleTestCardPrintButtonWidgetSelected();
				} else {
					handleTestConfirmationButtonWidgetSelected();
				}
			}
			@Override
			public void mouseDown(MouseEvent e) {}
			@Override
			public void mouseUp(MouseEvent e) {}
		});
		
		// Column order must match the order of the strings built in populateTestsTable.
		TableColumn testTypeColumn = new TableColumn(testsTable, SWT.NONE);
		testTypeColumn.setWidth(35);
		testTypeColumn.setText("Typ");
		
		TableColumn testDateColumn = new TableColumn(testsTable, SWT.NONE);
		testDateColumn.setWidth(90);
		testDateColumn.setText("Data badania");
		
		TableColumn testingInstitutionColumn = new TableColumn(testsTable, SWT.NONE);
		testingInstitutionColumn.setWidth(120);
		testingInstitutionColumn.setText("Instytucja badająca");
		
		TableColumn testNoColumn = new TableColumn(testsTable, SWT.NONE);
		testNoColumn.setWidth(110);
		testNoColumn.setText("Nr świadectwa");
		
		final TableColumn testResultColumn = new TableColumn(testsTable, SWT.NONE);
		testResultColumn.setWidth(130);
		testResultColumn.setText("Wynik badania");
		
		final TableColumn testerColumn = new TableColumn(testsTable, SWT.NONE);
		testerColumn.setWidth(180);
		testerColumn.setText("Badający");
		
		final TableColumn remarksColumn = new TableColumn(testsTable, SWT.NONE);
		remarksColumn.setWidth(240);
		remarksColumn.setText("Stan ogólny");
	}
	public void init() {
		// When an element is saved, the panel reopens it. It reloads its tests and enables the
		// buttons only if getPodlegakontroli equals YesNo.YES.
		final MessageListener savedListener = new MessageListener() {
			@Override
			public void onMessage(final String messageType, final Element element) {
				if(MessageManager.ELEMENT_SAVED.equals(messageType)) {
					openElement(element.getId(), element.getPodlegakontroli() == YesNo.YES.longValue());
				}
			}
		};
		MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_SAVED, savedListener);
		// The listener goes with this panel, so a disposed panel is no longer called.
		addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_SAVED, savedListener));
	}
	/**
	 * Resets the panel for an element that is not yet saved: no id, empty table, and all three
	 * edit buttons disabled.
	 */
	public void addNewElement() {
		elementId = null;
		testsTable.removeAll();
		updateButtons(false);
	}	
	public void openElement(Long elementId, boolean isTestable) {
		this.elementId = elementId;	
		loadList(elementId);
		updateButtons(isTestable);
	}
	private void updateButtons(final boolean isTestable) {
		// Each edit button needs both a testable element and a logged-in tester; for example, a
		// testable element opened by a non-tester leaves all three disabled. The print button is
		// never disabled here.
		addTestButton.setEnabled(isTestable && LoginContext.getInstance().isTester());
		editTestButton.setEnabled(isTestable && LoginContext.getInstance().isTester());
		removeTestButton.setEnabled(isTestable && LoginContext.getInstance().isTester());
	}
	private void loadList(final Long elementId) {
		// getTests runs synchronously on the UI thread, so the wait cursor shows for the whole
		// query and table rebuild.
		setCursor(waitingCursor);
		DBManager dbManager = new DBManager();
		final List<Test> testList = dbManager.getTests(elementId);
		populateTestsTable(testList);
		setCursor(arrowCursor);
	}
	private void populateTestsTable(final List<Test> testList) {
		// The table is rebuilt from scratch. Each item keeps its Test as data, so later handlers
		// use the loaded object, not the row text.
		testsTable.removeAll();
		for (final Test test : testList) {
			TableItem item = new TableItem(testsTable, SWT.NONE);
			// A null date or null result shows as an empty cell; the other fields are passed as
			// they are.
			item.setText(new String[] {
				test.getTypbadania() == 0 ? "W" : "Z",
				test.getDatabadania() == null ? "" : dateFormat.format(test.getDatabadania()), 
				test.getInstytucjabadajaca(), 
				test.getNrswiadectwa(), 
				test.getWynikbadania() == null ? "" : test.getWynikbadania().getName(), 
				test.getBadajacy(), 
				test.getUwagi()
			});
			item.setData(test);
		}
	}
	protected void handleAddTestButtonWidgetSelected() {
		TestEditDialog dialog = new TestEditDialog(getShell());
		// The dialog returns the saved Test, or null when nothing was saved. The list is reloaded
		// from the database only in the first case.
		Test newTest = dialog.open(elementId, null);
		if (newTest != null) {
			loadList(elementId);
		}
	}
	protected void handleEditTestButtonSelected() {
		if(testsTable.getSelectionCount() > 0) {
			TestEditDialog dialog = new TestEditDialog(getShell());
			// The selected row's Test is handed to the dialog for editing. A non-null return
			// triggers a full reload, so the row shows what the database now holds.
			Test returnTest = dialog.open(elementId, (Test)testsTable.getSelection()[0].getData());
			if(returnTest != null) {
				loadList(elementId);
			}
		} else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby edytować badanie, najpierw zaznacz je na liście.");
			dialog.open();			
		}
	}
	protected void handleRemoveTestButtonWidgetSelected() {
		if (testsTable.getSelectionCount() > 0) {
			// The Test is read before the confirmation dialog, and the same object is passed to
			// removeTest.
			final Test test = (Test)testsTable.getSelection()[0].getData();
			MessageBox askDialog = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usunąć zaznaczone badanie?");
			int response = askDialog.open();
			if (response == SWT.YES) {
				DBManager dbManager = new DBManager();
				try {
					dbManager.removeTest(test);
					// The row is removed only after removeTest returns, using the selection index
					// instead of a reload. If removeTest throws, the row stays and a warning is
					// shown.
					testsTable.remove(testsTable.getSelectionIndex());

					MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText("Uwaga");
					dialog.setMessage("Badanie usunięte.");
					dialog.open();
				} catch (Exception e) {
					ExceptionHandler.warning(getShell(), "Bład podczas usuwania z bazy danych.", e.getLocalizedMessage());
				} 
			}
		} else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby usunąć badanie, najpierw zaznacz je na liście.");
			dialog.open();
		}
	}
	protected void handleTestConfirmationButtonWidgetSelected() {
		if(testsTable.getSelectionCount() > 0) {
			final Test test = (Test)testsTable.getSelection()[0].getData();
			// A null or empty certificate name means no file is stored for this test.
			if(test.getSwiadectwobadania() == null || test.getSwiadectwobadania().length() < 1) {
				MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				dialog.setText("Uwaga");
				dialog.setMessage("Brak świadectwa dla badania.");
				dialog.open();
				return;				
			}
			// The stored file name is prefixed with the test id and an underscore under testdocs.
			// For example, id 12 with certificate name cert.pdf gives the storage path followed by
			// /testdocs/12_cert.pdf.
			final String path = DbContext.getInstance().getFileStorage() + "/testdocs" + "/" + test.getId() + "_" + test.getSwiadectwobadania();
			try {
				// Desktop.open hands the file to the system's default application. A missing file
				// or unsupported desktop throws, and that is shown as a warning.
				Desktop.getDesktop().open(new File(path));
			} catch(final Exception e) {
				ExceptionHandler.warning(getShell(), "Błąd podczas otwierania pliku.", e.getLocalizedMessage());
			}			
		} else {
			final MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby otworzyć świadectwo badania, najpierw zaznacz badanie na liście.");
			dialog.open();
		}
	}
	private void handleTestCardPrintButtonWidgetSelected() {
		if(testsTable.getSelectionCount() > 0) {
			setCursor(waitingCursor);
			final Test test = (Test)testsTable.getSelection()[0].getData();
			// The template source is read from the reports folder under the working directory and
			// compiled anew on every print.
			final String reportPath = System.getProperty("user.dir") + "/reports" + "/" + "report2.jrxml";

			try {
				final JasperReport jr = JasperCompileManager.compileReport(reportPath);
				final Map<String, Object> parameters = getDataForPrint(test);
				// The cards are copied into a list and sorted ascending by getKolejnosc, so the
				// report rows follow that field. For example, values 3, 1, 2 print in the order 1,
				// 2, 3.
				final List<TestCard> testCardList = new LinkedList<TestCard>(test.getTestCards());
				class TestCardComparator implements Comparator<TestCard> {
					@Override
					public int compare(TestCard e1, TestCard e2) {
						return Integer.valueOf(e1.getKolejnosc()).compareTo(Integer.valueOf(e2.getKolejnosc()));
					} 
				};
				Collections.sort(testCardList, new TestCardComparator());
				// Each sorted card becomes one report row, while the parameter map supplies the
				// single-valued fields.
				final JRDataSource reportSource = new JRBeanCollectionDataSource(testCardList);
				
				final JasperPrint jp = JasperFillManager.fillReport(jr, parameters, reportSource);
				// The false argument keeps the viewer from exiting the application when its window
				// is closed.
				final JasperViewer jv = new JasperViewer(jp, false);
				jv.setTitle("Wydruk karty badania");
				jv.setVisible(true);
				// The arrow cursor is restored here on success and in the catch block on failure.
				setCursor(arrowCursor);
			} catch(final Exception e) {
				ExceptionHandler.warning(getShell(), "Bład podczas generowania wydruku.", e.getLocalizedMessage());
				setCursor(arrowCursor);
			}
		} else {
			final MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby otworzyć kartę badania, najpierw zaznacz badanie na liście.");
			dialog.open();
		}	
	}
	public Map<String, Object> getDataForPrint(final Test test) {
		// Builds the report parameters in layers: first the company data, then the element's
		// fields from getElementForPrintById, which replace any company entry with the same key.
		// The test's own fields are added last under fixed keys.
		Map<String, Object> parameters = CompanyContext.getInstance().getDataForPrint();
		final DBManager dbManager = new DBManager();
		parameters.putAll(dbManager.getElementForPrintById(test.getElementid()));
		
		// The NWFLD keys are the parameter names the report template reads; the date uses the same
		// format as the table.
		parameters.put("NWFLD29", dateFormat.format(test.getDatabadania()));
		parameters.put("NWFLD30", test.getBadajacy());
		parameters.put("NWFLD31", test.getWynikbadania() == null ? "" : test.getWynikbadania().getName());
		parameters.put("NWFLD32", test.getUwagi());
		parameters.put("NWFLD33", test.getOcena());
		parameters.put("NWFLD34", test.getInstrukcjasprawdzenia());
		parameters.put("NWFLD35", test.getWarunkisrodowiskowe());
		parameters.put("NWFLD36", test.getWzorce());
		return parameters;
	}
}
