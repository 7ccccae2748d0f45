/*
 * An equipment lending window built with SWT. The user picks an employee to list the elements that
 * employee currently holds, and can return any selected ones. The user can also search for
 * elements available to lend, collect them in a to-lend table and record them as loans to a
 * department and employee. Each save goes through DBManager and broadcasts ELEMENT_CHANGED, and a
 * JasperReports confirmation can follow. All handlers share the widget fields and the timestamp
 * shown in loanDateText, and open must build the widgets before init can fill them.
 */
package pl.lorrilin.ewplus.windows;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.application.CompanyContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.Loan;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.DateTimeExt;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;
import pl.lorrilin.ewplus.widgets.DictionaryComposite;
import pl.lorrilin.ewplus.widgets.EmployeeDictionaryComposite;
import pl.lorrilin.ewplus.widgets.TextExt;

public class LoanWindow {
	
	/**
	 * The same pattern formats the timestamp shown in loanDateText and parses it back in both save
	 * handlers. Seconds are therefore dropped: a window opened at 14:05:37 records 14:05.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * Both cursors are created when the instance is built and are disposed only after the event
	 * loop in open exits.
	 */
	private final Cursor waitingCursor = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);
	
	protected Shell shlLoanWindow;
	private Table elementsToReturnTable;
	private Text loanDateText;
	private DictionaryComposite departmentCombo;
	private EmployeeDictionaryComposite employeeCombo;
	private Table elementsToLoanTable;
	private TextExt remarksText;
	private Button returnButton;
	private Button addButton;
	private Button removeButton;
	private Button loanButton;
	private DateTimeExt nextTestDateTime;
	private DictionaryCombo forTestingCombo;
	private TextExt searchText;
	private Table searchTable;
	private Button printReturnCheck;
	private Button printLoanCheck;

	/**
	 * Open the window.
	 */
	public void open() {
		// createContents must run before init, because init fills combos and text that only exist
		// once createContents has built them. The loop then blocks the caller until the shell is
		// disposed, for example by the close button or the window frame.
		Display display = Display.getDefault();
		createContents();
		init();
		shlLoanWindow.open();
		shlLoanWindow.layout();
		while (!shlLoanWindow.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// Cursors are OS resources and are not freed by garbage collection, so they are released
		// here once the shell is gone.
		waitingCursor.dispose();
		arrowCursor.dispose();
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// A Shell without a parent is a top-level window. The six-column grid holds the three
		// label/field pairs of the header row, and then the inner composite spanning all six
		// columns.
		shlLoanWindow = new Shell();
		shlLoanWindow.setSize(790, 520);
		shlLoanWindow.setText("Wypożyczalnia");
		shlLoanWindow.setLayout(new GridLayout(6, false));
		
		Label lblData = new Label(shlLoanWindow, SWT.NONE);
		lblData.setText("Data");
		
		// The field is read-only and is set once by init. Both the loan and return handlers parse
		// it back into the Date they store, so its text must keep matching dateFormat.
		loanDateText = new Text(shlLoanWindow, SWT.BORDER);
		loanDateText.setEditable(false);
		loanDateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblWydzia = new Label(shlLoanWindow, SWT.NONE);
		lblWydzia.setText("Wydział");
		
		departmentCombo = new DictionaryComposite(shlLoanWindow, SWT.READ_ONLY);
		departmentCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPracownik = new Label(shlLoanWindow, SWT.NONE);
		lblPracownik.setText("Pracownik");
		
		employeeCombo = new EmployeeDictionaryComposite(shlLoanWindow, SWT.READ_ONLY);
		employeeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Changing the employee reloads the "held" table. The same handler is reused after every
		// save to refresh that table.
		employeeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleEmployeeComboSelected();
			}
		});
		
		// GridLayout fills cells row by row, so each empty Label created below is a placeholder
		// that keeps the following widgets in their intended columns.
		Composite composite = new Composite(shlLoanWindow, SWT.NONE);
		composite.setLayout(new GridLayout(6, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1));
		
		Label lblWypoyczone = new Label(composite, SWT.NONE);
		lblWypoyczone.setText("Wypożyczone:");
		
		new Label(composite, SWT.NONE);
		
		Label lblWybierzElement = new Label(composite, SWT.NONE);
		lblWybierzElement.setText("Wybierz element:");
		
		Composite searchComposite = new Composite(composite, SWT.NONE);
		GridLayout gl_searchComposite = new GridLayout(2, false);
		gl_searchComposite.marginHeight = 0;
		gl_searchComposite.marginWidth = 0;
		searchComposite.setLayout(gl_searchComposite);
		searchComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
		
		searchText = new TextExt(searchComposite, SWT.BORDER);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Pressing Enter in the search field runs the same search as the Szukaj button.
		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				if(keyEvent.keyCode == SWT.CR) {
					handleSearchButtonWidgetSelected();
				}
			}
		});
		
		Button searchButton = new Button(searchComposite, SWT.NONE);
		searchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleSearchButtonWidgetSelected();
			}
		});
		GridData gd_searchButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_searchButton.widthHint = 75;
		searchButton.setLayoutData(gd_searchButton);
		searchButton.setText("Szukaj");
		
		// The held-elements table spans two columns and three rows on the left. Returning acts
		// only on its selected rows, and MULTI lets several be selected at once.
		elementsToReturnTable = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		elementsToReturnTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 3));
		elementsToReturnTable.setHeaderVisible(true);
		elementsToReturnTable.setLinesVisible(true);
		
		TableColumn returnNrColumn = new TableColumn(elementsToReturnTable, SWT.NONE);
		returnNrColumn.setWidth(100);
		returnNrColumn.setText("Nr ewidencyjny");
		
		TableColumn returnNameColumn = new TableColumn(elementsToReturnTable, SWT.NONE);
		returnNameColumn.setWidth(140);
		returnNameColumn.setText("Nazwa");
		
		TableColumn returnFactoryNrColumn = new TableColumn(elementsToReturnTable, SWT.NONE);
		returnFactoryNrColumn.setWidth(100);
		returnFactoryNrColumn.setText("Nr fabryczny");
		
		TableColumn returnRangeColumn = new TableColumn(elementsToReturnTable, SWT.NONE);
		returnRangeColumn.setWidth(100);
		returnRangeColumn.setText("Zakres");
		
		// Results are stored as Element objects in item data, and the Dodaj button copies selected
		// rows from here into the to-lend table.
		searchTable = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		searchTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		searchTable.setHeaderVisible(true);
		searchTable.setLinesVisible(true);
		
		TableColumn searchNrColumn = new TableColumn(searchTable, SWT.NONE);
		searchNrColumn.setWidth(100);
		searchNrColumn.setText("Nr ewidencyjny");
		
		TableColumn searchNameColumn = new TableColumn(searchTable, SWT.NONE);
		searchNameColumn.setWidth(140);
		searchNameColumn.setText("Nazwa");
		
		TableColumn searchFactoryNrColumn = new TableColumn(searchTable, SWT.NONE);
		searchFactoryNrColumn.setWidth(100);
		searchFactoryNrColumn.setText("Nr fabryczny");
		
		TableColumn searchRangeColumn = new TableColumn(searchTable, SWT.NONE);
		searchRangeColumn.setWidth(100);
		searchRangeColumn.setText("Zakres");
		
		Label lblDoWypoyczenia = new Label(composite, SWT.NONE);
		lblDoWypoyczenia.setText("Do wypożyczenia:");
		
		new Label(composite, SWT.NONE);
		
		// Clicking Dodaj copies the selected search results into the to-lend table.
		addButton = new Button(composite, SWT.NONE);
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleAddButtonWidgetSelected();
			}
		});
		GridData gd_addButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_addButton.widthHint = 75;
		addButton.setLayoutData(gd_addButton);
		addButton.setText("Dodaj");
		
		removeButton = new Button(composite, SWT.NONE);
		removeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleRemoveButtonWidgetSelected();
			}
		});
		GridData gd_removeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_removeButton.widthHint = 75;
		removeButton.setLayoutData(gd_removeButton);
		removeButton.setText("Usuń");
		
		// Lending acts on every row in this table, not on the selection. Selection here only
		// matters to Usuń.
		elementsToLoanTable = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		elementsToLoanTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		elementsToLoanTable.setHeaderVisible(true);
		elementsToLoanTable.setLinesVisible(true);
		
		TableColumn loanNrColumn = new TableColumn(elementsToLoanTable, SWT.NONE);
		loanNrColumn.setWidth(100);
		loanNrColumn.setText("Nr ewidencyjny");
		
		TableColumn loanNameColumn = new TableColumn(elementsToLoanTable, SWT.NONE);
		loanNameColumn.setWidth(140);
		loanNameColumn.setText("Nazwa");
		
		TableColumn loanFactoryNrColumn = new TableColumn(elementsToLoanTable, SWT.NONE);
		loanFactoryNrColumn.setWidth(100);
		loanFactoryNrColumn.setText("Nr fabryczny");
		
		TableColumn loanRangeColumn = new TableColumn(elementsToLoanTable, SWT.NONE);
		loanRangeColumn.setWidth(100);
		loanRangeColumn.setText("Zakres");
		
		Label lblDoKontroli = new Label(composite, SWT.NONE);
		lblDoKontroli.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDoKontroli.setText("Do kontroli:");
		
		// Choosing the yes entry enables the next-test date. The chosen value is also written onto
		// loans being returned.
		forTestingCombo = new DictionaryCombo(composite, SWT.READ_ONLY);
		forTestingCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleForTestingComboWidgetSelected();
			}
		});
		forTestingCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblUwagi = new Label(composite, SWT.NONE);
		lblUwagi.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUwagi.setText("Uwagi:");
		
		remarksText = new TextExt(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		remarksText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 2));
		
		Label lblDataNastpnegoBadania = new Label(composite, SWT.NONE);
		lblDataNastpnegoBadania.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataNastpnegoBadania.setText("Data następnego badania:");
		
		// The date starts disabled and is enabled only while the for-testing combo holds the yes
		// entry.
		nextTestDateTime = new DateTimeExt(composite, SWT.BORDER | SWT.DROP_DOWN);
		nextTestDateTime.setEnabled(false);
		nextTestDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(composite, SWT.NONE);
		
		returnButton = new Button(composite, SWT.NONE);
		returnButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleReturnButtonWidgetSelected();
			}
		});
		GridData gd_returnButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_returnButton.widthHint = 75;
		returnButton.setLayoutData(gd_returnButton);
		returnButton.setText("Zwróć");
		
		loanButton = new Button(composite, SWT.NONE);
		loanButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				handleLoanButtonWidgetSelected();
			}
		});
		GridData gd_loanButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_loanButton.widthHint = 75;
		loanButton.setLayoutData(gd_loanButton);
		loanButton.setText("Wypożycz");
		
		// Three placeholders skip the cells under the remarks field so the check boxes line up
		// under their buttons.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		// Printing is on by default. This box controls the return confirmation, and printLoanCheck
		// controls the loan confirmation.
		printReturnCheck = new Button(composite, SWT.CHECK);
		printReturnCheck.setSelection(true);
		printReturnCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		printReturnCheck.setText("Generuj wydruk potwierdzenia");
		
		printLoanCheck = new Button(composite, SWT.CHECK);
		printLoanCheck.setSelection(true);
		printLoanCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1));
		printLoanCheck.setText("Generuj wydruk potwierdzenia");
		
		// Five empty cells in the outer grid push the close button into the sixth column of the
		// last row.
		new Label(shlLoanWindow, SWT.NONE);
		new Label(shlLoanWindow, SWT.NONE);
		new Label(shlLoanWindow, SWT.NONE);
		new Label(shlLoanWindow, SWT.NONE);
		new Label(shlLoanWindow, SWT.NONE);
		
		Button closeButton = new Button(shlLoanWindow, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				shlLoanWindow.close();
			}
		});
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Zamknij");

	}

	/**
	 * The timestamp is captured once when the window opens and is never refreshed. Every loan or
	 * return recorded in this session uses that time, not the time of the click.
	 */
	protected void init() {
		loanDateText.setText(dateFormat.format(new Date()));
		departmentCombo.loadAll(Location.class);
		employeeCombo.loadAll(Employee.class);
		forTestingCombo.loadAll(YesNo.class);
		
		// Clearing the selections means no department is chosen at start, so the loan handler
		// refuses to run until the user picks one.
		departmentCombo.deselectAll();
		employeeCombo.deselectAll();
		forTestingCombo.deselectAll();
	}

	/**
	 * Loads the elements whose loaner is the selected employee and rebuilds the held table. It
	 * then selects every row, so pressing Zwróć without further choice returns everything that
	 * employee holds.
	 */
	private void handleEmployeeComboSelected() {
		shlLoanWindow.setCursor(waitingCursor);
		DBManager dbManager = new DBManager();
		List<Element> elementList = dbManager.getElementsByLoaner(employeeCombo.getSelectedId());
		populateElementsTable(elementList);
		elementsToReturnTable.selectAll();
		shlLoanWindow.setCursor(arrowCursor);
	}

	/**
	 * Any null field is shown as an empty string. The Element itself is kept as item data so
	 * handlers can recover it from a selected row.
	 */
	private void populateElementsTable(List<Element> elementList) {
		elementsToReturnTable.removeAll();
		for (Element element : elementList) {
			TableItem item = new TableItem (elementsToReturnTable, SWT.NONE);
			item.setText (new String[] {
				element.getNrewidencyjny() == null ? "" : element.getNrewidencyjny(),
				element.getNazwa() == null ? "" : element.getNazwa(),
				element.getNrfabryczny() == null ? "" : element.getNrfabryczny(),
				element.getZakrespomiarowy() == null ? "" : element.getZakrespomiarowy()
			});
			item.setData(element);
		}
	}

	/**
	 * The date is enabled only when the selected id equals the yes value. Any other entry disables
	 * it.
	 */
	protected void handleForTestingComboWidgetSelected() {
		nextTestDateTime.setEnabled(forTestingCombo.getSelectedId() == YesNo.YES.longValue());
	}

	/**
	 * Each selected held row is returned on its own. A row with no open loan only shows a notice,
	 * and a row whose save throws is reported and left out of the printout. The printout therefore
	 * lists only elements whose return was saved.
	 */
	protected void handleReturnButtonWidgetSelected() {
		shlLoanWindow.setCursor(waitingCursor);

		Date datazdania = null;
		try {
			// If the text does not parse, the method stops before any loan is touched.
			datazdania = dateFormat.parse(loanDateText.getText());
		} catch (ParseException e) {
			ExceptionHandler.warning(shlLoanWindow, "Błąd parsowania daty zdania.", e.getLocalizedMessage());
			return;
		}
		
		DBManager dbManager = new DBManager();
		List<Element> elementsToPrint = new LinkedList<>();
		
		for (TableItem item: elementsToReturnTable.getSelection()) {
			Element element = (Element) item.getData();
			long elementId = element.getId();
			// Looks up the loan for this element that can still be returned. A null result means
			// there is nothing to close, so the element is skipped.
			Loan loan = dbManager.findLoanToReturnByElementId(elementId);
			if (loan == null) {
				MessageBox dialog = new MessageBox(shlLoanWindow, SWT.ICON_INFORMATION | SWT.OK);
				dialog.setText("Uwaga");
				dialog.setMessage("Brak wypożyczenia, które można zwrócić dla elementu " + element.getNrewidencyjny() + ".");
				dialog.open();
			} else {
				loan.setDatazdania(datazdania);
				// An index of -1 means nothing was chosen. In that case the loan keeps whatever
				// for-testing value it already had, and that value still decides the branch below.
				if (forTestingCombo.getSelectionIndex() > -1) {
					loan.setDokontroli((YesNo) forTestingCombo.getSelectedDictionary());
				}
				loan.setUpdateperson(LoginContext.getInstance().getDescription());
				try {
					dbManager.saveLoan(loan);
					// When the for-testing value is the yes entry, the element also gets the
					// next-test date from the date widget. Either way its location becomes
					// Location.BRAK and its loaner is cleared with null.
					if (loan.getDokontroli() != null && loan.getDokontroli().getId().equals(YesNo.YES)) {
						// Listeners registered for ELEMENT_CHANGED receive whatever the
						// location update returns, so other open views can refresh.
						MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED, dbManager.changeElementLocationAndNextTestAndLoaner(elementId, Location.BRAK, nextTestDateTime.getDate(), null));						
					} else {
						MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED, dbManager.changeElementLocationAndLoaner(elementId, Location.BRAK, null));
					}
					elementsToPrint.add(element);
				} catch (Exception e) {
					ExceptionHandler.warning(shlLoanWindow, "Błąd podczas zapisu zwrotu do bazy danych.", e.getLocalizedMessage());
				}
			}			
		}
		
		if (printReturnCheck.getSelection()) {
			// The template is compiled from the reports folder under the working directory on
			// every print. Passing null as the loan date makes that report field show "-".
			String reportPath = System.getProperty("user.dir") + "/reports" + "/" + "report7.jrxml";
			try {
				JasperReport jr = JasperCompileManager.compileReport(reportPath);
				Map<String, Object> parameters = getDataForPrint(null, datazdania);					
				// The report rows are the Element beans collected above, so failed or skipped
				// returns do not appear.
				JRDataSource reportSource = new JRBeanCollectionDataSource(elementsToPrint);
				JasperPrint jp = JasperFillManager.fillReport(jr, parameters, reportSource);
				JasperViewer jv = new JasperViewer(jp, false);				
				jv.setTitle("Wydruk potwierdzenia");
				jv.setVisible(true);
			} catch (Exception e) {
				ExceptionHandler.warning(shlLoanWindow, "Zdanie zostało zarejestrowane. Błąd podczas generowania wydruku.", e.getLocalizedMessage());
				handleEmployeeComboSelected();
				shlLoanWindow.setCursor(arrowCursor);
			}
		}
		// Refreshing from the database drops the returned elements from the held table, since
		// their loaner was cleared.
		handleEmployeeComboSelected();
		shlLoanWindow.setCursor(arrowCursor);
	}

	protected void handleSearchButtonWidgetSelected() {
		shlLoanWindow.setCursor(waitingCursor);
		DBManager dbManager = new DBManager();
		// The raw field text goes to DBManager unchanged, and the returned list replaces the whole
		// search table.
		List<Element> elementsList = dbManager.getElementsToLoanWithSimpleSearch(searchText.getText());
		populateSearchTable(elementsList);
		shlLoanWindow.setCursor(arrowCursor);
	}

	private void populateSearchTable(List<Element> elementList) {
		searchTable.removeAll();
		for (Element element : elementList) {
			TableItem item = new TableItem (searchTable, SWT.NONE);
			item.setText (new String[] {
				element.getNrewidencyjny() == null ? "" : element.getNrewidencyjny(),
				element.getNazwa() == null ? "" : element.getNazwa(),
				element.getNrfabryczny() == null ? "" : element.getNrfabryczny(),
				element.getZakrespomiarowy() == null ? "" : element.getZakrespomiarowy()
			});
			item.setData(element);
		}
	}

	/**
	 * Each selected search result is added unless an element with the same id is already waiting
	 * to be lent. In that case the user is told and the row is not copied, so the to-lend table
	 * never holds an element twice.
	 */
	protected void handleAddButtonWidgetSelected() {
		for(TableItem oldItem: searchTable.getSelection()) {
			Element element = (Element) oldItem.getData();
			boolean isPresent = false;
			for(TableItem existingItem: elementsToLoanTable.getItems()) {
				Element existingElement = (Element) existingItem.getData();
				// equals compares the ids by value. Using == on the boxed ids would compare
				// references instead.
				if(element.getId().equals(existingElement.getId())) {
					ExceptionHandler.info(shlLoanWindow, "Element " + existingElement.getNrewidencyjny() + " już został wybrany do wypożyczenia.");
					isPresent = true;
				}
			}
			if(!isPresent) {
				TableItem item = new TableItem (elementsToLoanTable, SWT.NONE);
				item.setText (new String[] {
					element.getNrewidencyjny() == null ? "" : element.getNrewidencyjny(),
					element.getNazwa() == null ? "" : element.getNazwa(),
					element.getNrfabryczny() == null ? "" : element.getNrfabryczny(),
					element.getZakrespomiarowy() == null ? "" : element.getZakrespomiarowy()
				});
				item.setData(element);					
			}
		}
	}

	protected void handleRemoveButtonWidgetSelected() {
		// The selected indices are removed all at once. With nothing selected the array is empty
		// and the table is unchanged.
		elementsToLoanTable.remove(elementsToLoanTable.getSelectionIndices());
	}

	protected void handleLoanButtonWidgetSelected() {
		// This check runs before the cursor changes, so refusing leaves the normal cursor in
		// place. The employee is not checked here and is copied as whatever the combo returns.
		if (departmentCombo.getSelectedDictionary() == null) {
			ExceptionHandler.warning(shlLoanWindow, "Nie mogę wykonać operacji - nie wybrano Wydziału.", "brak");
			return;
		}
		shlLoanWindow.setCursor(waitingCursor);
		Date datawypozyczenia = null;
		try {
			datawypozyczenia = dateFormat.parse(loanDateText.getText());
		} catch (ParseException e) {
			ExceptionHandler.warning(shlLoanWindow, "Błąd parsowania daty wypożyczenia.", e.getLocalizedMessage());
			return;
		}		
		DBManager dbManager = new DBManager();		
		List<Element> elementsToPrint = new LinkedList<>();
				
		// Each to-lend row becomes a separate Loan. All of them share the parsed date, department,
		// employee, remarks and logged-in user's description.
		for (TableItem item: elementsToLoanTable.getItems()) {
			Element element = (Element) item.getData();
			Loan result = new Loan();
			result.setDatawypozyczenia(datawypozyczenia);
			result.setElementid(element.getId());
			result.setWydzial((Location) departmentCombo.getSelectedDictionary());
			result.setPracownik((Employee) employeeCombo.getSelectedDictionary());
			result.setUwagi(remarksText.getText());
			result.setUpdateperson(LoginContext.getInstance().getDescription());
			try {
				dbManager.saveLoan(result);
				// After the loan is saved, the element's location becomes the chosen department's
				// id and its loaner becomes the chosen employee. The update's result is then
				// broadcast so other views can refresh.
				MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED, dbManager.changeElementLocationAndLoaner(element.getId(), result.getWydzial().getId(), result.getPracownik()));
				elementsToPrint.add(element);
			} catch (Exception e) {
				ExceptionHandler.warning(shlLoanWindow, "Bład podczas zapisu wypożyczenia do bazy danych.", e.getLocalizedMessage());
			}
		}
		
		if (printLoanCheck.getSelection()) {
			// The loan template is used instead of the return one. Here the return date is null
			// and prints as "-".
			String reportPath = System.getProperty("user.dir") + "/reports" + "/" + "report6.jrxml";
			try {
				JasperReport jr = JasperCompileManager.compileReport(reportPath);
				Map<String, Object> parameters = getDataForPrint(datawypozyczenia, null);					
				JRDataSource reportSource = new JRBeanCollectionDataSource(elementsToPrint);
				JasperPrint jp = JasperFillManager.fillReport(jr, parameters, reportSource);
				JasperViewer jv = new JasperViewer(jp, false);				
				jv.setTitle("Wydruk potwierdzenia");
				jv.setVisible(true);
			} catch (Exception e) {				
				ExceptionHandler.warning(shlLoanWindow, "Wypożyczenie zostało zarejestrowane. Błąd podczas generowania wydruku.", e.getLocalizedMessage());
				searchTable.removeAll();
				elementsToLoanTable.removeAll();
				handleEmployeeComboSelected();
				shlLoanWindow.setCursor(arrowCursor);
			}
		}
		
		// Both work tables are cleared, and the held table is reloaded for the current employee so
		// newly lent elements show up there.
		searchTable.removeAll();
		elementsToLoanTable.removeAll();
		handleEmployeeComboSelected();
		shlLoanWindow.setCursor(arrowCursor);		
	}

	/**
	 * Builds the report parameters. It starts from CompanyContext's print data and adds NWFLD40 to
	 * NWFLD46: department text, employee text, loan date, remarks, return date, for-testing text
	 * and the logged-in user's description. A null date is written as "-", so a return print gets
	 * "-" for the loan date and a formatted yyyy-MM-dd HH:mm value for the return date.
	 */
	public Map<String, Object> getDataForPrint(Date datawypozyczenia, Date datazdania) {
		Map<String, Object> parameters = CompanyContext.getInstance().getDataForPrint();
		parameters.put("NWFLD40", departmentCombo.getText());
		parameters.put("NWFLD41", employeeCombo.getText());
		parameters.put("NWFLD42", datawypozyczenia == null ? "-" : dateFormat.format(datawypozyczenia));
		parameters.put("NWFLD43", remarksText.getText());
		parameters.put("NWFLD44", datazdania == null ? "-" : dateFormat.format(datazdania));
		parameters.put("NWFLD45", forTestingCombo.getText());
		parameters.put("NWFLD46", LoginContext.getInstance().getDescription());		
		return parameters;
	}
}
