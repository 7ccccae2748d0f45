/*
 * Modal dialog that creates or renames one entry of a dictionary whose class is given to the
 * constructor. open builds the window, fills the name field from the given entry or from a new
 * instance of that class, then runs the event loop until the window is disposed and returns the
 * result. OK writes the name, sets the sort order and active flag, saves through
 * DictionaryManager, reads the saved entry back and disposes the window. Cancel and the title
 * bar's close both leave the result null, so the caller gets either the saved entry or null.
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

import pl.lorrilin.ewplus.entity.dictionary.Dictionary;
import pl.lorrilin.ewplus.managers.DictionaryManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.TextExt;

public class DictionaryEditDialog<T extends Dictionary> extends Dialog {
	
	/**
	 * The entry being edited, then the saved copy; null on return means the user cancelled.
	 */
	private T result;
	
	/**
	 * Used to build a new entry when open gets null and to read the entry back after saving.
	 */
	private Class clazz;
	private String dictionaryName;
	private Shell shell;
	private TextExt nameText;
	private Composite buttonComposite;

	public DictionaryEditDialog(Shell parent, Class clazz, String dictionaryName) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Element slownika " + dictionaryName);
		
		this.clazz = clazz;
		this.dictionaryName = dictionaryName;
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shell.addListener(SWT.Close, event -> result = null);
		// The window has a fixed starting size; the layout places the field and buttons inside it.
		shell.setSize(546, 109);
		shell.setText("Element słownika " + dictionaryName);
		shell.setLayout(new GridLayout(2, false));
		
		Label lblNazwa = new Label(shell, SWT.NONE);
		lblNazwa.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNazwa.setText("Nazwa");
		
		nameText = new TextExt(shell, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		buttonComposite = new Composite(shell, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout(2, false);
		gl_buttonComposite.marginWidth = 0;
		gl_buttonComposite.marginHeight = 0;
		buttonComposite.setLayout(gl_buttonComposite);
		// The button row spans both columns and sits at the right.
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
	public T open(T dictionary) {
		// Contents must exist before updateFields writes the name field; the loop below blocks
		// until OK disposes the window or it is closed.
		createContents();
		shell.open();
		shell.layout();
		updateFields(dictionary);
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void updateFields(T dictionary) {
		if (dictionary == null) {
			try {
				// Needs an accessible no-argument constructor on the class; if creation fails the
				// exception is only printed and result keeps its earlier value.
				result = (T)clazz.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			nameText.setText("");
		} else {
			result = dictionary;
			// An entry without a name shows an empty field.
			nameText.setText(
					dictionary.getName() == null ?
							"" :
								dictionary.getName());
		}
	}

	private boolean updateDictionary() {
		// The name is taken as typed, empty included; this method returns true in every case, so
		// OK always goes on to save.
		result.setName(nameText.getText());
		return true;
	}

	private void handleOkButtonWidgetSelected() {
		if (updateDictionary()) {
			DictionaryManager dictionaryManager = new DictionaryManager();
			try {
				// A new entry gets the sort order 0, an edited one keeps its own; every save marks
				// the entry active.
				if (result.getSortorder() == null) {
					result.setSortorder(0L);
				}
				result.setActive(true);
				// The saved entry is read back under the id the save returns: a name that was
				// removed before brings back its old entry, whose id the caller selects.
				result = (T) dictionaryManager.getDictionaryEntry(clazz, dictionaryManager.saveDictionaryEntry(result));
			} catch (Exception e) {
				ExceptionHandler.warning(
						shell,
						"Błąd podczas zapisu elementu slownika do bazy danych.",
						e.getLocalizedMessage());
				// The dialog stays open: the entry is not saved.
				return;
			}
			shell.dispose();
		}
	}

	private void handleCancelButtonWidgetSelected() {
		// close also fires the Close listener, which clears result again before the window goes
		// away.
		result = null;
		shell.close();
	}
}
