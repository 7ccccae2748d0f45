/*
 * Shows a modal SWT window for creating or editing one test card template entry, with four
 * free-text fields and OK and Anuluj buttons. open builds the widgets and fills them from the
 * given template, or from a fresh one tied to the given group id. It then runs the event loop
 * until the shell is disposed and returns the result field. OK copies the texts into that same
 * object and saves it through DBManager, disposing the shell only if the save succeeds. Anuluj, or
 * closing the window, sets the result to null first, so the caller gets either the saved object or
 * null.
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

import pl.lorrilin.ewplus.entity.TestCardTemplate;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.TextExt;

public class TestCardTemplateEditDialog extends Dialog {

	/**
	 * Group a newly created template is assigned to; open sets it before updateFields reads it.
	 */
	private Long 				groupId;
	/**
	 * Object handed back by open: the caller's own template when editing, a new one when creating,
	 * or null after a cancel.
	 */
	private TestCardTemplate 	result;
	private Shell 				shlTestCardTemplate;
	
	private TextExt badanaCechaText;
	private TextExt wartoscOdniesieniaText;
	private TextExt mpeMinText;
	private TextExt mpeMaxText;
	private Label lblMpeMin;
	private Label lblMpeMax;
	
	private Label wartoscOdniesieniaLbl;
	private Composite buttonComposite;

	/**
	 * Application-modal, so the rest of the UI is blocked while open runs its event loop.
	 */
	public TestCardTemplateEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Element szablonu karty badania");
	}

	private void createContents() {
		shlTestCardTemplate = new Shell(getParent(), getStyle());
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shlTestCardTemplate.addListener(SWT.Close, event -> result = null);
		shlTestCardTemplate.setSize(546, 240);
		shlTestCardTemplate.setText("Element szablonu karty badania");
		// Two columns: each row holds a right-aligned label and then its field, and the button row
		// spans both columns.
		shlTestCardTemplate.setLayout(new GridLayout(2, false));
		
		Label lblBadanaCecha = new Label(shlTestCardTemplate, SWT.NONE);
		lblBadanaCecha.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBadanaCecha.setText("Badana cecha");
			
		badanaCechaText = new TextExt(shlTestCardTemplate, SWT.BORDER);
		badanaCechaText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		wartoscOdniesieniaLbl = new Label(shlTestCardTemplate, SWT.NONE);
		wartoscOdniesieniaLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		wartoscOdniesieniaLbl.setText("Wartość odniesienia");
			
		wartoscOdniesieniaText = new TextExt(shlTestCardTemplate, SWT.BORDER);
		wartoscOdniesieniaText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		lblMpeMin = new Label(shlTestCardTemplate, SWT.NONE);
		lblMpeMin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMpeMin.setText("MPE min");
					
		mpeMinText = new TextExt(shlTestCardTemplate, SWT.BORDER);
		mpeMinText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			
		lblMpeMax = new Label(shlTestCardTemplate, SWT.NONE);
		lblMpeMax.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMpeMax.setText("MPE max");
		
		mpeMaxText = new TextExt(shlTestCardTemplate, SWT.BORDER);
		mpeMaxText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		buttonComposite = new Composite(shlTestCardTemplate, SWT.NONE);
		GridLayout gl_buttonComposite = new GridLayout(2, false);
		gl_buttonComposite.marginWidth = 0;
		gl_buttonComposite.marginHeight = 0;
		buttonComposite.setLayout(gl_buttonComposite);
		// Spans both grid columns and sits at the right, below the last field.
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
	 * Blocks the caller while pumping SWT events, so it has to run on the parent's display thread.
	 * It returns the saved template, or null when the user cancelled.
	 */
	public TestCardTemplate open(Long groupId, TestCardTemplate testCardTemplate) {
		
		createContents();
		shlTestCardTemplate.open();
		shlTestCardTemplate.layout();

		// Must precede updateFields, which copies this id into a new template; set later, a new
		// template would get a null or earlier group id.
		this.groupId = groupId;
		updateFields(testCardTemplate);
		
		Display display = getParent().getDisplay();
		while (!shlTestCardTemplate.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * A null argument means create: a new template becomes the result and every field is cleared.
	 * Otherwise the given object itself becomes the result, and each null property is shown as
	 * empty text.
	 */
	private void updateFields(TestCardTemplate testCardTemplate) {
		
		if (testCardTemplate == null) {
			result = new TestCardTemplate();
			result.setGrupawyposazenia_id(groupId);
			
			badanaCechaText.setText("");
			wartoscOdniesieniaText.setText("");
			mpeMinText.setText("");
			mpeMaxText.setText("");
		} else {
			// edit the passed instance itself
			result = testCardTemplate;
			
			badanaCechaText.setText(testCardTemplate.getBadanacecha() == null ? "" : testCardTemplate.getBadanacecha());
			wartoscOdniesieniaText.setText(testCardTemplate.getWartoscodniesienia() == null ? "" : testCardTemplate.getWartoscodniesienia());
			mpeMinText.setText(testCardTemplate.getMpemin() == null ? "" : testCardTemplate.getMpemin());
			mpeMaxText.setText(testCardTemplate.getMpemax() == null ? "" : testCardTemplate.getMpemax());
		}
		
	}

	/**
	 * Copies the four texts unchanged, empty strings included, into result. Nothing is validated
	 * and it returns true, so OK always goes on to save.
	 */
	private boolean updateTestCardTemplate() {
		
		result.setBadanacecha(badanaCechaText.getText());
		result.setWartoscodniesienia(wartoscOdniesieniaText.getText());
		result.setMpemin(mpeMinText.getText());
		result.setMpemax(mpeMaxText.getText());
		return true;
	}

	private void handleOkButtonWidgetSelected() {
		
		if (updateTestCardTemplate()) {
			// A new DBManager per click; the save writes result, which when editing is the
			// caller's own object.
			DBManager dbManager = new DBManager();
			try {
				dbManager.saveTestCardTemplate(result);
			} catch (Exception e) {
				ExceptionHandler.warning(shlTestCardTemplate, "Błąd podczas zapisu elementu szablonu karty badania do bazy danych.", e.getLocalizedMessage());
				// The dialog stays open: the template is not saved.
				return;
			}
			// Disposing does not raise SWT.Close, so the close listener leaves result set and open
			// returns the saved object.
			shlTestCardTemplate.dispose();
		}
	}

	private void handleCancelButtonWidgetSelected() {
		
		// Cleared before close, because close raises SWT.Close, whose listener nulls it again; the
		// shell then disposes and the loop in open ends.
		result = null;
		shlTestCardTemplate.close();
	}

}
