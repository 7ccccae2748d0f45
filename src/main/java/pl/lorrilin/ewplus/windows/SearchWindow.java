/*
 * A singleton SWT dialog collects optional search criteria, each switched on by a checkbox, and
 * turns the checked ones into SQL text for a caller. getInstance builds the widgets once, and
 * open() shows the shell and runs a nested event loop until the shell is hidden, then returns the
 * shared result field. The search button fills result with three strings before hiding the shell:
 * DESC (a readable summary), FROM (the base select plus an optional join) and QUERY (the where
 * clause). The cancel button and the window close leave result null. Checkbox handlers only enable
 * or disable the matching label and input; the search handler reads the checkboxes in a fixed
 * order.
 */
package pl.lorrilin.ewplus.windows;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Producer;
import pl.lorrilin.ewplus.entity.dictionary.Supplier;
import pl.lorrilin.ewplus.widgets.DateTimeExt;
import pl.lorrilin.ewplus.widgets.DictionaryCombo;

public class SearchWindow{
	/**
	 * Shared between open() and the button handlers. Null means the dialog was cancelled, and a
	 * map means the search button was pressed.
	 */
	private Map<String, String> result = null;
			
	/**
	 * Created once, and no code in this class disposes it. Closing is vetoed and turned into
	 * hiding, so the same shell, its loaded combos and its checkbox states are reused by every
	 * open() call.
	 */
	protected Shell shlSearch;
	
	private Label dataWlaczeniaLabel;
	private Button dataWlaczeniaCheck;
	private DateTimeExt dataWlaczeniaOdDateTime;	
	private Button ostatnieBadanieCheck;
	private Label ostatnieBadanieLabel;
	private DateTimeExt ostatnieBadanieDoDateTime;
	private Button nastepneBadanieCheck;
	private Label nastepneBadanieLabel;
	private DateTimeExt nastepneBadanieDoDateTime;
	private Button lokalizacjaCheck;
	private Label lokalizacjaLabel;
	private DictionaryCombo lokalizacjaCombo;
	private Button wypozyczonyCheck;
	private Label wypozyczonyLabel;
	private Button niewypozyczonyCheck;
	private Label niewypozyczonyLabel;
	private Button zlomowanyCheck;
	private Label zlomowanyLabel;
	
	private Label dataWlaczeniaDoLabel;
	private DateTimeExt dataWlaczeniaDoDateTime;
	private DateTimeExt ostatnieBadanieOdDateTime;
	private DateTimeExt nastepneBadanieOdDateTime;
	private Label ostatnieBadanieDoLabel;
	private Label nastepneBadanieDoLabel;

	
	/**
	 * Created lazily by getInstance without any locking, so it must only be reached from the SWT
	 * UI thread, which SWT already requires for creating widgets.
	 */
	private static SearchWindow searchWindow = null;
	private Label nrEwidencyjnyLabel;
	private Label nazwaLabel;
	private Label symbolLabel;
	private Label zakresLabel;
	private Label producentLabel;
	private Label dostawcaLabel;
	private Text nrEwidencyjnyText;
	private Text nazwaText;
	private Text symbolText;
	private Text zakresText;
	private DictionaryCombo producentCombo;
	private DictionaryCombo dostawcaCombo;
	private Button nrEwidencyjnyCheck;
	private Button nazwaCheck;
	private Button symbolCheck;
	private Button zakresCheck;
	private Button producentCheck;
	private Button dostawcaCheck;
	private Button nazwiskoCheck;
	private Label nazwiskoLabel;
	private Text nazwiskoText;
	private Label infoLabel;
	private Label picLabel;
	
	
	/**
	 * Private, so getInstance is the only way to get a window. It builds the widget tree and opens
	 * and lays out the shell once, so later open() calls only change visibility.
	 */
	private SearchWindow() {
		createContents();
		shlSearch.setVisible(false);
		shlSearch.open();
		shlSearch.layout();
	}

	/**
	 * Returns the cached window and creates it on the first call. Only that first call pays for
	 * building the widgets and for the three DictionaryCombo loadAll calls.
	 */
	public static SearchWindow getInstance(){
		if(searchWindow == null){
			searchWindow = new SearchWindow();
		}
		return searchWindow;
	}
	
	/**
	 * Open the window.
	 * @wbp.parser.entryPoint
	 */
	public Map<String, String> open() {
		// Cleared before showing, so a close or cancel returns null to the caller rather than the
		// map from an earlier search.
		result = null;
		shlSearch.setVisible(true);
		shlSearch.setFocus();
		// Nested event loop: it blocks the caller while still dispatching UI events, and it ends
		// when any handler hides the shell (search, Anuluj or the close veto). readAndDispatch
		// returns false when no event is waiting, and sleep then waits for the next event instead
		// of spinning.
		while (shlSearch.isVisible()) {
			if(shlSearch.getDisplay().readAndDispatch()){
				/* read Event */
			}else{
				shlSearch.getDisplay().sleep();
			}
		}
		// Either null or the map that handleSearchButtonWidgetSelected wrote just before it hid
		// the shell.
		return result;
	}

	/**
	 * Create contents of the window.
	 * @wbp.parser.entryPoint
	 */
	protected void createContents() {
		
		// A Shell made without a parent is a top-level window on the default display.
		shlSearch = new Shell();
		// A title-bar close becomes a hide. doit = false stops SWT from disposing the shell, which
		// keeps the singleton usable, and hiding ends the loop in open() with a null result.
		shlSearch.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				result = null;
				shlSearch.setVisible(false);
				event.doit = false;
			}
		});
		
		shlSearch.setSize(636, 595);
		shlSearch.setText("Wyszukiwanie zaawansowane");
		// Six columns. Most rows are checkbox (1) + label (1) + input spanning 4. Date rows are
		// checkbox + label + 'od' date spanning 2 + 'do' label + 'do' date, so 1+1+2+1+1 = 6.
		// Every row must add up to 6, or the widgets that follow move into the wrong cells.
		shlSearch.setLayout(new GridLayout(6, false));
		
		// Each criterion follows one pattern: a checkbox whose listener enables its label and
		// input, with both created disabled so an unchecked criterion looks inactive. The search
		// handler looks only at the checkbox, never at whether the input is enabled.
		nrEwidencyjnyCheck = new Button(shlSearch, SWT.CHECK);
		nrEwidencyjnyCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleNrEwidencyjnyCheckWidgetSelected();
			}
		});
		
		nrEwidencyjnyLabel = new Label(shlSearch, SWT.NONE);
		nrEwidencyjnyLabel.setEnabled(false);
		nrEwidencyjnyLabel.setText("Nr ewidencyjny");
		
		nrEwidencyjnyText = new Text(shlSearch, SWT.BORDER);
		nrEwidencyjnyText.setEnabled(false);
		nrEwidencyjnyText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		nazwaCheck = new Button(shlSearch, SWT.CHECK);
		nazwaCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleNazwaCheckWidgetSelected();
			}
		});
		
		nazwaLabel = new Label(shlSearch, SWT.NONE);
		nazwaLabel.setEnabled(false);
		nazwaLabel.setText("Nazwa");
		
		nazwaText = new Text(shlSearch, SWT.BORDER);
		nazwaText.setEnabled(false);
		nazwaText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		symbolCheck = new Button(shlSearch, SWT.CHECK);
		symbolCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleSymbolCheckWidgetSelected();
			}
		});
		
		symbolLabel = new Label(shlSearch, SWT.NONE);
		symbolLabel.setEnabled(false);
		symbolLabel.setText("Symbol");
		
		symbolText = new Text(shlSearch, SWT.BORDER);
		symbolText.setEnabled(false);
		symbolText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		zakresCheck = new Button(shlSearch, SWT.CHECK);
		zakresCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleZakresCheckWidgetSelected();
			}
		});
		
		zakresLabel = new Label(shlSearch, SWT.NONE);
		zakresLabel.setEnabled(false);
		zakresLabel.setText("Zakres pomiarowy");
		
		zakresText = new Text(shlSearch, SWT.BORDER);
		zakresText.setEnabled(false);
		zakresText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		producentCheck = new Button(shlSearch, SWT.CHECK);
		producentCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleProducentCheckWidgetSelected();
			}
		});
		
		producentLabel = new Label(shlSearch, SWT.NONE);
		producentLabel.setEnabled(false);
		producentLabel.setText("Producent");
		
		// READ_ONLY limits the combo to its listed entries. loadAll fills it from the Producer
		// dictionary, and this class calls it only during construction, so the window itself never
		// refreshes the list.
		producentCombo = new DictionaryCombo(shlSearch, SWT.READ_ONLY);
		producentCombo.setEnabled(false);
		producentCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		producentCombo.loadAll(Producer.class);
		
		dostawcaCheck = new Button(shlSearch, SWT.CHECK);
		dostawcaCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleDostawcaCheckWidgetSelected();
			}
		});
		
		dostawcaLabel = new Label(shlSearch, SWT.NONE);
		dostawcaLabel.setEnabled(false);
		dostawcaLabel.setText("Dostawca");
		
		dostawcaCombo = new DictionaryCombo(shlSearch, SWT.READ_ONLY);
		dostawcaCombo.setEnabled(false);
		dostawcaCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		dostawcaCombo.loadAll(Supplier.class);
		
		dataWlaczeniaCheck = new Button(shlSearch, SWT.CHECK);
		dataWlaczeniaCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleDataWlaczeniaCheckWidgetSelected();
			}
		});
		
		dataWlaczeniaLabel = new Label(shlSearch, SWT.NONE);
		dataWlaczeniaLabel.setEnabled(false);
		dataWlaczeniaLabel.setText("Data w\u0142\u0105czenia od");
		
		// The 'od' date spans two columns, so the 'do' label and the 'do' date after it fill the
		// last two cells of the row.
		dataWlaczeniaOdDateTime = new DateTimeExt(shlSearch, SWT.BORDER | SWT.DROP_DOWN);
		dataWlaczeniaOdDateTime.setEnabled(false);
		dataWlaczeniaOdDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		dataWlaczeniaDoLabel = new Label(shlSearch, SWT.NONE);
		dataWlaczeniaDoLabel.setEnabled(false);
		dataWlaczeniaDoLabel.setText("do");
		
		dataWlaczeniaDoDateTime = new DateTimeExt(shlSearch, SWT.BORDER | SWT.DROP_DOWN);
		dataWlaczeniaDoDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		dataWlaczeniaDoDateTime.setEnabled(false);
		
		ostatnieBadanieCheck = new Button(shlSearch, SWT.CHECK);
		ostatnieBadanieCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleOstatnieBadanieCheckWidgetSelected();
				
			}
		});
		
		ostatnieBadanieLabel = new Label(shlSearch, SWT.NONE);
		ostatnieBadanieLabel.setEnabled(false);
		ostatnieBadanieLabel.setText("Ostatnie badanie od");
		
		ostatnieBadanieOdDateTime = new DateTimeExt(shlSearch, SWT.BORDER | SWT.DROP_DOWN);
		ostatnieBadanieOdDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		ostatnieBadanieOdDateTime.setEnabled(false);
		
		ostatnieBadanieDoLabel = new Label(shlSearch, SWT.NONE);
		ostatnieBadanieDoLabel.setText("do");
		ostatnieBadanieDoLabel.setEnabled(false);
		
		ostatnieBadanieDoDateTime = new DateTimeExt(shlSearch, SWT.BORDER | SWT.DROP_DOWN);
		ostatnieBadanieDoDateTime.setEnabled(false);
		ostatnieBadanieDoDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		nastepneBadanieCheck = new Button(shlSearch, SWT.CHECK);
		nastepneBadanieCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleNastepneBadanieCheckWidgetSelected();
			}
		});
		
		nastepneBadanieLabel = new Label(shlSearch, SWT.NONE);
		nastepneBadanieLabel.setEnabled(false);
		nastepneBadanieLabel.setText("Nast\u0119pne badanie od");
		
		nastepneBadanieOdDateTime = new DateTimeExt(shlSearch, SWT.BORDER | SWT.DROP_DOWN);
		nastepneBadanieOdDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		nastepneBadanieOdDateTime.setEnabled(false);
		
		nastepneBadanieDoLabel = new Label(shlSearch, SWT.NONE);
		nastepneBadanieDoLabel.setText("do");
		nastepneBadanieDoLabel.setEnabled(false);
		
		nastepneBadanieDoDateTime = new DateTimeExt(shlSearch, SWT.BORDER | SWT.DROP_DOWN);
		nastepneBadanieDoDateTime.setEnabled(false);
		nastepneBadanieDoDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		
		lokalizacjaCheck = new Button(shlSearch, SWT.CHECK);
		lokalizacjaCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleLokalizacjaCheckWidgetSelected();
			}
		});
		
		lokalizacjaLabel = new Label(shlSearch, SWT.NONE);
		lokalizacjaLabel.setEnabled(false);
		lokalizacjaLabel.setText("Lokalizacja");
		
		lokalizacjaCombo = new DictionaryCombo(shlSearch, SWT.READ_ONLY);
		lokalizacjaCombo.setEnabled(false);
		lokalizacjaCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		lokalizacjaCombo.loadAll(Location.class);
		
		nazwiskoCheck = new Button(shlSearch, SWT.CHECK);
		nazwiskoCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleNazwiskoCheckWidgetSelected();
			}
		});
	
		nazwiskoLabel = new Label(shlSearch, SWT.NONE);
		nazwiskoLabel.setEnabled(false);
		nazwiskoLabel.setText("Nazwisko");
		
		nazwiskoText = new Text(shlSearch, SWT.BORDER);
		nazwiskoText.setEnabled(false);
		nazwiskoText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		// The last criteria row holds three checkbox/label pairs (3 × 2 = 6 columns) with no
		// input. Each pair adds a fixed condition to the query.
		wypozyczonyCheck = new Button(shlSearch, SWT.CHECK);
		wypozyczonyCheck.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		wypozyczonyCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleWypozyczonyCheckWidgetSelected();
			}
		});
		
		wypozyczonyLabel = new Label(shlSearch, SWT.NONE);
		wypozyczonyLabel.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		wypozyczonyLabel.setEnabled(false);
		wypozyczonyLabel.setText("Wypo\u017cyczony");
		
		niewypozyczonyCheck = new Button(shlSearch, SWT.CHECK);
		niewypozyczonyCheck.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		niewypozyczonyCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleNiewypozyczonyCheckWidgetSelected();
			}
		});
		
		niewypozyczonyLabel = new Label(shlSearch, SWT.NONE);
		niewypozyczonyLabel.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		niewypozyczonyLabel.setEnabled(false);
		niewypozyczonyLabel.setText("Niewypo\u017cyczony");
		
		zlomowanyCheck = new Button(shlSearch, SWT.CHECK);
		zlomowanyCheck.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		zlomowanyCheck.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleZlomowanyCheckWidgetSelected();
			}
		});
		
		zlomowanyLabel = new Label(shlSearch, SWT.NONE);
		zlomowanyLabel.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		zlomowanyLabel.setEnabled(false);
		zlomowanyLabel.setText("Z\u0142omowany");
		
		// Empty placeholder for column 1, so the spacer below can span the other 5 columns.
		new Label(shlSearch, SWT.NONE);
		
		Label spacerLabel = new Label(shlSearch, SWT.NONE);
		// grabExcessVertical makes this row take any extra height. The hint text and the buttons
		// therefore stay at the bottom when the shell is taller than its content.
		spacerLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 5, 1));
		
		// Loaded from an images folder under the process working directory, not from the
		// classpath, so the program must be started from a directory that contains it. SWT's Image
		// constructor throws SWTException if the file cannot be read, which aborts window
		// creation.
		Image infoImage = new Image(shlSearch.getDisplay(), 
				System.getProperty("user.dir") + "/images" + "/" + "information.png");
		
		picLabel = new Label(shlSearch, SWT.NONE);
		picLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		picLabel.setImage(infoImage);
		
		infoLabel = new Label(shlSearch, SWT.NONE);
		// Spans 5 columns beside the one-column icon. heightHint 35 leaves room for the two lines
		// made by the \r\n in the text.
		GridData gd_infoLabel = new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 5, 1);
		gd_infoLabel.heightHint = 35;
		infoLabel.setLayoutData(gd_infoLabel);
		// The hint matches the search handler: typed text goes straight into a SQL LIKE pattern,
		// so % works as a wildcard, and text without % must match the whole column value.
		infoLabel.setText("W polach tekstowych znak % zast\u0119puje dowolny inny ci\u0105g znak\u00F3w, np.: \r\nMia% wybierze zar\u00F3wno Miasto jak i Miara ");
	
		new Label(shlSearch, SWT.NONE);
		
		
		// Another empty label fills column 1 so the button composite can span the other 5. Zero
		// margins line its buttons up with the grid above.
		Composite composite = new Composite(shlSearch, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		
		Button searchButton = new Button(composite, SWT.NONE);
		searchButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleSearchButtonWidgetSelected();
			}
		});
		// grabExcessHorizontal with RIGHT alignment on the first of the two cells pushes both
		// buttons to the right edge. widthHint 75 gives them equal widths.
		GridData gd_searchButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_searchButton.widthHint = 75;
		searchButton.setLayoutData(gd_searchButton);
		searchButton.setSize(75, 25);
		searchButton.setText("Wyszukaj");
		
		Button closeButton = new Button(composite, SWT.NONE);
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setSize(75, 25);
		// Same outcome as closing the window: result is null, the shell is hidden and the loop in
		// open() ends.
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				result = null;
				shlSearch.setVisible(false);
			}
		});
		closeButton.setText("Anuluj");
		
	}

	/*************** handlers ***********************************************************/
	protected void handleNrEwidencyjnyCheckWidgetSelected() {
		// Label and field follow the checkbox's current state, so repeated clicks toggle them. The
		// typed text is kept while disabled and shows again when the box is re-checked.
		nrEwidencyjnyLabel.setEnabled(nrEwidencyjnyCheck.getSelection());
		nrEwidencyjnyText.setEnabled(nrEwidencyjnyCheck.getSelection());
	}

	protected void handleNazwaCheckWidgetSelected() {
		nazwaLabel.setEnabled(nazwaCheck.getSelection());
		nazwaText.setEnabled(nazwaCheck.getSelection());
	}
	
	protected void handleSymbolCheckWidgetSelected() {
		symbolLabel.setEnabled(symbolCheck.getSelection());
		symbolText.setEnabled(symbolCheck.getSelection());
	}
	
	protected void handleZakresCheckWidgetSelected() {
		zakresLabel.setEnabled(zakresCheck.getSelection());
		zakresText.setEnabled(zakresCheck.getSelection());
	}

	protected void handleProducentCheckWidgetSelected() {
		producentLabel.setEnabled(producentCheck.getSelection());
		producentCombo.setEnabled(producentCheck.getSelection());
	}
	
	protected void handleDostawcaCheckWidgetSelected() {
		dostawcaLabel.setEnabled(dostawcaCheck.getSelection());
		dostawcaCombo.setEnabled(dostawcaCheck.getSelection());
	}
	
	/**
	 * The three status criteria have no input, so only the label's enabled state follows the
	 * checkbox.
	 */
	protected void handleZlomowanyCheckWidgetSelected() {
		zlomowanyLabel.setEnabled(zlomowanyCheck.getSelection());
	}
	
	protected void handleNiewypozyczonyCheckWidgetSelected() {
		niewypozyczonyLabel.setEnabled(niewypozyczonyCheck.getSelection());
	}
	
	protected void handleWypozyczonyCheckWidgetSelected() {
		wypozyczonyLabel.setEnabled(wypozyczonyCheck.getSelection());
	}

	protected void handleNazwiskoCheckWidgetSelected() {
		nazwiskoLabel.setEnabled(nazwiskoCheck.getSelection());
		nazwiskoText.setEnabled(nazwiskoCheck.getSelection());
	}

	protected void handleLokalizacjaCheckWidgetSelected() {
		lokalizacjaLabel.setEnabled(lokalizacjaCheck.getSelection());
		lokalizacjaCombo.setEnabled(lokalizacjaCheck.getSelection());
	}
	
	/**
	 * A date range enables four widgets together: the label, both dates and the 'do' label between
	 * them.
	 */
	protected void handleNastepneBadanieCheckWidgetSelected() {
		nastepneBadanieLabel.setEnabled(nastepneBadanieCheck.getSelection());
		nastepneBadanieOdDateTime.setEnabled(nastepneBadanieCheck.getSelection());
		nastepneBadanieDoLabel.setEnabled(nastepneBadanieCheck.getSelection());
		nastepneBadanieDoDateTime.setEnabled(nastepneBadanieCheck.getSelection());
	}
	
	protected void handleOstatnieBadanieCheckWidgetSelected() {
		ostatnieBadanieLabel.setEnabled(ostatnieBadanieCheck.getSelection());
		ostatnieBadanieOdDateTime.setEnabled(ostatnieBadanieCheck.getSelection());
		ostatnieBadanieDoLabel.setEnabled(ostatnieBadanieCheck.getSelection());
		ostatnieBadanieDoDateTime.setEnabled(ostatnieBadanieCheck.getSelection());
	}
	
	protected void handleDataWlaczeniaCheckWidgetSelected() {
		dataWlaczeniaLabel.setEnabled(dataWlaczeniaCheck.getSelection());
		dataWlaczeniaOdDateTime.setEnabled(dataWlaczeniaCheck.getSelection());
		dataWlaczeniaDoLabel.setEnabled(dataWlaczeniaCheck.getSelection());
		dataWlaczeniaDoDateTime.setEnabled(dataWlaczeniaCheck.getSelection());
	}

	/** Doubles single quotes so the value can be embedded in a SQL string literal. */
	private static String escapeSql(String value) {
		// Example: input " o'neil% " is trimmed and uppercased by the caller to O'NEIL%, and this
		// turns it into O''NEIL%, so the quote stays inside the quoted literal.
		return value.replace("'", "''");
	}
	
	/**
	 * Builds the result map from every checked criterion in the order the ifs appear below, so the
	 * conditions follow the form layout, not the order in which the boxes were ticked. It then
	 * hides the shell so that open() returns.
	 */
	protected void handleSearchButtonWidgetSelected() {
		// A fresh map on each click replaces the null that open() set. With no checkbox selected,
		// DESC and QUERY stay empty strings and FROM is an unfiltered select, so the caller still
		// gets a map, not null.
		result = new HashMap<String, String>();
		result.put("DESC", "");
		// Ends in a space so the join appended for nazwisko stays separated from the table alias.
		result.put("FROM", "select * from Element t ");
		// Built up as a single where clause: the first checked criterion starts it with 'where',
		// and each later one appends ' and ...'.
		result.put("QUERY", "");
		
		if(nrEwidencyjnyCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			// An empty DESC means that no criterion has been added yet, because every branch
			// writes non-empty text to DESC. This test therefore chooses between starting the
			// clause and appending to it. Example: nazwa 'mia%' followed by producent id 3 gives
			// QUERY "where upper(t.nazwa) like 'MIA%' and t.producent = 3" and DESC "Nazwa MIA% I
			// Producent" plus the combo text.
			if(desc.isEmpty()){
				result.put("DESC", "Numer ewidencyjny " + 
						nrEwidencyjnyText.getText().trim().toUpperCase());
				// The text is trimmed and uppercased and compared with upper() of the column, so
				// the match ignores case. DESC shows the same text without quote doubling.
				result.put("QUERY", "where upper(t.nrewidencyjny) like '" + 
						escapeSql(nrEwidencyjnyText.getText().trim().toUpperCase()) + "'");
			}else{
				result.put("DESC", desc + " I Numer ewidencyjny " + 
						nrEwidencyjnyText.getText().trim().toUpperCase());
				result.put("QUERY", query + " and upper(t.nrewidencyjny) like '" + 
						escapeSql(nrEwidencyjnyText.getText().trim().toUpperCase()) + "'");
			}
		}
		
		if(nazwaCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Nazwa " + 
						nazwaText.getText().trim().toUpperCase());
				result.put("QUERY", "where upper(t.nazwa) like '" + 
						escapeSql(nazwaText.getText().trim().toUpperCase()) + "'");
			}else{
				result.put("DESC", desc + " I Nazwa " + 
						nazwaText.getText().trim().toUpperCase());
				result.put("QUERY", query + " and upper(t.nazwa) like '" + 
						escapeSql(nazwaText.getText().trim().toUpperCase()) + "'");
			}
		}
		
		if(symbolCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Symbol " + 
						symbolText.getText().trim().toUpperCase());
				result.put("QUERY", "where upper(t.symbol) like '" + 
						escapeSql(symbolText.getText().trim().toUpperCase()) + "'");
			}else{
				result.put("DESC", desc + " I Symbol " + 
						symbolText.getText().trim().toUpperCase());
				result.put("QUERY", query + " and upper(t.symbol) like '" + 
						escapeSql(symbolText.getText().trim().toUpperCase()) + "'");
			}
		}
		
		if(zakresCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Zakres pomiarowy " + 
						zakresText.getText().trim().toUpperCase());
				result.put("QUERY", "where upper(t.zakrespomiarowy) like '" + 
						escapeSql(zakresText.getText().trim().toUpperCase()) + "'");
			}else{
				result.put("DESC", desc + " I Zakres pomiarowy " + 
						zakresText.getText().trim().toUpperCase());
				result.put("QUERY", query + " and upper(t.zakrespomiarowy) like '" + 
						escapeSql(zakresText.getText().trim().toUpperCase()) + "'");
			}
		}
		
		if(producentCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				// The combo's visible text goes into DESC, while the query compares the column
				// with the selected entry's id, concatenated without quotes.
				result.put("DESC", "Producent " + producentCombo.getText());
				result.put("QUERY", "where t.producent = " + producentCombo.getSelectedId());
			}else{
				result.put("DESC", desc + " I Producent " + producentCombo.getText());
				result.put("QUERY", query + " and t.producent = " + producentCombo.getSelectedId());
			}
		}
		
		if(dostawcaCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Dostawca " + dostawcaCombo.getText());
				result.put("QUERY", "where t.dostawca = " + dostawcaCombo.getSelectedId());
			}else{
				result.put("DESC", desc + " I Dostawca " + dostawcaCombo.getText());
				result.put("QUERY", query + " and t.dostawca = " + dostawcaCombo.getSelectedId());
			}
		}

		
		if(dataWlaczeniaCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Data w\u0142\u0105czenia od " + 
						dataWlaczeniaOdDateTime.getText() + " do " + 
						dataWlaczeniaDoDateTime.getText());
				// DateTimeExt.getText() is placed between quotes as it is returned, so the
				// database must accept that text format as a date. BETWEEN includes both ends of
				// the range.
				result.put("QUERY", "where t.datawlaczenia between '" + 
						dataWlaczeniaOdDateTime.getText() + "' and '" + 
						dataWlaczeniaDoDateTime.getText() + "'");
			}else{
				result.put("DESC", desc + " I Data w\u0142\u0105czenia od " +  
						dataWlaczeniaOdDateTime.getText() + " do " + 
						dataWlaczeniaDoDateTime.getText());
				result.put("QUERY", query + " and t.datawlaczenia between '" + 
						dataWlaczeniaOdDateTime.getText() + "' and '" + 
						dataWlaczeniaDoDateTime.getText() + "'");
			}
		}
		
		if(ostatnieBadanieCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Ostatnie badanie od " + 
						ostatnieBadanieOdDateTime.getText() + " do " + 
						ostatnieBadanieDoDateTime.getText());
				// Same inclusive range form as datawlaczenia above, applied to t.lasttest.
				result.put("QUERY", "where t.lasttest between '" + 
						ostatnieBadanieOdDateTime.getText() + "' and '" + 
						ostatnieBadanieDoDateTime.getText() + "'");
			}else{
				result.put("DESC", desc + " I Ostatnie badanie od " +  
						ostatnieBadanieOdDateTime.getText() + " do " + 
						ostatnieBadanieDoDateTime.getText());
				result.put("QUERY", query + " and t.lasttest between '" + 
						ostatnieBadanieOdDateTime.getText() + "' and '" + 
						ostatnieBadanieDoDateTime.getText() + "'");
			}
		}
		
		if(nastepneBadanieCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Nast\u0119pne badanie od " + 
						nastepneBadanieOdDateTime.getText() + " do " + 
						nastepneBadanieDoDateTime.getText());
				// Same inclusive range form again, applied to t.nexttest.
				result.put("QUERY", "where t.nexttest between '" + 
						nastepneBadanieOdDateTime.getText() + "' and '" + 
						nastepneBadanieDoDateTime.getText() + "'");
			}else{
				result.put("DESC", desc + " I Nast\u0119pne badanie od " +  
						nastepneBadanieOdDateTime.getText() + " do " + 
						nastepneBadanieDoDateTime.getText());
				result.put("QUERY", query + " and t.nexttest between '" + 
						nastepneBadanieOdDateTime.getText() + "' and '" + 
						nastepneBadanieDoDateTime.getText() + "'");
			}
		}

		
		if(lokalizacjaCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Lokalizacja " + lokalizacjaCombo.getText());
				// Like producent and dostawca, this compares the stored id with the combo's
				// selected id and shows the combo text in DESC.
				result.put("QUERY", "where t.lokalizacja = " + lokalizacjaCombo.getSelectedId());
			}else{
				result.put("DESC", desc + " I Lokalizacja " + lokalizacjaCombo.getText());
				result.put("QUERY", query + " and t.lokalizacja = " + lokalizacjaCombo.getSelectedId());
			}
		}

		
		if(nazwiskoCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			// The join is added only when this criterion is on, since p.name is the only reference
			// to p. It links pracownik through t.wypozyczajacy and is appended before the branch,
			// so it is present whether or not this is the first condition.
			result.put("FROM", result.get("FROM") + "LEFT OUTER JOIN pracownik p ON p.id = t.wypozyczajacy ");
			if(desc.isEmpty()){
				result.put("DESC", "Nazwisko " + 
						nazwiskoText.getText().trim().toUpperCase());
				result.put("QUERY", "where upper(p.name) like '" + 
						escapeSql(nazwiskoText.getText().trim().toUpperCase()) + "'");
			}else{
				result.put("DESC", desc + " I Nazwisko " + 
						nazwiskoText.getText().trim().toUpperCase());
				result.put("QUERY", query + " and upper(p.name) like '" + 
						escapeSql(nazwiskoText.getText().trim().toUpperCase()) + "'");
			}
		}

		// A fixed condition on t.wypozyczajacy compared with 0. Like every criterion, it starts
		// the where clause when nothing earlier was checked.
		if(wypozyczonyCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Wypo\u017cyczony");
				result.put("QUERY", "where t.wypozyczajacy <> 0");
			}else{
				result.put("DESC", desc + " I Wypo\u017cyczony");
				result.put("QUERY", query + " and t.wypozyczajacy <> 0");
			}
		}

		// The opposite comparison on the same column, added in the same way.
		if(niewypozyczonyCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Niewypo\u017cyczony");
				result.put("QUERY", "where t.wypozyczajacy = 0");
			}else{
				result.put("DESC", desc + " I Niewypo\u017cyczony");
				result.put("QUERY", query + " and t.wypozyczajacy = 0");
			}
		}

		// A fixed status value of 4, added like the other flag criteria.
		if(zlomowanyCheck.getSelection()){
			String desc = result.get("DESC");
			String query = result.get("QUERY");
			if(desc.isEmpty()){
				result.put("DESC", "Z\u0142omowany");
				result.put("QUERY", "where t.status = 4");
			}else{
				result.put("DESC", desc + " I Z\u0142omowany");
				result.put("QUERY", query + " and t.status = 4");
			}
		}
		
		// Hiding ends the loop in open() once this handler returns, and open() then returns the
		// map just built.
		shlSearch.setVisible(false);
	}
}
