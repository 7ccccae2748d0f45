/*
 * Starts the desktop program: it reads config.properties into the company and database singletons,
 * checks the install string, brings the database schema up to date, shows the login dialog and
 * then builds the main window. Per-user settings are stored on the object the login dialog returns
 * before createContents runs, because the sash weights are read from it there. A setting that
 * fails to load is replaced by a fixed default with a warning, and start-up goes on. The split
 * position is written back for the user each time the left panel is resized.
 */
package pl.lorrilin.ewplus.application;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.lorrilin.ewplus.composite.LeftPanel;
import pl.lorrilin.ewplus.composite.RightPanel;
import pl.lorrilin.ewplus.dialog.LoginDialog;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

/**
 * The Class Application.
 */
public class Application {
	
	private static final String VERSION = "1.5.1";
	private static final String DEMO = " - WERSJA DEMONSTRACYJNA";
	
	/**
	 * Held statically so the resize listener and later methods reach the same contexts;
	 * loginContext stays null if the login dialog is cancelled.
	 */
	private static LoginContext loginContext = null;
	private static CompanyContext companyContext = null;
	private static DbContext dbContext = null;
	
	protected Shell shlEwproject;

	private String type;
	private final Cursor waitingCursor = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);
	
	
	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		try {
			Application window = new Application();
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
			// A new Shell is created only to parent the warning, because the main window may not
			// exist yet.
			ExceptionHandler.warning(new Shell(), "B\u0142\u0105d programu.", e.getLocalizedMessage());
		}
	}

	/**
	 * Open.
	 * @throws Exception 
	 */
	public void open() throws Exception {
		Display display = Display.getDefault();
		
		// Must run first: it fills DbContext, which the schema upgrade below connects with, and it
		// may end the process for an expired or mismatched install.
		companyContext = loadProperties();
		
		//po loadproperties i przygotowaniu bazy danych
		new DBUpgrader();
		
		LoginDialog ld = new LoginDialog(new Shell(), SWT.NONE);
		loginContext = ld.open();
		// A null result means the dialog was closed without logging in; open returns and main ends
		// without building the window.
		if(loginContext == null) return;
		
		DBManager dbManager = new DBManager();
		dbManager.updateStatuses();
		try {
			// Each of the three settings is read in its own try block, so one failed read only
			// falls back to its own default and the others still load.
			loginContext.setYellowFieldDays(dbManager.getYellowFieldDays());
		} catch (Exception e) {
			ExceptionHandler.warning(new Shell(), "B\u0142\u0105d podczas odczytu danych o zakresie \u017c\u00f3\u0142tego pola. Zakres \u017c\u00f3\u0142tego pola ustawiony na warto\u015b\u0107 domy\u015bln\u0105 (7 dni).", e.getLocalizedMessage());
			loginContext.setYellowFieldDays(7);
		}
		
		try {
			loginContext.setSymbols(dbManager.getSymbols());
		} catch (Exception e) {
			ExceptionHandler.warning(new Shell(), "B\u0142\u0105d podczas odczytu danych o symbolach dost\u0119pnych przez Ctrl-K. Symbole ustawione na warto\u015b\u0107 domy\u015bln\u0105 (°±÷μηΔσλ≤α≥∞πΩ).", e.getLocalizedMessage());
			loginContext.setSymbols("°±÷μηΔσλ≤α≥∞πΩ");
		}
		
		try {
			loginContext.setNextTestDateMode(dbManager.getNextTestDateMode());
		} catch (Exception e) {
			ExceptionHandler.warning(new Shell(), "B\u0142\u0105d podczas odczytu danych o trybie daty nast\u0119pnego sprawdzenia. Tryb ustawiony na warto\u015b\u0107 domy\u015bln\u0105 (AUTO).", e.getLocalizedMessage());
			loginContext.setNextTestDateMode("AUTO");
		}

		createContents();
		
		shlEwproject.open();
		shlEwproject.layout();
		// Standard SWT event loop: it runs until the main shell is disposed and sleeps whenever no
		// event is pending.
		while (!shlEwproject.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Reads config.properties from the working directory; a missing file throws up to main, which
	 * shows it as a warning. Besides the returned company data, it sets the type field used later
	 * for the window title and fills DbContext from the keys one to four.
	 */
	private CompanyContext loadProperties() throws Exception {
		Properties prop = new Properties();
		InputStream input = new FileInputStream("config.properties");
		prop.load(input);
		input.close();
		String userstring = prop.getProperty("userstring");
		type = prop.getProperty("type");
		
		CompanyContext result = CompanyContext.getInstance();
		result.setName(prop.getProperty("clientname"));
		result.setStreet(prop.getProperty("clientstreet"));
		result.setTown(prop.getProperty("clienttown"));
		
		// Only DEMO installs check an expiry date; any other type, including a missing one, takes
		// the length check instead.
		if("DEMO".equalsIgnoreCase(type)) {
			// Year, month and day each come from a fixed character range of userstring, halved
			// with integer division; the Date constructor expects the year minus 1900 and a
			// zero-based month.
			int year = (Integer.parseInt(userstring.substring(6, 10)))/2;
			int month = (Integer.parseInt(userstring.substring(10, 12)))/2;
			int day = (Integer.parseInt(userstring.substring(12, 14)))/2;
			
			
			Date now = new Date();
			Date limit = new Date(year - 1900, month - 1, day);
			if(now.after(limit)){
				ExceptionHandler.info(new Shell(), "Czas dzia\u0142ania wersji demonstracyjnej jest ograniczony do " + limit.toLocaleString());
				System.exit(0);
			}
		}
		else {
			// The first two characters must equal the summed lengths of client name, street and
			// town; lengths 10, 12 and 8 need userstring to start with 30.
			int number = Integer.parseInt(userstring.substring(0, 2));
			int check = result.getName().length() + result.getStreet().length() + result.getTown().length();
			if(number != check) {
				ExceptionHandler.info(new Shell(), "B\u0142\u0119dna liczba kontrolna dla instalacji. Skontaktuj si\u0119 ze sprzedawc\u0105.");
				System.exit(0);
			}
		}
		
		dbContext = pl.lorrilin.ewplus.application.DbContext.getInstance();
		dbContext.setUrl(prop.getProperty("one"));
		dbContext.setUser(prop.getProperty("two"));
		dbContext.setPassword(prop.getProperty("three"));
		dbContext.setFileStorage(prop.getProperty("four"));
		
		return result;
	}

	/**
	 * Builds the maximized main shell with its menu bar and a two-pane SashForm; the panes sit
	 * left to right in creation order, and rightPanel is initialised before leftPanel.
	 */
	protected void createContents() {
		shlEwproject = new Shell();
		//ikonka
		Image image = new Image(shlEwproject.getDisplay(), System.getProperty("user.dir") + "/" + "ewplus.ico");
		// The icon is loaded from ewplus.ico in the working directory, so creating the Image
		// throws if the program is started elsewhere.
		shlEwproject.setImage(image);
		
		shlEwproject.setMaximized(true);
		shlEwproject.setText("EWPlus v." + VERSION);
		// type is set by loadProperties, so the demo suffix depends on open having called it
		// first.
		if("DEMO".equalsIgnoreCase(type)) {
			shlEwproject.setText(shlEwproject.getText() + DEMO);
		}

		FillLayout fl_shlEwproject = new FillLayout(SWT.HORIZONTAL);
		shlEwproject.setLayout(fl_shlEwproject);
		
		
		ApplicationMenu applicationMenu = new ApplicationMenu(shlEwproject, SWT.BAR);
		shlEwproject.setMenuBar(applicationMenu);
		applicationMenu.init();
		
		sashForm = new SashForm(shlEwproject, SWT.BORDER);
		LeftPanel leftPanel = new LeftPanel(sashForm, SWT.NONE);
		RightPanel rightPanel = new RightPanel(sashForm, SWT.NONE);
		rightPanel.init();
		leftPanel.init();
		leftPanel.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(final ControlEvent event) {
				saveTheSashWeights();
			}
		});
		try {
			// guivalues holds two comma-separated weights; "2,3" gives the left pane two fifths of
			// the width. A null, one-part or non-numeric value is caught and falls back to 2:3.
			String[] vals = loginContext.getGuivalues().split(",");
			int sash1 = Integer.parseInt(vals[0]);
			int sash2 = Integer.parseInt(vals[1]);
			sashForm.setWeights(new int[] {sash1, sash2});
		} catch (Exception e) {
			sashForm.setWeights(new int[] {2, 3});
		}
	}
	
	private SashForm sashForm;

	/**
	 * Stores the current weights as "left,right", the same format createContents parses, under the
	 * logged-in user's id; a failed save only shows a warning.
	 */
	private void saveTheSashWeights() {
		int[] weights = sashForm.getWeights();
		DBManager dbManager = new DBManager();
		try {
			dbManager.saveUserGuivalues(loginContext.getId(), "" + weights[0] + "," + weights[1]);
		} catch (Exception e) {
			ExceptionHandler.warning(new Shell(), "B\u0142ąd podczas zapisu danych o GUI dla użytkownika.", e.getLocalizedMessage());
		}
	}
}
