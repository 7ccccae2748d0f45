/*
 * Shows the equipment register as a table in a left-hand panel. The user can reload it by test
 * date, by all records, by a text search or by an advanced search; each of these queries
 * DBManager, refills the table through populateElementsTable and marks the active button green.
 * Row selection, add, add-similar and remove do not edit records here: they publish ELEMENT_OPEN
 * or ELEMENT_NEW through MessageManager, and init subscribes to ELEMENT_SAVED and ELEMENT_CHANGED
 * so that edits made elsewhere flow back into the rows. Each TableItem carries its Element as
 * data, which the sort, remove, report and message code all rely on. Column widths are restored
 * from and saved to the logged-in user's settings, and the current table contents can be printed
 * as a Jasper report.
 */
package pl.lorrilin.ewplus.composite;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.view.JasperViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

import pl.lorrilin.ewplus.application.CompanyContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.application.MessageListener;
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.TextExt;
import pl.lorrilin.ewplus.windows.SearchWindow;

public class LeftPanel extends Composite {	
	/**
	 * Label of the last list load, passed to the report as a parameter; it stays empty until one
	 * of the load handlers runs.
	 */
	private String searchDescription = "";
	/**
	 * Holds the window returned by SearchWindow.getInstance on the last advanced search.
	 */
	private SearchWindow searchWindow = null;

	private TextExt searchText;
	private Table elementsTable;
	private Button searchButton;
	private Button advSearchButton;
	private Button allElementsButton;
	private Button testDateButton;
	
	/**
	 * Shown during database loads and report building; each handler switches back to arrowCursor
	 * when it is done.
	 */
	private final Cursor waitingCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);

	
	public LeftPanel(Composite parent, int style) {
		super(parent, style);
		// Three equal columns; the two empty labels below fill the rest of the first row, and the
		// search box and table each span all three cells.
		setLayout(new GridLayout(3, true));
		
		Label lblElementsList = new Label(this, SWT.NONE);
		lblElementsList.setBounds(50, 56, 100, 15);
		lblElementsList.setText("Lista wyposażenia:");
		
		new Label(this, SWT.NONE);
		
		new Label(this, SWT.NONE);
		
		final Composite searchComposite = new Composite(this, SWT.NONE);
		searchComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		GridLayout gl_searchComposite = new GridLayout(2, false);
		gl_searchComposite.marginWidth = 0;
		gl_searchComposite.marginHeight = 0;
		searchComposite.setLayout(gl_searchComposite);		
		
		searchText = new TextExt(searchComposite, SWT.BORDER);
		// Pressing Enter in the search box runs the same simple search as the Szukaj button.
		searchText.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent event) {
				if (event.keyCode == SWT.CR) {
					handleSearchButtonWidgetSelected();
				}
			}
		});
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Images are read from the images folder under the working directory, so the program must
		// be started from the directory that holds that folder.
		final Image findImage = new Image(getDisplay(), System.getProperty("user.dir") + "/" + "images" + "/" + "find.png");
		searchButton = new Button(searchComposite, SWT.NONE);
		searchButton.setImage(findImage);		
		searchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleSearchButtonWidgetSelected();
			}
		});
		GridData gd_searchButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_searchButton.widthHint = 75;
		searchButton.setLayoutData(gd_searchButton);
		searchButton.setText("Szukaj");
		
		allElementsButton = new Button(this, SWT.NONE);
		allElementsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleAllElementsButtonWidgetSelected();
			}
		});
		allElementsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		allElementsButton.setText("Pokaż wszystkie");
		
		testDateButton = new Button(this, SWT.NONE);
		testDateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleTestDateButtonWidgetSelected();				
			}
		});
		testDateButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		testDateButton.setText("Wg daty badania");
		
		advSearchButton = new Button(this, SWT.NONE);
		advSearchButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleAdvSearchButtonWidgetSelected();
			}
		});
		advSearchButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		advSearchButton.setText("Szukaj zaawansowanie");
		
		final Image addImage = new Image(getDisplay(), System.getProperty("user.dir") + "/" + "images" + "/" + "add.png");
		Button addButton = new Button(this, SWT.NONE);
		// Add, add-similar and remove are enabled only when the logged-in user is an operator,
		// checked once when the panel is built.
		addButton.setEnabled(LoginContext.getInstance().isOperator());
		addButton.setImage(addImage);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleAddButtonWidgetSelected();
			}
		});
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		addButton.setText("Dodaj wyposażenie");
		
		Button addSimilarBtn = new Button(this, SWT.NONE);
		addSimilarBtn.setEnabled(LoginContext.getInstance().isOperator());
		addSimilarBtn.setImage(addImage);
		addSimilarBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleAddSimilarButtonWidgetSelected();
			}
		});
		addSimilarBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		addSimilarBtn.setText("Dodaj podobne");
		
		final Image deleteImage = new Image(getDisplay(), System.getProperty("user.dir") + "/" + "images" + "/" + "delete.png");
		Button removeButton = new Button(this, SWT.NONE);
		removeButton.setEnabled(LoginContext.getInstance().isOperator());
		removeButton.setImage(deleteImage);
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleRemoveButtonWidgetSelected();
			}
		});
		removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		removeButton.setText("Usuń wyposażenie");
		
		elementsTable = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		elementsTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleElementsTableWidgetSelected(event);
			}
		});
		elementsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		elementsTable.setHeaderVisible(true);
		elementsTable.setLinesVisible(true);
		
		final TableColumn numberColumn = new TableColumn(elementsTable, SWT.NONE);
		numberColumn.setWidth(120);
		numberColumn.setText("Nr ewidencyjny");
		
		final TableColumn nameColumn = new TableColumn(elementsTable, SWT.NONE);
		nameColumn.setWidth(180);
		nameColumn.setText("Nazwa");
		
		final TableColumn fabricNoColumn = new TableColumn(elementsTable, SWT.NONE);
		fabricNoColumn.setWidth(110);
		fabricNoColumn.setText("Nr fabryczny");
		
		final TableColumn nextTestColumn = new TableColumn(elementsTable, SWT.NONE);
		nextTestColumn.setWidth(120);
		nextTestColumn.setText("Następne badanie");
		
		final TableColumn localizationColumn = new TableColumn(elementsTable, SWT.NONE);
		localizationColumn.setWidth(100);
		localizationColumn.setText("Lokalizacja");
		
		final TableColumn lastNameColumn = new TableColumn(elementsTable, SWT.NONE);
		lastNameColumn.setWidth(100);
		lastNameColumn.setText("Nazwisko");
		
		// Table sorting.		
		final Listener sortListener = new Listener() {
			public void handleEvent(Event e) {
				TableItem[] items = elementsTable.getItems();
				Collator collator = Collator.getInstance(Locale.getDefault());
				TableColumn column = (TableColumn)e.widget;
				// A column not matched below keeps index 0 and sorts by the registry number.
				int index = 0;
				if (column == numberColumn) {
					index = 0;
				} else
				if (column == nameColumn) {
					index = 1;
				} else
				if (column == fabricNoColumn) {
					index = 2;
				} else
				if (column == nextTestColumn) {
					index = 3;
				} else
				if (column == localizationColumn) {
					index = 4;
				} else
				if (column == lastNameColumn) {
					index = 5;
				}
				for (int i = 1; i < items.length; i++) {
					String value1 = items[i].getText(index);
					for (int j = 0; j < i; j++) {
						String value2 = items[j].getText(index);
						// Strict less-than keeps rows with equal text in their current order.
						if (collator.compare(value1, value2) < 0) {
							String[] values = {
								items[i].getText(0),
								items[i].getText(1),
								items[i].getText(2),
								items[i].getText(3),
								items[i].getText(4),
								items[i].getText(5)
							};
							Element element = (Element)items[i].getData();
							items[i].dispose();
							TableItem item = new TableItem(elementsTable, SWT.NONE, j);
							item.setText(values);
							item.setData(element);
							// A recreated row has no background, so the colour rule must be
							// applied again.
							colorElementTableItem(element, item);
							items = elementsTable.getItems();
							break;
						}
					}
				}
				// Only marks the header; no sort direction is set, and a second click sorts
				// ascending again.
				elementsTable.setSortColumn(column);
			}
		};
		numberColumn.addListener(SWT.Selection, sortListener);
		nameColumn.addListener(SWT.Selection, sortListener);
		fabricNoColumn.addListener(SWT.Selection, sortListener);
		nextTestColumn.addListener(SWT.Selection, sortListener);
		localizationColumn.addListener(SWT.Selection, sortListener);
		lastNameColumn.addListener(SWT.Selection, sortListener);

		final Image reportsImage = new Image(getDisplay(), System.getProperty("user.dir") + "/" + "images" + "/" + "printer.png");
		Button reportsButton = new Button(this, SWT.NONE);
		reportsButton.setImage(reportsImage);
		reportsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleReportsButtonWidgetSelected();
			}
		});
		reportsButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		reportsButton.setText("Wydruk raportu");
		
		// Any column resize stores all six widths for the logged-in user as one comma string, for
		// example 120,180,110,120,100,100. The order here must match the parse below. A failed
		// save only shows a warning.
		ControlAdapter resizedControlAdapter = new ControlAdapter() {
			public void controlResized(ControlEvent event) {
				DBManager dbManager = new DBManager();
				try {
					dbManager.saveUserLeftcolumnvalues(LoginContext.getInstance().getId(),
							"" + numberColumn.getWidth() +
							"," + nameColumn.getWidth() +
							"," + fabricNoColumn.getWidth() +
							"," + nextTestColumn.getWidth() +
							"," + localizationColumn.getWidth() +
							"," + lastNameColumn.getWidth());
				} catch (Exception e) {
					ExceptionHandler.warning(getShell(), "Błąd podczas zapisu danych o kolumnach dla użytkownika.", e.getLocalizedMessage());
				}
			}
		};
		numberColumn.addControlListener(resizedControlAdapter);
		nameColumn.addControlListener(resizedControlAdapter);
		fabricNoColumn.addControlListener(resizedControlAdapter);
		nextTestColumn.addControlListener(resizedControlAdapter);
		localizationColumn.addControlListener(resizedControlAdapter);
		lastNameColumn.addControlListener(resizedControlAdapter);
		
		// Restores saved widths in the same order they are saved. A missing, short or non-numeric
		// value throws; the widths set before the failure stay, and the rest keep the defaults set
		// above.
		try {
			String[] vals = LoginContext.getInstance().getLeftcolumnvalues().split(",");
			numberColumn.setWidth(Integer.parseInt(vals[0]));
			nameColumn.setWidth(Integer.parseInt(vals[1]));
			fabricNoColumn.setWidth(Integer.parseInt(vals[2]));
			nextTestColumn.setWidth(Integer.parseInt(vals[3]));
			localizationColumn.setWidth(Integer.parseInt(vals[4]));
			lastNameColumn.setWidth(Integer.parseInt(vals[5]));
		} catch (Exception e) {
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Subscribes this panel to element messages, then loads the list by test date and opens the
	 * first row, or the new-element form when the list is empty. Call it after the constructor;
	 * until then the table is empty and no messages reach it.
	 */
	public void init() {
		final MessageListener savedListener = new MessageListener() {
			@Override
			public void onMessage(String messageType, Element element) {
				// A saved element replaces the texts of the row with the same id. An element with
				// no row yet is appended at the end and painted red, which overrides the colour
				// populateItem chose, so new entries stand out until the list is reloaded.
				if (MessageManager.ELEMENT_SAVED.equals(messageType)) {
					for (TableItem item : elementsTable.getItems()) {
						if (((Element)item.getData()).getId().equals(element.getId())) {
							populateItem(item, element);
							return;
						}
					}
					TableItem item = new TableItem(elementsTable, SWT.NONE);
					populateItem(item, element);
					item.setBackground(SWTResourceManager.getColor(SWT.COLOR_RED));
				}				
			}
		};
		MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_SAVED, savedListener);
		// The listener goes with this panel, so a disposed panel is no longer called.
		addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_SAVED, savedListener));

		final MessageListener changeListener = new MessageListener() {
			@Override
			public void onMessage(String messageType, Element element) {
				// After updating the matching row, ELEMENT_OPEN is sent even when no row matched,
				// so its listeners always receive the changed element.
				if (MessageManager.ELEMENT_CHANGED.equals(messageType)) {
					for (TableItem item : elementsTable.getItems()) {
						if (((Element)item.getData()).getId().equals(element.getId())) {
							populateItem(item, element);
							break;
						}
					}
					MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_OPEN, element);
					return;
				}								
			}
		};
		MessageManager.getInstance().addMessageListener(MessageManager.ELEMENT_CHANGED, changeListener);
		// The listener goes with this panel, so a disposed panel is no longer called.
		addDisposeListener(event -> MessageManager.getInstance().removeMessageListener(MessageManager.ELEMENT_CHANGED, changeListener));
		
		// Test-date order is the starting view, so searchDescription and the highlighted button
		// match it from the start.
		handleTestDateButtonWidgetSelected();		
		selectFirstElementOnList();
	}

	/**
	 * setSelection alone sends no selection event in SWT, so one is fired by hand with the first
	 * row as its item, and handleElementsTableWidgetSelected then publishes ELEMENT_OPEN for it.
	 * An empty list falls back to the new-element form instead.
	 */
	private void selectFirstElementOnList() {
		if (elementsTable.getItemCount() > 0) {
			elementsTable.setSelection(0);
			Event event = new Event();
			event.item = elementsTable.getItem(0);
			elementsTable.notifyListeners(SWT.Selection, event);
		} else {
			handleAddButtonWidgetSelected();
		}
	}

	protected void handleTestDateButtonWidgetSelected() {
		setCursor(waitingCursor);
		DBManager dbManager = new DBManager();		
		List<Element> elementsList = dbManager.getElementsByTestDate();
		populateElementsTable(elementsList);
		highlightButton(testDateButton);
		searchDescription = "wg daty badania";
		setCursor(arrowCursor);
	}

	protected void handleAllElementsButtonWidgetSelected() {
		setCursor(waitingCursor);
		DBManager dbManager = new DBManager();		
		List<Element> elementsList = dbManager.getElements();
		populateElementsTable(elementsList);
		highlightButton(allElementsButton);
		searchDescription = "wszystkie";
		setCursor(arrowCursor);
	}

	/**
	 * Next-test dates are shown as year, two-digit month and two-digit day, joined by dashes.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private void populateElementsTable(List<Element> elementsList) {
		// Clears every row first, so each load shows only the result of that query.
		elementsTable.removeAll();
		for (Element element : elementsList) {
			TableItem item = new TableItem(elementsTable, SWT.NONE);
			populateItem(item, element);
		}
	}

	/**
	 * Fills the six columns in the order of the table headers, using empty text for a missing next
	 * test, location or loaner, then stores the Element and applies the colour rule. The day count
	 * is the time to the next test converted to whole days, truncated toward zero: 36 hours ahead
	 * shows 1 dni, and 12 hours overdue shows 0 dni rather than -1.
	 */
	private void populateItem(TableItem item, Element element) {
		Long difference = null;
		if ( element.getNexttest() != null ) {
			Long differenceMilis = element.getNexttest().getTime() - new Date().getTime();
			difference = TimeUnit.DAYS.convert(differenceMilis, TimeUnit.MILLISECONDS);		
		}
		item.setText(new String[] {
			element.getNrewidencyjny(),
			element.getNazwa(),
			element.getNrfabryczny(),
			element.getNexttest() == null ? "" : dateFormat.format(element.getNexttest()) + " (" + difference.toString() + " dni)",
			element.getLocation() == null ? "" : element.getLocation().getName(),
			element.getLoaner() == null ? "" : element.getLoaner().getName()
		});		
		item.setData(element);
		colorElementTableItem(element, item);			
	}

	/**
	 * Red for statuses DO_KONTROLI, ZLOMOWANY or NIE_SPELNIA_WYMAGAN whatever the date. Otherwise
	 * the row is red when the next test is now or past, yellow when it falls within the user's
	 * yellow-field days from now, and uncoloured when it is later or absent. Example with 7 yellow
	 * days: a test in 5 days is yellow, and one in 10 days is uncoloured.
	 */
	private void colorElementTableItem(Element element, TableItem item) {
		if ( Status.DO_KONTROLI.longValue() == element.getStatus()
			|| Status.ZLOMOWANY.longValue() == element.getStatus()
			|| Status.NIE_SPELNIA_WYMAGAN.longValue() == element.getStatus() ) {
			item.setBackground(SWTResourceManager.getColor(SWT.COLOR_RED));
		} else {
			Color itemColor = null;
			if ( element.getNexttest() != null ) {
				if ( element.getNexttest().compareTo(new Date()) <= 0 ) {
					itemColor = SWTResourceManager.getColor(SWT.COLOR_RED);
				} else {
					Calendar oneWeekAfterToday = Calendar.getInstance();
					oneWeekAfterToday.add(Calendar.DAY_OF_YEAR, LoginContext.getInstance().getYellowFieldDays());
					if ( element.getNexttest().compareTo(oneWeekAfterToday.getTime()) <= 0 ) {
						itemColor = SWTResourceManager.getColor(SWT.COLOR_YELLOW);
					}
				}
			}
			// Null resets the background, which matters when an existing row is repopulated after
			// its test date moved.
			item.setBackground(itemColor);
		}
	}

	/**
	 * Clears all four load buttons before marking one, so only the active load is green; null
	 * leaves them all cleared.
	 */
	private void highlightButton(Button button) {
		searchButton.setBackground(null);
		advSearchButton.setBackground(null);
		allElementsButton.setBackground(null);
		testDateButton.setBackground(null);
		if (button != null) {
			button.setBackground(SWTResourceManager.getColor(SWT.COLOR_GREEN));
		}
	}
	
	/**
	 * Every row carries its Element as data, so a selection publishes it directly.
	 */
	protected void handleElementsTableWidgetSelected(SelectionEvent event) {
		MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_OPEN, (Element)event.item.getData());
	}

	/**
	 * Deselects first so no row stays highlighted while a new element is entered; null tells
	 * listeners there is no template.
	 */
	protected void handleAddButtonWidgetSelected() {
		elementsTable.deselectAll();
		MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_NEW, null);
	}
	
	/**
	 * Uses the first selected row as a template and passes it with ELEMENT_NEW; with nothing
	 * selected it only shows a hint.
	 */
	protected void handleAddSimilarButtonWidgetSelected() {
		if (elementsTable.getSelectionCount() > 0) {
			Element element2copy = (Element)elementsTable.getSelection()[0].getData();
			elementsTable.deselectAll();
			MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_NEW, element2copy);
		} else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby dodać podobny element, najpierw zaznacz wzorcowy na liście.");
			dialog.open();
		}
	}

	/**
	 * Asks for confirmation and deletes through DBManager. Only after that succeeds does it remove
	 * the row and select the first remaining one, or open the new-element form if none remain.
	 */
	protected void handleRemoveButtonWidgetSelected() {
		if (elementsTable.getSelectionCount() > 0) {
			Element element = (Element)elementsTable.getSelection()[0].getData();
			MessageBox askDialog = new MessageBox(getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usunąć element " + element.getNazwa() + " o numerze " + element.getNrewidencyjny() + "?");
			int response = askDialog.open();
			if ( response == SWT.YES ) {
				DBManager dbManager = new DBManager();
				try {
					dbManager.removeElement(element);
				} catch (Exception e) {			
					ExceptionHandler.warning(getShell(), "Błąd podczas usuwania z bazy danych.", e.getLocalizedMessage());
					// The element stays on the list, as it stays in the database.
					return;
				}
				// Removes only the selected row; the rest of the list is not reloaded from the
				// database.
				elementsTable.remove(elementsTable.getSelectionIndex());
				selectFirstElementOnList();				
				MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
				dialog.setText("Uwaga");
				dialog.setMessage("Element " + element.getNazwa() + " o numerze " + element.getNrewidencyjny() + " usunięty.");
				dialog.open();
			}
		} else {
			MessageBox dialog = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby usunąć element, najpierw zaznacz go na liście.");
			dialog.open();
		}
	}

	/**
	 * Same flow as the other loaders: query, refill, highlight, and record the search text for the
	 * report header.
	 */
	protected void handleSearchButtonWidgetSelected() {
		setCursor(waitingCursor);
		DBManager dbManager = new DBManager();		
		List<Element> elementsList = dbManager.getElementsWithSimpleSearch(searchText.getText());
		populateElementsTable(elementsList);
		highlightButton(searchButton);
		searchDescription = "szukaj: " + searchText.getText();
		setCursor(arrowCursor);
	}
	
	/**
	 * Compiles reports/report5.jrxml under the working directory on every call and fills it with
	 * the Elements in the table's current row order, so a sort done before printing carries into
	 * the report. Any failure in compiling, filling or showing is reported as a warning, and the
	 * cursor is restored either way.
	 */
	protected void handleReportsButtonWidgetSelected() {
		setCursor(waitingCursor);
		final String reportPath = System.getProperty("user.dir") + "/" + "reports" + "/" + "report5.jrxml";

		try {
		    JasperReport jr = JasperCompileManager.compileReport(reportPath);
		    Map<String, Object> parameters = getDataForPrint();
		    List<Element> elementsList = new LinkedList<Element>();
		    for (TableItem item : elementsTable.getItems()) {
		    	elementsList.add( (Element) item.getData() );
		    }
		    JRDataSource reportSource = new JRBeanCollectionDataSource(elementsList);
		    JasperPrint jp = JasperFillManager.fillReport(jr, parameters, reportSource);
		    // false keeps closing the viewer from exiting the whole application.
		    JasperViewer jv = new JasperViewer(jp, false);
		    jv.setTitle("Wydruk rejestru wyposażenia");
		    jv.setVisible(true);
		    setCursor(arrowCursor);
		} catch (Exception e) {
			ExceptionHandler.warning(getShell(), "Błąd podczas generowania wydruku.", e.getLocalizedMessage());
			setCursor(arrowCursor);
		}
	}

	/**
	 * Starts from the company's print parameters and adds the logged-in user's description and the
	 * current list label under two fixed keys.
	 */
	public Map<String, Object> getDataForPrint() {
		Map<String, Object> parameters = CompanyContext.getInstance().getDataForPrint();
		parameters.put("NWFLD60", LoginContext.getInstance().getDescription());
		parameters.put("NWFLD61", searchDescription);
		return parameters;
	}

	protected void handleAdvSearchButtonWidgetSelected() {
		searchWindow = SearchWindow.getInstance();
		Map<String, String> result = searchWindow.open();
		// A null result leaves the table, highlight and label unchanged. Otherwise the FROM and
		// QUERY parts are joined into one native query, and the returned DESC labels the list.
		if (result != null) {
			setCursor(waitingCursor);
			DBManager dbManager = new DBManager();
			List<Element> elementsList = dbManager.getElementsByNativeQuery(result.get("FROM") + result.get("QUERY"));
			populateElementsTable(elementsList);
			highlightButton(advSearchButton);
			searchDescription = "szukaj zaawansowanie: " + result.get("DESC");
			setCursor(arrowCursor);
		}
	}
	
}
