/*
 * Edits the four text fields of a TestCard (badanacecha, wartoscodniesienia, mpemin, mpemax) in a
 * modal window. open builds the widgets, loads the given card or a fresh one through updateFields,
 * and loops until the shell is disposed. OK copies the boxes into that card with updateTestCard
 * and disposes the shell, so open returns the card. Anuluj or a title bar close sets result to
 * null instead. The caller's card is written only when OK is pressed.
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

import pl.lorrilin.ewplus.entity.TestCard;
import pl.lorrilin.ewplus.widgets.TextExt;

public class TestCardEditDialog extends Dialog {

	/**
	 * From updateFields on, this is the card being edited: the caller's own instance when one was
	 * passed, otherwise a new TestCard.
	 */
	private TestCard 							result;
	private Shell 								shlTestCard;
	private TextExt 							wartoscOdniesieniaText;
	private TextExt 							badanaCechaText;
	private Label 								wartoscOdniesieniaLbl;
	private Composite 							buttonComposite;
	private Label 								lblMpeMin;
	private Label 								lblMpeMax;
	private TextExt 							mpeMinText;
	private TextExt 							mpeMaxText;
	private Label 								spacerLabel;

	public TestCardEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Pozycja karty badania");
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlTestCard = new Shell( getParent(), getStyle() );
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shlTestCard.addListener(SWT.Close, event -> result = null);
		shlTestCard.setSize(546, 262);
		shlTestCard.setText("Pozycja karty badania");
		// Two columns of label and box, closed off by a filler and spacer pair and by the button
		// strip spanning both columns.
		shlTestCard.setLayout(new GridLayout(2, false));
		
		Label lblBadanaCecha = new Label(shlTestCard, SWT.NONE);
		lblBadanaCecha.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBadanaCecha.setText("Badana cecha");
		
		badanaCechaText = new TextExt(shlTestCard, SWT.BORDER);
		badanaCechaText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		wartoscOdniesieniaLbl = new Label(shlTestCard, SWT.NONE);
		wartoscOdniesieniaLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		wartoscOdniesieniaLbl.setText("Wartość odniesienia");
		
		wartoscOdniesieniaText = new TextExt(shlTestCard, SWT.BORDER);
		wartoscOdniesieniaText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		lblMpeMin = new Label(shlTestCard, SWT.NONE);
		lblMpeMin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMpeMin.setText("MPE min");
		
		mpeMinText = new TextExt(shlTestCard, SWT.BORDER);
		mpeMinText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		lblMpeMax = new Label(shlTestCard, SWT.NONE);
		lblMpeMax.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMpeMax.setText("MPE max");
		
		mpeMaxText = new TextExt(shlTestCard, SWT.BORDER);
		mpeMaxText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Empty filler for the first column, so that spacerLabel lands in the second column.
		new Label(shlTestCard, SWT.NONE);

		spacerLabel = new Label(shlTestCard, SWT.NONE);
		// Grabs the spare vertical space, pushing the button strip to the bottom when the shell is
		// taller than its contents.
		spacerLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		{
			buttonComposite = new Composite(shlTestCard, SWT.NONE);
			GridLayout gl_buttonComposite = new GridLayout(2, false);
			gl_buttonComposite.marginWidth = 0;
			gl_buttonComposite.marginHeight = 0;
			buttonComposite.setLayout(gl_buttonComposite);
			buttonComposite .setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 2, 1));
		}
		{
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
			okButton.setText( "OK" );
		}
		{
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
	}

	/**
	 * Pass null to create a new card. When a card is passed, OK returns that same instance with
	 * its fields overwritten, so the caller's object already holds the edits.
	 */
	public TestCard open( TestCard testCard ) {
		createContents();
		shlTestCard.open();
		shlTestCard.layout();
		// Called after the shell is opened.
		updateFields( testCard );

		Display display = getParent().getDisplay();
		while ( !shlTestCard.isDisposed() ) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	private void updateFields( TestCard testCard ) {

		// A new card starts with every box empty.
		if ( testCard == null ) {
			
			result = new TestCard();
			badanaCechaText.setText( "" );
			wartoscOdniesieniaText.setText( "" );
			mpeMinText.setText( "" );
			mpeMaxText.setText( "" );
		}
		else {
			result = testCard;
			// Null fields are shown as empty boxes, and OK writes the boxes' text back, so a field
			// that was null returns holding the empty box's text rather than null.
			badanaCechaText.setText( testCard.getBadanacecha() == null ? "" : testCard.getBadanacecha() );
			wartoscOdniesieniaText.setText( testCard.getWartoscodniesienia() == null ? "" : testCard.getWartoscodniesienia() );
			mpeMinText.setText( testCard.getMpemin() == null ? "" : testCard.getMpemin() );
			mpeMaxText.setText( testCard.getMpemax() == null ? "" : testCard.getMpemax() );
		}
	}

	/**
	 * Copies all four boxes into result as typed, with no checks. It always returns true, so OK
	 * always closes the dialog.
	 */
	private boolean updateTestCard() {
		result.setBadanacecha( badanaCechaText.getText() );
		result.setWartoscodniesienia( wartoscOdniesieniaText.getText() );
		result.setMpemin( mpeMinText.getText() );
		result.setMpemax( mpeMaxText.getText() );
		return true;
	}

	private void handleOkButtonWidgetSelected() {
		if ( updateTestCard() ) {
			// dispose sends no SWT.Close event, so result survives for open to return.
			shlTestCard.dispose();
		}
	}

	private void handleCancelButtonWidgetSelected() {
		// open then returns null, and a card the caller passed in is unchanged, since only
		// updateTestCard writes to it.
		result = null;
		shlTestCard.close();
	}
}
