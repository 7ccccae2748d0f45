/*
 * Creates or edits an application user in a modal SWT window, with login name, password,
 * description and four role check boxes. open builds the widgets, fills them from the given User
 * or a new one, and runs the event loop until the shell is disposed. It returns the result, or
 * null. OK writes the fields and a role string into that object, marks it active and saves it
 * through DBManager, closing the window only on success. The role string joins one-letter codes,
 * one per ticked box, which updateFields reads back with contains.
 */
package pl.lorrilin.ewplus.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.entity.User;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class UserEditDialog extends Dialog {

	// role letters stored in the user's role string
	public static final String ADMIN 	 = "A";
	public static final String	TESTER 	 = "T";
	public static final	String LOANER 	 = "L";
	public static final	String	OPERATOR = "O";

	/**
	 * The caller's User when editing, a new one when creating, null after a cancel.
	 */
	private User result;
	private Shell shell;
	
	private Text nameText;
	private Text passText;
	private Text descText;
	
 	private Button operatorCheck;
	private Button badaniaCheck;
	private Button wypozyczeniaCheck;
	private Button adminCheck;

	private Composite buttonComposite;

	public UserEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Użytkownik");
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shell.addListener(SWT.Close, event -> result = null);
		shell.setSize(557, 227);
		shell.setText("Użytkownik");
		// Five columns: each label takes one and its field spans the other four, which the role
		// row fills with its four check boxes.
		shell.setLayout(new GridLayout(5, false));
		
		Label lblNazwa = new Label(shell, SWT.NONE);
		lblNazwa.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNazwa.setText("Nazwa");
			
		nameText = new Text(shell, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		Label lblHaso = new Label(shell, SWT.NONE);
		lblHaso.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHaso.setText("Hasło");
			
		// Masked input. When editing, the stored password is loaded into it, so leaving it
		// untouched saves the same value.
		passText = new Text(shell, SWT.BORDER | SWT.PASSWORD);
		passText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		Label lblNazwiskoIImi = new Label(shell, SWT.NONE);
		lblNazwiskoIImi.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNazwiskoIImi.setText("Nazwisko i imię (opis)");
		
		descText = new Text(shell, SWT.BORDER);
		descText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		Label lblUprawnienia = new Label(shell, SWT.NONE);
		lblUprawnienia.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblUprawnienia.setText("Uprawnienia");
		
		operatorCheck = new Button(shell, SWT.CHECK);
		operatorCheck.setText("Operator");
			
		badaniaCheck = new Button(shell, SWT.CHECK);
		badaniaCheck.setText("Badania");
		
		wypozyczeniaCheck = new Button(shell, SWT.CHECK);
		wypozyczeniaCheck.setText("Wypożyczenia");
					
		adminCheck = new Button(shell, SWT.CHECK);
		adminCheck.setText("Administrator");
		
		buttonComposite = new Composite(shell, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout(2, false);
		gl_buttonComposite.marginWidth = 0;
		gl_buttonComposite.marginHeight = 0;
		buttonComposite.setLayout(gl_buttonComposite);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 5, 1));
		
		Button okButton = new Button(buttonComposite, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				handleOkButtonWidgetSelected();
			}
		});
		GridData gd_okButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_okButton.widthHint = 75;
		okButton.setLayoutData(gd_okButton);
		okButton.setBounds(0, 0, 75, 25);
		okButton.setText("OK");
		
		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				handleCancelButtonWidgetSelected();
			}
		});
		GridData gd_cancelButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cancelButton.widthHint = 75;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setBounds(0, 0, 75, 25);
		cancelButton.setText("Anuluj");

	}

	/**
	 * Blocks until the shell is disposed and returns the saved User, or null.
	 */
	public User open(User user) {
		// Create the dialog box
		createContents();
		shell.open();
		shell.layout();

		updateFields(user);
		
		// Event loop
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return result;
	}

	private void updateFields(User user) {
		if (user == null) {
			// A new user starts with all four boxes unticked and the admin box enabled, as SWT
			// creates them.
			result = new User();
			
			nameText.setText("");
			passText.setText("");
			descText.setText("");
		} else {
			// edit the passed instance itself
			result = user;
			
			nameText.setText(user.getName() == null ? "" : user.getName());
			passText.setText(user.getPass() == null ? "" : user.getPass());
			descText.setText(user.getDescription() == null ? "" : user.getDescription());

			// check roles 
			operatorCheck.setSelection(user.getRole().contains(OPERATOR));
			badaniaCheck.setSelection(user.getRole().contains(TESTER));
			wypozyczeniaCheck.setSelection(user.getRole().contains(LOANER));
			// admin status can not be changed for ADMIN user
			if (user.getName().equalsIgnoreCase("ADMIN")) {
				adminCheck.setEnabled(false);
				adminCheck.setSelection(true);
			} else {
				adminCheck.setEnabled(true);
				adminCheck.setSelection(user.getRole().contains(ADMIN));
			}
			
		}
		
	}

	/**
	 * Texts are stored as typed, empty ones included. Nothing is validated and it returns true.
	 */
	private boolean updateUser() {
		
		result.setName(nameText.getText());
		result.setPass(passText.getText());
		result.setDescription(descText.getText()); 

		// Letters are appended in the fixed order O, T, L, A whatever the stored order was, e.g.
		// Operator plus Administrator gives "OA"; with no box ticked the role is empty.
		String role = operatorCheck.getSelection()		? OPERATOR 	: "";
		       role += badaniaCheck.getSelection() 		? TESTER 	: "";
		       role += wypozyczeniaCheck.getSelection() ? LOANER 	: "";
		       role += adminCheck.getSelection() 		? ADMIN 	: "";
		result.setRole(role);
		
		return true;
	}

	private void handleOkButtonWidgetSelected() {
		
		if (updateUser()) {
			DBManager dbManager = new DBManager();
			try {
				// Every successful OK saves the user as active, including one that was inactive
				// before. It sits inside the try with saveUser, so a failed save keeps the dialog
				// open.
				result.setActive(true);
				dbManager.saveUser(result);
			} catch (Exception e) {
				ExceptionHandler.warning(shell, "Bład podczas zapisu użytkownika do bazy danych.", e.getLocalizedMessage());
				return;
			}
			// Dispose raises no SWT.Close, so result survives and open returns the saved user.
			shell.dispose();
		}
	}

	private void handleCancelButtonWidgetSelected() {
		// Nulled before close; the close listener nulls it too, and the shell then disposes.
		result = null;
		shell.close();
	}

}
