/*
 * Records the scrapping of one element. A modal SWT window asks for the scrapping date and a
 * reason, then saves a Trash record and marks the element as scrapped. open builds the widgets and
 * fills them from the given Trash, or from a new one for the given element id stamped with the
 * current time. It then loops on events until the shell is disposed. OK validates both fields and
 * writes them into the result together with the logged-in user's description. It then saves the
 * record, changes the element's status and only then disposes the shell. Cancel, or closing the
 * window, makes open return null.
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
import pl.lorrilin.ewplus.application.MessageManager;
import pl.lorrilin.ewplus.entity.Trash;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.TextExt;

public class TrashEditDialog extends Dialog {

	/**
	 * One format is shared by display and parsing, so the text shown and the text accepted match
	 * at minute precision; seconds are dropped when a time is formatted.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	static {
		// A date out of range, such as month 13, is refused rather than rolled over.
		dateFormat.setLenient(false);
	}

	/**
	 * Element being scrapped, used both for a new record and for the status change after saving.
	 */
	private Long elementId;
	private Trash result;
	private Shell shlZlomowanie;

	private TextExt reasonText;
	private Text trashDateText;
	private Label remarkLbl;

	private Composite buttonComposite;

	public TrashEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Złomowanie");
	}

	private void createContents() {
		shlZlomowanie = new Shell(getParent(), getStyle());
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shlZlomowanie.addListener(SWT.Close, event -> result = null);
		shlZlomowanie.setSize(419, 370);
		shlZlomowanie.setText("Złomowanie");
		shlZlomowanie.setLayout(new GridLayout(2, false));
		
		Label lblDataZlomowania = new Label(shlZlomowanie, SWT.NONE);
		lblDataZlomowania.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataZlomowania.setText("Data złomowania");
			
		trashDateText = new Text(shlZlomowanie, SWT.BORDER);
		trashDateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// A wrapping label held to 100 by 100 pixels, so the long caption breaks over several
		// lines.
		remarkLbl = new Label(shlZlomowanie, SWT.RIGHT | SWT.WRAP);
		GridData gd_remarkLbl = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		gd_remarkLbl.widthHint = 100;
		gd_remarkLbl.heightHint = 100;
		remarkLbl.setLayoutData(gd_remarkLbl);
		remarkLbl.setText("Powód / Ocena wiarygodności wcześniejszych pomiarów");
			
		// Multi-line with wrapping and a vertical scroll bar; it takes the spare space in both
		// directions and is hinted at 55 pixels high.
		reasonText = new TextExt(shlZlomowanie, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_reasonText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_reasonText.heightHint = 55;
		gd_reasonText.minimumHeight = 55;
		reasonText.setLayoutData(gd_reasonText);
		
		
		buttonComposite = new Composite(shlZlomowanie, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout(2, false);
		gl_buttonComposite.marginWidth = 0;
		gl_buttonComposite.marginHeight = 0;
		buttonComposite.setLayout(gl_buttonComposite);
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 2, 1));
		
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
	 * Blocks until the shell is disposed and returns the saved Trash, or null if the user
	 * cancelled.
	 */
	public Trash open(Long elementId, Trash trash) {
		createContents();
		shlZlomowanie.open();
		shlZlomowanie.layout();

		// Set before updateFields, which copies it into a new record.
		this.elementId = elementId;
		updateFields(trash);
		
		Display display = getParent().getDisplay();
		while (!shlZlomowanie.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void updateFields(Trash trash) {
		if (trash == null) {
			result = new Trash();
			
			result.setElementid(this.elementId);
			// The current time is formatted to the minute, e.g. 14:37:52 shows as 14:37. Parsing
			// it back gives 14:37:00, which is not after now, so an untouched default passes the
			// future-date check.
			trashDateText.setText(dateFormat.format(new Date()));
			reasonText.setText("");
		} else {
			result = trash;
			
			// Editing shows the stored date in the same format, so any seconds it held are lost
			// when OK writes the parsed value back.
			trashDateText.setText(dateFormat.format(trash.getDatazlomowania()));
			reasonText.setText(trash.getPowod());
		}
	}

	private boolean updateTrash() {
		Date trashDate;
		try {
			// Parsing starts at the beginning of the text and ignores characters after the
			// minutes. Text that doesn't match the pattern, or has out-of-range fields, throws
			// ParseException.
			trashDate = dateFormat.parse(trashDateText.getText());
			// Compared with the moment OK is pressed, to the millisecond.
			if (trashDate.after(new Date())) {
				ExceptionHandler.warning(shlZlomowanie, "Data złomowania nie może być w przyszłości.", "brak");
				return false;
			}
		} catch (ParseException e) {
			ExceptionHandler.warning(shlZlomowanie, "Błąd parsowania daty złomowania.", e.getLocalizedMessage());
			return false;
		}
		
		// Only null or empty text is refused; a reason made of spaces alone passes.
		if (Strings.isNullOrEmpty(reasonText.getText())) {
			ExceptionHandler.info(shlZlomowanie, "Pole Powód nie może być puste.");
			return false;
		}
		// Written only when both fields pass, so a refused one leaves the caller's Trash as it was.
		result.setDatazlomowania(trashDate);
		result.setPowod(reasonText.getText());

		// Every save, new or edited, records the logged-in user's description as the updater.
		result.setUpdateperson(LoginContext.getInstance().getDescription());
		return true;
	}

	private void handleOkButtonWidgetSelected() {
		
		if (updateTrash()) {
			DBManager dbManager = new DBManager();
			try {
				// Saving the record and changing the status share one try, so a failure in either
				// shows the warning and keeps the dialog open.
				dbManager.saveTrash(result);
				
				// The element becomes ZLOMOWANY, with both test dates passed as null and the NO
				// flag. Whatever the status change returns is broadcast as ELEMENT_CHANGED.
				MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED,
						dbManager.changeElementStatusAndTestDates(elementId, Status.ZLOMOWANY, null, null, YesNo.NO.intValue()));
				
			} catch (Exception e) {
				ExceptionHandler.warning(shlZlomowanie, "Błąd podczas zapisu złomowania do bazy danych.", e.getLocalizedMessage());
				return;
			}
			shlZlomowanie.dispose();
		}
	}

	private void handleCancelButtonWidgetSelected() {
		// Nulled before close; the close listener does the same, then the shell disposes and open
		// returns null.
		result = null;
		shlZlomowanie.close();
	}
}
