/*
 * Modal SWT dialog for recording that an element is lent out, returned, or having its loan edited;
 * it returns the resulting Loan, or null when cancelled. open builds the form in createContents,
 * hides or locks fields for the chosen action in updateContents, and fills them from the given
 * loan or from defaults in updateFields. It then runs the event loop until the shell is disposed.
 * OK runs updateLoan to check the form and copy it into result, and saves it through DBManager.
 * For LOAN and RETURN it then updates the element's location and loaner and broadcasts
 * ELEMENT_CHANGED with what that update returns.
 */
package pl.lorrilin.ewplus.dialog;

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

public class LoanEditDialog extends Dialog {
	
	/**
	 * LOAN starts a new loan, RETURN completes an existing one, and EDIT changes one with every
	 * field enabled and no element update on OK.
	 */
	public enum LoanActionType {
		LOAN,
		RETURN,
		EDIT
	}
		
	/**
	 * Pattern used both to show and to parse the loan and return dates, so dates typed by hand
	 * must match it; the current time shown as a default is cut to the minute.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	static {
		// A date out of range, such as month 13, is refused rather than rolled over.
		dateFormat.setLenient(false);
	}
		
	/**
	 * Stored by open before updateFields runs, because both updateFields and the OK handler branch
	 * on it.
	 */
	private LoanActionType action;	
	/**
	 * Element the loan belongs to; it is copied into a new Loan and passed to the element updates
	 * on OK.
	 */
	private Long elementId;	
	/**
	 * Loan being edited and the value open returns; it is null after Cancel or a window close.
	 */
	private Loan result;	
	
	private Shell shell;
	
	private TextExt	remarksText;
	private Text loanDateText;
	private Text returnDateText;
	private Label returnDateLbl;
	private Label forTestingLbl;
	private DictionaryCombo forTestingCombo;
	private Label remarkLbl;
	private EmployeeDictionaryComposite employeeCombo;
	private DictionaryComposite departmentCombo;
	private Composite buttonComposite;
	private Label nextTestLbl;
	private DateTimeExt nextTestDateTime;
	
	public LoanEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Wypożyczenie");
	}	
	
	private void createContents() {
		
		// A new shell and a new set of widgets are built on each call to open.
		shell = new Shell(getParent(), getStyle());
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shell.addListener(SWT.Close, event -> result = null);
		// Height for the full form; updateContents shrinks it to 245 for LOAN, where the return
		// and testing rows are hidden.
		shell.setSize(419, 370);
		shell.setText(getText());
				
		GridLayout gl_shell = new GridLayout(2, false);
		shell.setLayout(gl_shell);		
		
		Label lblDataWypoyczenia = new Label(shell, SWT.NONE);
		lblDataWypoyczenia.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDataWypoyczenia.setText("Data wypożyczenia");

		loanDateText = new Text(shell, SWT.BORDER);
		loanDateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblWydzia = new Label(shell, SWT.NONE);
		lblWydzia.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblWydzia.setText("Wydział");

		departmentCombo = new DictionaryComposite(shell, SWT.READ_ONLY);
		departmentCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblPracownik = new Label(shell, SWT.NONE);
		lblPracownik.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPracownik.setText("Pracownik");

		employeeCombo = new EmployeeDictionaryComposite(shell, SWT.READ_ONLY);
		employeeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		returnDateLbl = new Label(shell, SWT.NONE);
		returnDateLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		returnDateLbl.setText("Data zdania");
		
		returnDateText = new Text(shell, SWT.BORDER);
		returnDateText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		forTestingLbl = new Label(shell, SWT.NONE);
		forTestingLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		forTestingLbl.setText("Do kontroli");
		
		forTestingCombo = new DictionaryCombo(shell, SWT.READ_ONLY);
		forTestingCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleForTestingComboWidgetSelected();
			}	
		});
		forTestingCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		nextTestLbl = new Label(shell, SWT.NONE);
		nextTestLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nextTestLbl.setText("Następne badanie");
		// The next test row starts hidden and is shown only while YES is chosen in
		// forTestingCombo.
		nextTestLbl.setVisible(false);
		
		nextTestDateTime = new DateTimeExt(shell, SWT.BORDER | SWT.DROP_DOWN);
		nextTestDateTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nextTestDateTime.setVisible(false);
		
		remarkLbl = new Label(shell, SWT.NONE);
		remarkLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		remarkLbl.setText("Uwagi");
				
		remarksText = new TextExt(shell, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.MULTI);
		GridData gd_remarksText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_remarksText.heightHint = 55;
		gd_remarksText.minimumHeight = 55;
		remarksText.setLayoutData(gd_remarksText);
		
		buttonComposite = new Composite(shell, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout(2, false);
		gl_buttonComposite.marginWidth = 0;
		gl_buttonComposite.marginHeight = 0;
		buttonComposite.setLayout(gl_buttonComposite);
		// Spans both grid columns so the buttons sit right-aligned under the form; LOAN also moves
		// the hidden rows after it.
		buttonComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 2, 1));
				
		Button okButton = new Button(buttonComposite, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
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
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleCancelButtonWidgetSelected();
			}			
		});
		GridData gd_cancelButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_cancelButton.widthHint = 75;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setBounds(0, 0, 75, 25);
		cancelButton.setText("Anuluj");
		
		// Dictionaries are loaded here, before open calls updateFields, so that updateFields can
		// select entries by id.
		loadDictionaries();
		
	}
	
	private void loadDictionaries() {
		departmentCombo.loadAll(Location.class);		
		employeeCombo.loadAll(Employee.class);
		forTestingCombo.loadAll(YesNo.class);
	}
		
	public Loan open(LoanActionType action, Long elementId, Loan loan) {
		
		// Widgets must exist before updateContents adjusts them and before updateFields fills
		// them.
		createContents();
		updateContents(action);		
		shell.open();
		shell.layout();
		
		// Both fields must be set before updateFields: it reads action to choose the return date
		// and copies elementId into a new Loan.
		this.action = action;
		this.elementId = elementId;				
		updateFields(loan);
		
		Display display = getParent().getDisplay();		
		// Blocks the caller while pumping events, until OK disposes the shell or Cancel or the
		// title bar closes it.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// result still holds the loan after OK; after Cancel or a window close the close listener
		// has set it to null.
		return result;
	}
	
	private void updateContents(LoanActionType action) {
		
		switch (action) {
		case LOAN:
			// A new loan has no return date or testing choice, so those rows are hidden and the
			// loan date stays at the current time set by updateFields.
			loanDateText.setEnabled(false);
			returnDateLbl.setVisible(false);
			// GridLayout places children in their stacking order, so moving the hidden labels,
			// text, combo and next test widgets after buttonComposite lets the remaining rows and
			// the buttons close up above them.
			returnDateLbl.moveBelow(buttonComposite);
			returnDateText.setVisible(false);
			returnDateText.moveBelow(returnDateLbl);
			forTestingLbl.setVisible(false);
			forTestingLbl.moveBelow(returnDateText);
			forTestingCombo.setVisible(false);
			forTestingCombo.moveBelow(forTestingLbl);
			nextTestLbl.moveBelow(buttonComposite);
			nextTestDateTime.moveBelow(returnDateLbl);
			shell.setSize(419, 245);
			break;
		case RETURN:
			// For a return only the testing choice, next test date and remarks stay editable;
			// updateFields fills the return date with the current time.
			loanDateText.setEnabled(false);
			departmentCombo.setEnabled(false);
			employeeCombo.setEnabled(false);
			returnDateText.setEnabled(false);
			break;
		// EDIT keeps every field enabled and the full height.
		default:
			break;
		}
	}
	
	private void updateFields(Loan loan) {
		
		// No loan given: start a new one for elementId, with the loan date set to now and every
		// other field empty.
		if (loan == null) {
			result = new Loan();
			result.setElementid(elementId);
			
			loanDateText.setText(dateFormat.format(new Date()));
			departmentCombo.deselectAll();
			employeeCombo.deselectAll();
			returnDateText.setText("");
			forTestingCombo.deselectAll();
			remarksText.setText("");
		}
		else {
			// result refers to the given Loan itself, so the changes updateLoan makes are written
			// into the caller's object.
			result = loan;
			
			loanDateText.setText(dateFormat.format(loan.getDatawypozyczenia()));
			// Selection is by the int value of the id, so the loan must carry a department and an
			// employee that have ids.
			departmentCombo.selectId(loan.getWydzial().getId().intValue());
			employeeCombo.selectId(loan.getPracownik().getId().intValue());
			
			// Returning proposes the current time as the return date; other actions show the
			// stored return date or leave the field blank.
			if (action == LoanActionType.RETURN) {
				returnDateText.setText(dateFormat.format(new Date()));
			}
			else {
				if (loan.getDatazdania() != null) {
					returnDateText.setText(dateFormat.format(loan.getDatazdania()));
				} else {
					returnDateText.setText("");
				}
			}
			
			// A loan without a testing choice is shown as NO.
			if (loan.getDokontroli() == null) {
				forTestingCombo.selectId(YesNo.NO.intValue());
			} else {
				forTestingCombo.selectId(loan.getDokontroli().getId().intValue());
			}
			// Called directly after the selection made in code, so the next test row matches the
			// chosen value.
			handleForTestingComboWidgetSelected();
			
			remarksText.setText(loan.getUwagi());
		}
	}

	/**
	 * Checks the fields in order and stops at the first invalid one; nothing is copied into result
	 * until all of them pass. An empty return date or an empty testing choice leaves the previous
	 * value on the loan unchanged.
	 */
	private boolean updateLoan() {					
		Date loanDate;
		Date returnDate = null;
		try {
			// The loan date is required; text that does not match the pattern stops here with a
			// warning.
			loanDate = dateFormat.parse(loanDateText.getText());
		} catch (ParseException e) {
			ExceptionHandler.warning(shell, "Błąd parsowania daty wypożyczenia.", e.getLocalizedMessage());
			return false;
		}
		
		if (departmentCombo.getSelectedDictionary() == null) {
			ExceptionHandler.info(shell, "Pole Wydział nie może być puste.");
			return false;
		}		
		
		if (employeeCombo.getSelectedDictionary() == null) {
			ExceptionHandler.info(shell, "Pole Pracownik nie może być puste.");
			return false;			
		}		
				
		// A blank return date is allowed and is skipped rather than parsed.
		if (returnDateText.getText() != null && returnDateText.getText().length() > 0) { 
			try {
				returnDate = dateFormat.parse(returnDateText.getText());
			} catch (ParseException e) {
				ExceptionHandler.warning(shell, "Bład parsowania daty zdania.", e.getLocalizedMessage());
				return false;
			}		
		}	
		
		result.setDatawypozyczenia(loanDate);
		result.setWydzial((Location)departmentCombo.getSelectedDictionary());
		result.setPracownik((Employee)employeeCombo.getSelectedDictionary());
		if (returnDate != null) {
			result.setDatazdania(returnDate);
		}
		
		// An index of -1 means nothing is selected in the testing combo.
		if (forTestingCombo.getSelectionIndex() > -1) {
			result.setDokontroli((YesNo)forTestingCombo.getSelectedDictionary());
		}
		
		result.setUwagi(remarksText.getText());
		
		// Records the description of the logged-in user as the last person to change the loan.
		result.setUpdateperson(LoginContext.getInstance().getDescription());
		
		return true;
	}
	
	/**
	 * Saves the loan, then updates the element. LOAN moves the element to the chosen department
	 * and employee. RETURN moves it to Location.BRAK with no loaner, and also stores the next test
	 * date when testing is YES. If saving fails, a warning is shown and the dialog stays open.
	 */
	private void handleOkButtonWidgetSelected() {
		if (updateLoan()) {
			DBManager dbManager = new DBManager();
			try {
				// The loan is saved before the element is changed; an exception from either step
				// shows the warning below and keeps the dialog open.
				dbManager.saveLoan(result);
				switch (action) {
				case LOAN:
					// The element moves to the chosen department's id and employee; the value
					// returned by this update is what ELEMENT_CHANGED listeners receive.
					MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED, dbManager.changeElementLocationAndLoaner(elementId, result.getWydzial().getId(), result.getPracownik()));
					break;
				case RETURN:					
					// With testing set to YES, the date from the next test picker is stored on the
					// element along with the move to BRAK.
					if (result.getDokontroli() != null && result.getDokontroli().getId().equals(YesNo.YES)) {
						MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED, dbManager.changeElementLocationAndNextTestAndLoaner(elementId, Location.BRAK, nextTestDateTime.getDate(), null));
					}
					else {
						MessageManager.getInstance().dispatchMessage(MessageManager.ELEMENT_CHANGED, dbManager.changeElementLocationAndLoaner(elementId, Location.BRAK, null));
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				ExceptionHandler.warning(shell, "Bład podczas zapisu wypożyczenia do bazy danych.", e.getLocalizedMessage());
				return;
			}
			// dispose, unlike close, does not send SWT.Close, so the close listener leaves result
			// in place and open returns the saved loan.
			shell.dispose();
		}				
	}
	
	private void handleCancelButtonWidgetSelected() {
		// close sends SWT.Close and then disposes the shell, which ends the loop in open with a
		// null result.
		result = null;
		shell.close();
	}
	
	protected void handleForTestingComboWidgetSelected() {		
		// The next test label and picker are shown only while the selected id equals YES.
		nextTestDateTime.setVisible(forTestingCombo.getSelectedId() == YesNo.YES.longValue());
		nextTestLbl.setVisible(forTestingCombo.getSelectedId() == YesNo.YES.longValue());
	}

}
