/*
 * Builds a "Raporty" window with an open button, a one-column name table and a close button. open
 * creates the widgets and then runs the SWT event loop until the shell is disposed, so the call
 * returns only after the window closes.
 */
package pl.lorrilin.ewplus.windows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class ReportWindow {

	protected Shell shlRaporty;
	private Table table;

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		shlRaporty.open();
		shlRaporty.layout();
		while (!shlRaporty.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shlRaporty = new Shell();
		shlRaporty.setSize(450, 300);
		shlRaporty.setText("Raporty");
		// Two grid columns: the open button with an empty filler, the table spanning both columns,
		// then a filler with the close button.
		shlRaporty.setLayout(new GridLayout(2, false));
		
		Button openButton = new Button(shlRaporty, SWT.NONE);
		GridData gd_openButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_openButton.widthHint = 75;
		openButton.setLayoutData(gd_openButton);
		openButton.setText("Otw\u00f3rz");
		
		// The filler takes the second cell so the table starts on its own row.
		new Label(shlRaporty, SWT.NONE);
		
		table = new Table(shlRaporty, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		TableColumn nazwaColumn = new TableColumn(table, SWT.NONE);
		nazwaColumn.setWidth(400);
		nazwaColumn.setText("Nazwa");
		
		// This filler takes the first cell of the last row, pushing the close button to the right.
		new Label(shlRaporty, SWT.NONE);
		
		Button closeButton = new Button(shlRaporty, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Closing disposes the shell, which ends the event loop in open.
				shlRaporty.close();
			}
		});
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Zamknij");

	}

}
