/*
 * Modal dialog that records or edits a repair for one element: the date it was taken out of
 * service and a fault description. open stores the element id, fills the fields from the given Fix
 * or with the current time and an empty description, then runs the event loop until the window is
 * disposed. OK checks both fields in updateFix, writes them and the logged-in user into the Fix,
 * saves it with DBManager and disposes the window, so the caller gets the saved Fix. Cancel and
 * the title bar's close return null; a new Fix is tied to the stored element id, an existing one
 * is edited in place.
 */
package pl.lorrilin.ewplus.dialog;

import com.google.common.base.Strings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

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

import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.entity.Fix;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.TextExt;

public class FixEditDialog extends Dialog {
	/**
	 * Shared by showing and parsing the date, so a prefilled value always parses back unchanged.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	static {
		// A date out of range, such as month 13, is refused rather than rolled over.
		dateFormat.setLenient(false);
	}

	/**
	 * Set by open before updateFields; only a new Fix takes it.
	 */
	private Long elementId;
	/**
	 * The Fix being edited; null on return means the user cancelled.
	 */
	private Fix result;
	
	private Shell shlNaprawa;
	
	private TextExt errorDescriptionText;
	private Text errorDateText;
	private Label remarkLbl;
	private Composite buttonComposite;
	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public FixEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Naprawa");
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlNaprawa = new Shell(getParent(), getStyle());
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shlNaprawa.addListener(SWT.Close, event -> result = null);
		// Fixed starting size; the description box takes the extra height.
		shlNaprawa.setSize(419, 370);
		shlNaprawa.setText("Naprawa");
		shlNaprawa.setLayout(new GridLayout(2, false));
		
		Label lblDataWylaczenia = new Label(shlNaprawa, SWT.NONE);
		lblDataWylaczenia.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataWylaczenia.setText("Data wyłączenia");
		
		errorDateText = new Text(shlNaprawa, SWT.BORDER);
		errorDateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		remarkLbl = new Label(shlNaprawa, SWT.NONE);
		remarkLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		remarkLbl.setText("Opis usterki");
		
		// Multi-line with wrapping and a vertical scroll bar; it grows with the window and keeps
		// 55 pixels of height as a floor.
		errorDescriptionText = new TextExt(shlNaprawa, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		GridData gd_errorDescriptionText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_errorDescriptionText.heightHint = 55;
		gd_errorDescriptionText.minimumHeight = 55;
		errorDescriptionText.setLayoutData(gd_errorDescriptionText);
		
		buttonComposite = new Composite(shlNaprawa, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout(2, false);
		gl_buttonComposite.marginWidth = 0;
		gl_buttonComposite.marginHeight = 0;
		buttonComposite.setLayout(gl_buttonComposite);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 2, 1));
		
		Button okButton = new Button(buttonComposite, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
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
			@Override
			public void widgetSelected(SelectionEvent event) {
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
	 * Open the dialog.
	 * @return the result
	 */
	public Fix open(Long elementId, Fix fix) {
		// The element id is stored before updateFields, because a new Fix copies it; the loop
		// below blocks until OK disposes the window or it is closed.
		createContents();
		shlNaprawa.open();
		shlNaprawa.layout();
		this.elementId = elementId;
		updateFields(fix);
		Display display = getParent().getDisplay();
		while (!shlNaprawa.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void updateFields(Fix fix) {
		if (fix == null) {
			// A new Fix belongs to the stored element, and its date field starts at the current
			// time, to the minute.
			this.result = new Fix();
			this.result.setElementid(elementId);
			errorDateText.setText(dateFormat.format(new Date()));
			errorDescriptionText.setText("");
		} else {
			// An existing Fix is edited in place: OK writes the new values into the caller's own
			// object.
			this.result = fix;
			errorDateText.setText(dateFormat.format(fix.getDatawylaczenia()));
			errorDescriptionText.setText(fix.getOpisusterki());
		}
	}

	/**
	 * The date and the description are both checked before either is written into result, so a
	 * refused field leaves the caller's Fix as it was.
	 */
	private boolean updateFix() {
		Date errorDate;
		try {
			// The text must follow yyyy-MM-dd HH:mm. The parser is strict, so out-of-range fields
			// such as minute 75 are refused.
			errorDate = dateFormat.parse(errorDateText.getText());
		} catch (ParseException e) {
			ExceptionHandler.warning(
					shlNaprawa,
					"Bład parsowania daty wyłaczenia.",
					e.getLocalizedMessage());
			return false;
		}
		// Only an empty field is refused; a description of spaces alone passes.
		if (Strings.isNullOrEmpty(errorDescriptionText.getText())) {
			ExceptionHandler.info(shlNaprawa, "Pole Opis usterki nie może być puste.");
			return false;
		}
		result.setDatawylaczenia(errorDate);
		result.setOpisusterki(errorDescriptionText.getText());
		// The update person comes from the login description, replacing any earlier one.
		result.setUpdateperson(LoginContext.getInstance().getDescription());
		return true;
	}

	private void handleOkButtonWidgetSelected() {
		if (updateFix()) {
			DBManager dbManager = new DBManager();
			try {
				// If the save throws, the window stays open with the entered values so the user
				// can retry or cancel.
				dbManager.saveFix(result);
			} catch (Exception e) {
				ExceptionHandler.warning(
						shlNaprawa,
						"Bład podczas zapisu naprawy do bazy danych.",
						e.getLocalizedMessage());
				// The dialog stays open: the fix is not saved.
				return;
			}
			shlNaprawa.dispose();
		}
	}
	
	private void handleCancelButtonWidgetSelected() {
		// close also fires the Close listener, which clears result as well.
		result = null;
		shlNaprawa.close();
	}
}
