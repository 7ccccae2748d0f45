/*
 * Builds the main window's menu bar: it enables each entry from the role letters in LoginContext
 * and opens a new window when an entry is chosen. All items are created in init, not in the
 * constructor, so init must be called once after construction. Because every role check calls
 * contains on LoginContext's role, init needs a user to be logged in with a role set first. The
 * top-level order is loan, settings, help and exit, and exit ends the whole process.
 */
package pl.lorrilin.ewplus.application;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Decorations;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import pl.lorrilin.ewplus.windows.DictionaryWindow;
import pl.lorrilin.ewplus.windows.ImportWindow;
import pl.lorrilin.ewplus.windows.LoanWindow;
import pl.lorrilin.ewplus.windows.ParameterWindow;
import pl.lorrilin.ewplus.windows.TestCardTemplateWindow;
import pl.lorrilin.ewplus.windows.UsersWindow;

/**
 * The Class ApplicationMenu.
 */
public class ApplicationMenu extends Menu {

	/**
	 * Create the menu.
	 *
	 * @param parent the parent
	 * @param style the style
	 */
	public ApplicationMenu(Decorations parent, int style) {
		super(parent, style);
	}
	
	/**
	 * Check subclass.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * A user whose role has neither A nor T still sees the settings cascade, with each of its
	 * items disabled.
	 */
	public void init() {
		//Loan
		MenuItem mntmLoan = new MenuItem(this, SWT.CASCADE);
		mntmLoan.setText("Wypo\u017cyczalnia");
		// Loan has no submenu: its own listener opens LoanWindow, and it is enabled only when the
		// role contains L.
		mntmLoan.setEnabled(LoginContext.getInstance().isLoaner());
		mntmLoan.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				LoanWindow window = new LoanWindow();
				window.open();
			}
		});
		
		//Settings
		MenuItem mntmSettings = new MenuItem(this, SWT.CASCADE);
		mntmSettings.setText("Ustawienia");
		Menu menuSettings = new Menu(mntmSettings);
		// The settings cascade itself is always enabled; only its items carry role checks.
		mntmSettings.setMenu(menuSettings);
		//Dictionary
		MenuItem mntmSlowniki = new MenuItem(menuSettings, SWT.NONE);
		mntmSlowniki.setText("S\u0142owniki");
		// Dictionaries, parameters, users and import all need the admin letter A.
		mntmSlowniki.setEnabled(LoginContext.getInstance().isAdmin());
		mntmSlowniki.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				DictionaryWindow window = new DictionaryWindow();
				window.open();
			}
		});
		//Tests
		MenuItem mntmSzablony = new MenuItem(menuSettings, SWT.NONE);
		mntmSzablony.setText("Szablony kart bada\u0144");
		// Card templates are gated by the tester letter T, unlike the other settings items.
		mntmSzablony.setEnabled(LoginContext.getInstance().isTester());
		mntmSzablony.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				TestCardTemplateWindow window = new TestCardTemplateWindow();
				window.open();
			}
		});
		//Parameters
		MenuItem mntmParametry = new MenuItem(menuSettings, SWT.NONE);
		mntmParametry.setText("Parametry aplikacji");
		mntmParametry.setEnabled(LoginContext.getInstance().isAdmin());
		mntmParametry.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ParameterWindow window = new ParameterWindow();
				window.open();
			}
		});
		//Users
		MenuItem mntmUsers = new MenuItem(menuSettings, SWT.NONE);
		mntmUsers.setText("U\u017cytkownicy");
		mntmUsers.setEnabled(LoginContext.getInstance().isAdmin());
		mntmUsers.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				UsersWindow window = new UsersWindow();
				window.open();
			}
		});
		//Import
		MenuItem mntmImport = new MenuItem(menuSettings, SWT.NONE);
		mntmImport.setText("Import danych");
		mntmImport.setEnabled(LoginContext.getInstance().isAdmin());
		mntmImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				ImportWindow window = new ImportWindow();
				window.open();
			}
		});
		
		//Help
		MenuItem mntmPomoc = new MenuItem(this, SWT.CASCADE);
		mntmPomoc.setText("Pomoc");
		// Help is disabled for every user, whatever the role, and its About item has no listener.
		mntmPomoc.setEnabled(false);
		Menu menuPomoc = new Menu(mntmPomoc);
		mntmPomoc.setMenu(menuPomoc);
		//About
		MenuItem mntmOProgramie = new MenuItem(menuPomoc, SWT.NONE);
		mntmOProgramie.setText("O Programie");
		
		//Exit
		MenuItem mntmExit = new MenuItem(this, SWT.CASCADE);
		mntmExit.setText("Wyj\u015bcie");
		mntmExit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Ends the JVM at once without disposing the shell or display, so the event loop
				// in Application.open never returns normally.
				System.exit(0);
			}
		});
	}

}
