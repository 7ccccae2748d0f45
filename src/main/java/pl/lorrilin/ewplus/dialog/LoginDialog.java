/*
 * Modal login window that checks a user name and password through DBManager and, on success,
 * returns the shared LoginContext filled from the matching User. createContents builds the logo, a
 * hidden error line, the two fields and the button, and centers the shell on the display; open
 * then runs the event loop until the shell closes. The button and Enter in the password field both
 * call performLogin. performLogin either shows the error and lets the user try again, or fills the
 * context and closes the shell. Closing the window without a successful login returns null.
 */
package pl.lorrilin.ewplus.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.entity.User;
import pl.lorrilin.ewplus.managers.DBManager;

public class LoginDialog extends Dialog {
	
	/**
	 * Cursors shown while the login query runs and after it; open disposes both once its loop
	 * ends, so they cannot be used after open returns.
	 */
	private final Cursor waitingCursor = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);
	
	/**
	 * Stays null until a login succeeds.
	 */
	protected LoginContext result = null;
	protected Shell shell;
	private Text txtUytkownik;
	private Text txtHaso;
	
	private Label errorLabel;
	
	public LoginDialog(Shell parent, int style) {
		super(parent, style);
		setText("Logowanie");
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public LoginContext open() {
		createContents();		
		
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		waitingCursor.dispose();
		arrowCursor.dispose();
		
		return result;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The shell uses its own fixed style rather than the style passed to the constructor.
		shell = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL);
		// Both images are read relative to the working directory (user.dir). The application must
		// therefore be started from the folder holding ewplus.ico and images/logo_lorrilin.png.
		Image imageLogo = new Image(shell.getDisplay(), System.getProperty("user.dir") + "/" + "ewplus.ico");
		shell.setImage(imageLogo);
		shell.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		shell.setSize(390, 294);
		shell.setText(getText());
		GridLayout gl_shell = new GridLayout(1, false);
		gl_shell.marginHeight = 0;
		gl_shell.marginWidth = 0;
		shell.setLayout(gl_shell);
				
		Image image = new Image(shell.getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "logo_lorrilin.png");
		Label label = new Label(shell, SWT.NONE);
		label.setImage(image);
		// Both images are freed together with the shell.
		shell.addDisposeListener(event -> {
			imageLogo.dispose();
			image.dispose();
		});
		
		errorLabel = new Label(shell, SWT.NONE);
		errorLabel.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
		errorLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		errorLabel.setText("Nieprawidłowy użytkownik lub hasło");
		// Shown only after a failed login and hidden again on success.
		errorLabel.setVisible(false);
		
		txtUytkownik = new Text(shell, SWT.BORDER);
		txtUytkownik.setToolTipText("");
		GridData gd_txtUytkownik = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_txtUytkownik.widthHint = 200;
		txtUytkownik.setLayoutData(gd_txtUytkownik);
		
		txtHaso = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		txtHaso.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				// Enter may arrive as CR or LF; either one submits.
				if (event.keyCode == SWT.CR || event.keyCode == SWT.LF) {
					performLogin();
				}
			}
		});
		txtHaso.setToolTipText("");
		GridData gd_txtHaso = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_txtHaso.widthHint = 200;
		txtHaso.setLayoutData(gd_txtHaso);
		
		Button btnZaloguj = new Button(shell, SWT.NONE);
		btnZaloguj.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				performLogin();
			}
		});
		GridData gd_btnZaloguj = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnZaloguj.widthHint = 214;
		btnZaloguj.setLayoutData(gd_btnZaloguj);
		btnZaloguj.setText("Zaloguj");
		
		// Centering uses the size set above: on a 1920x1080 display, x = (1920 - 390) / 2 = 765
		// and y = (1080 - 294) / 2 = 393.
		Rectangle dialogRect = shell.getBounds();
		Rectangle displayRect = shell.getDisplay().getBounds();
		int x = (displayRect.width  - dialogRect.width ) / 2;
		int y = (displayRect.height - dialogRect.height) / 2;
		shell.setLocation(x, y);
	}
	
	protected void performLogin() {
		// The wait cursor covers the blocking database call, which runs on the UI thread inside
		// the event handler.
		shell.setCursor(waitingCursor);
		
		DBManager dbManager = new DBManager();
		User user = dbManager.login(txtUytkownik.getText(), txtHaso.getText());
		// On failure the password is cleared and the user name is selected so it can be retyped at
		// once; result stays null.
		if (user == null) {
			result = null;
			errorLabel.setVisible(true);
			txtHaso.setText("");
			txtUytkownik.setFocus();
			txtUytkownik.selectAll();
			shell.setCursor(arrowCursor);
		}
		else {
			errorLabel.setVisible(false);
			// The shared LoginContext instance is filled from the User and is what open returns.
			result = LoginContext.getInstance();
			result.setId(user.getId());
			result.setName(user.getName());
			result.setDescription(user.getDescription());
			result.setGuivalues(user.getGuivalues());
			result.setLeftcolumnvalues(user.getLeftcolumnvalues());
			result.setRole(user.getRole());
			
			shell.setCursor(arrowCursor);
			// close disposes the shell, which ends the loop in open.
			shell.close();
		}
	}
}
