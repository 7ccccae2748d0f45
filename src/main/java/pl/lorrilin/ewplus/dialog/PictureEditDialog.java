/*
 * Lets the user pick a file and describe it, then records it as a Picture linked to an element and
 * copies the file into the program's document store. open builds the widgets, stamps the current
 * time into the read-only date box and runs a modal loop. The "..." button fills the path through
 * a file chooser. OK runs updatePicture to validate the boxes and build the Picture, then saves it
 * through DBManager and copies the file under the returned id. open returns the saved Picture
 * after a successful OK, and null after Anuluj or a title bar close.
 */
package pl.lorrilin.ewplus.dialog;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.entity.Picture;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;
import pl.lorrilin.ewplus.widgets.TextExt;

public class PictureEditDialog extends Dialog {

	/**
	 * Minute precision: open formats the current time with it and updatePicture parses that same
	 * text back, so seconds never reach the stored add date. Being static, it is shared by all
	 * instances.
	 */
	private static final SimpleDateFormat 		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Set by open and copied into each Picture that updatePicture builds.
	 */
	private Long 								elementId;
	
	/**
	 * Rebuilt on every OK press. If validation or saving fails the dialog stays open, and a later
	 * Anuluj or close resets it to null.
	 */
	private Picture 							result;
	private Shell 								shlInstrukcja;
	private Text 								addDateText;
	private TextExt 							remarkText;
	private Text 								filenameText;
	private Composite 							buttonComposite;

	public PictureEditDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Plik");
	}
	
	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlInstrukcja = new Shell(getParent(), getStyle());
		// Closing the window from its title bar cancels, as Anuluj does; OK disposes the shell.
		shlInstrukcja.addListener(SWT.Close, event -> result = null);
		shlInstrukcja.setSize(419, 370);
		shlInstrukcja.setText("Instrukcja");
		// Three columns: label, path box and "..." button form the file row, while the date and
		// description boxes span two columns and the button strip spans all three.
		shlInstrukcja.setLayout(new GridLayout(3, false));
		{
			Label lblDataDodania = new Label( shlInstrukcja, SWT.NONE );
			lblDataDodania.setLayoutData( new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1) );
			lblDataDodania.setText("Data dodania");
		}
		{
			addDateText = new Text( shlInstrukcja, SWT.BORDER );
			// Read-only, so the text updatePicture parses is always the one open wrote.
			addDateText.setEditable(false);
			addDateText.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1) );
		}
		{
			Label filenameLbl = new Label(shlInstrukcja, SWT.NONE);
			filenameLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			filenameLbl.setText("Plik");
		}
		{
			filenameText = new Text( shlInstrukcja, SWT.BORDER );
			// Read-only, so a path can only arrive through the file chooser.
			filenameText.setEditable(false);
			filenameText.setLayoutData( new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1) );
		}
		{
			Button btnFileButton = new Button(shlInstrukcja, SWT.NONE);
			btnFileButton.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected( SelectionEvent event ) {
					handleFileButtonWidgetSelected();
				}
			});
			GridData gd_btnFileButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_btnFileButton.widthHint = 30;
			btnFileButton.setLayoutData( gd_btnFileButton );
			btnFileButton.setText( "..." );
		}
		{
			Label remarkLbl = new Label( shlInstrukcja, SWT.NONE );
			remarkLbl.setLayoutData( new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1) );
			remarkLbl.setText( "Opis" );
		}
		{
			remarkText = new TextExt( shlInstrukcja, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI );
			GridData gd_remarksText = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
			gd_remarksText.heightHint = 55;
			gd_remarksText.minimumHeight = 55;
			remarkText.setLayoutData(gd_remarksText);
		}
		{
			buttonComposite = new Composite( shlInstrukcja, SWT.NONE );
			GridLayout gl_buttonComposite = new GridLayout( 2, false );
			gl_buttonComposite.marginWidth = 0;
			gl_buttonComposite.marginHeight = 0;
			buttonComposite.setLayout( gl_buttonComposite );
			buttonComposite.setLayoutData( new GridData( SWT.RIGHT, SWT.FILL, false, false, 3, 1 ) );
		}
		{
			Button okButton = new Button(buttonComposite, SWT.NONE );
			okButton.addSelectionListener( new SelectionAdapter() {
				@Override
				public void widgetSelected( SelectionEvent event ) {
					handleOkButtonWidgetSelected();
				}
			});
			GridData gd_okButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_okButton.widthHint = 75;
			okButton.setLayoutData(gd_okButton);
			okButton.setBounds(0, 0, 75, 25);
			okButton.setText("OK");
		}
		{
			Button cancelButton = new Button(buttonComposite, SWT.NONE );
			cancelButton.addSelectionListener( new SelectionAdapter() {
				@Override
				public void widgetSelected( SelectionEvent event ) {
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
	 * elementId is stored after the shell opens but before the loop dispatches any events, so the
	 * OK handler always sees it.
	 */
	public Picture open( Long elementId ) {
		createContents();
		shlInstrukcja.open();
		shlInstrukcja.layout();
		this.elementId = elementId;

		addDateText.setText( dateFormat.format( new Date() ) );
		
		Display display = getParent().getDisplay();
		while (!shlInstrukcja.isDisposed()) {
			if ( !display.readAndDispatch() ) {
				display.sleep();
			}
		}
		return result;
	}
	
	/**
	 * Shows a message and returns false at the first failing check, in the order add date, file,
	 * description. On success result holds the element id, add date, the full chosen path as file
	 * name, the description and the logged-in user's description.
	 */
	private boolean updatePicture() {

		result = new Picture();
		result.setElementid( elementId );

		try {
			result.setDatadodania( dateFormat.parse( addDateText.getText() ) );
		} catch ( ParseException e ) {
			ExceptionHandler.warning( shlInstrukcja, "Błąd parsowania daty dodania.", e.getLocalizedMessage() );
			return false;
		}

		if ( Strings.isNullOrEmpty( filenameText.getText() ) ) {
			ExceptionHandler.info( shlInstrukcja, "Pole Plik nie może być puste.");
			return false;
		}
		result.setNazwapliku( filenameText.getText() );

		if ( Strings.isNullOrEmpty( remarkText.getText() ) ) {
			ExceptionHandler.info( shlInstrukcja, "Pole Opis nie może być puste.");
			return false;
		}
		result.setOpis( remarkText.getText() );

		result.setUpdateperson( LoginContext.getInstance().getDescription() );

		return true;
	}

	/**
	 * Order matters: the record is saved first because its id names the copied file. For example,
	 * docId 42 and "C:\docs\a.pdf" copy the file to <storage>/docs/42_a.pdf.
	 */
	private void handleOkButtonWidgetSelected() {

		if (updatePicture()) {
			DBManager dbManager = new DBManager();
			Long docId = null;
			String fullPath = filenameText.getText();
			// Splits on backslashes and slashes, each optionally preceded by a colon.
			// "C:\docs\a.pdf" gives ["C", "docs", "a.pdf"] and "/home/docs/a.pdf" gives ["", "home",
			// "docs", "a.pdf"], so fileName is "a.pdf".
			String[] splitted = fullPath.split(":?[\\\\/]" );
			String fileName = splitted[splitted.length - 1];
			
			try 
			{
				// Replaces the full path set by updatePicture with the bare name; the full path
				// stays in fullPath as the copy source.
				result.setNazwapliku( fileName );
				docId = dbManager.savePicture( result );
				
				String docsPath = DbContext.getInstance().getFileStorage() + "/docs";
				File theDir = new File( docsPath );
				// mkdir creates only the docs folder itself, not a missing storage folder above
				// it.
				if ( !theDir.exists() ) {
			    	theDir.mkdir();
				}
				File from = new File( fullPath );
				File to = new File( docsPath + "/" + docId + "_" + fileName );

				Files.copy( from, to );
			} 
			catch (Exception e) {
				// Any failure, a failed copy after the record was saved included, keeps the dialog
				// open.
				ExceptionHandler.warning(shlInstrukcja, "Bład podczas zapisu pliku do bazy danych.", e.getLocalizedMessage());
				return;
			}

			// dispose, unlike close, sends no SWT.Close event, so the close listener leaves result
			// set and open returns the saved Picture.
			shlInstrukcja.dispose();
		}
	}

	private void handleCancelButtonWidgetSelected() {
		result = null;
		shlInstrukcja.close();
	}

	protected void handleFileButtonWidgetSelected() {
		
		FileDialog fd = new FileDialog( shlInstrukcja, SWT.OPEN );
		fd.setText("Wybierz plik");
		String fileName = fd.open();
		// A null return means the chooser was cancelled, so the previous path stays in the box.
		if ( fileName != null ) {
			filenameText.setText( fileName );
		}
	}

}
