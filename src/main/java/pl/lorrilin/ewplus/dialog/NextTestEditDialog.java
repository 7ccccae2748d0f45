/*
 * Small modal picker for a next test date. Each open variant builds the shell, centers it on the
 * display and blocks in the event loop until the shell closes. open() returns the picker's text,
 * while open(Date) preselects the given date and returns the picked Date. Both results are set
 * only by OK, which then closes the shell; if the shell goes away any other way, the result is
 * null.
 */
package pl.lorrilin.ewplus.dialog;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import pl.lorrilin.ewplus.widgets.DateTimeExt;

public class NextTestEditDialog extends Dialog {

	private Shell shlNextTestDate;
	private DateTimeExt nextTestDate;	
	private String result = null;
	private Date resultDate = null;
	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public NextTestEditDialog(Shell parent) {				
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		setText("Data następnego badania");
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// The shell style is fixed here; the style given to the constructor is not used.
		shlNextTestDate = new Shell(getParent(), SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
		shlNextTestDate.setSize(314, 98);
		shlNextTestDate.setText("Data następnego badania");		
		shlNextTestDate.setLayout(new GridLayout(1, false));
		
		nextTestDate = new DateTimeExt(shlNextTestDate, SWT.BORDER | SWT.DROP_DOWN);
		nextTestDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button okButton = new Button(shlNextTestDate, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleOkButtonWidgetSelected();
			}			
		});
		GridData gd_okButton = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_okButton.widthHint = 75;
		okButton.setLayoutData(gd_okButton);
		okButton.setBounds(0, 0, 75, 25);
		okButton.setText("OK");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public String open() {
		createContents();
		shlNextTestDate.open();
		shlNextTestDate.layout();
		Display display = getParent().getDisplay();
		Rectangle rt = display.getBounds();
		// Centered after open using the size set above: on a 1920-pixel-wide display the 314-pixel
		// shell gets x = 960 - 157 = 803.
		shlNextTestDate.setLocation(rt.width / 2 - shlNextTestDate.getSize().x/ 2, rt.height / 2 - shlNextTestDate.getSize().y/ 2);
		while (!shlNextTestDate.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return result;
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Date open(Date date) {
		createContents();
		// The preset date is applied before the shell opens.
		nextTestDate.setDate(date);
		shlNextTestDate.open();
		shlNextTestDate.layout();
		Display display = getParent().getDisplay();
		Rectangle rt = display.getBounds();
		shlNextTestDate.setLocation(rt.width / 2 - shlNextTestDate.getSize().x/ 2, rt.height / 2 - shlNextTestDate.getSize().y/ 2);
		while (!shlNextTestDate.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return resultDate;
	}
	
	private void handleOkButtonWidgetSelected() {
		// Both forms of the choice are stored so that either open variant can return its own.
		result = nextTestDate.getText();
		resultDate = nextTestDate.getDate();
		shlNextTestDate.close();
	}
}
