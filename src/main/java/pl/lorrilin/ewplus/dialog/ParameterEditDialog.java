/*
 * Shows a modal window with one text box prefilled with a parameter value, and returns the edited
 * text, or null when the user cancels. open builds the widgets through createContents, fills the
 * box, then runs its own event loop until the shell is disposed. Only the Zmień listener writes
 * result, copying the box text before closing the shell, so that is the one path that returns a
 * non-null value.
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

public class ParameterEditDialog extends Dialog {

	/**
	 * Stays null until Zmień is pressed; open clears it first, so a cancelled edit returns null
	 * even when the same instance is reused.
	 */
	protected String 					result;
	protected Shell 					shlZmianaParametru;
	private Text 						valueText;

	public ParameterEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("SWT Dialog");
	}

	/**
	 * value must not be null, since SWT's Text.setText throws on a null argument. Closing from the
	 * title bar, like Anuluj, leaves result null.
	 */
	public String open(String value) {
		result = null;
		createContents();
		valueText.setText(value);
		shlZmianaParametru.open();
		shlZmianaParametru.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until a button or the title bar closes the shell; close disposes it,
		// which ends the loop.
		while (!shlZmianaParametru.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shlZmianaParametru = new Shell(getParent(), getStyle());
		shlZmianaParametru.setSize(450, 108);
		shlZmianaParametru.setText("Zmiana parametru");
		// Two columns: the label and text box share the first row, and the button strip spans both
		// columns below them.
		shlZmianaParametru.setLayout(new GridLayout(2, false));

		Label lblWartoscParametru = new Label(shlZmianaParametru, SWT.NONE);
		lblWartoscParametru.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblWartoscParametru.setText("Wartość parametru");

		valueText = new Text(shlZmianaParametru, SWT.BORDER);
		valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Composite composite = new Composite(shlZmianaParametru, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		// Grabs the spare space and aligns right and bottom, so the two buttons sit in the lower
		// right corner.
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, true, 2, 1));

		Button changeButton = new Button(composite, SWT.NONE);
		changeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				// Read before close, because the Text widget is disposed together with the shell.
				result = valueText.getText();
				shlZmianaParametru.close();
			}
		});
		GridData gd_changeButton = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
		gd_changeButton.widthHint = 75;
		changeButton.setLayoutData(gd_changeButton);
		changeButton.setText("Zmień");

		Button cancelButton = new Button(composite, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				shlZmianaParametru.close();
			}
		});
		GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
		gd_cancelButton.widthHint = 75;
		cancelButton.setLayoutData(gd_cancelButton);
		cancelButton.setText("Anuluj");
	}
}
