/*
 * Shows three application parameters (the yellow-field day range, the Ctrl-K symbols and the
 * next-test-date mode) in a table and lets the user change the selected one. open builds the
 * widgets with createContents, then runs the SWT event loop until the shell is disposed, so the
 * caller is blocked while the window is open. Each row's value is read from the LoginContext
 * singleton. A change goes through ParameterEditDialog, is written with DBManager, then copied
 * into LoginContext, and the row is redrawn from LoginContext.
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
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.dialog.ParameterEditDialog;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class ParameterWindow {

	protected Shell shlParametryAplikacji;
	private Table table;
	/**
	 * Row references are kept so the change handler can rewrite one row's text in place instead of
	 * rebuilding the table.
	 */
	private TableItem yellowFieldDaysItem;
	private TableItem symbolsItem;
	private TableItem nextTestDateModeItem;

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		// The shell must exist before the loop below, which runs until the close button or the
		// window frame disposes it.
		createContents();
		shlParametryAplikacji.open();
		shlParametryAplikacji.layout();
		while (!shlParametryAplikacji.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		shlParametryAplikacji = new Shell();
		shlParametryAplikacji.setSize(600, 300);
		shlParametryAplikacji.setText("Parametry aplikacji");
		// Two grid columns: the change button with a filler label, then the table spanning both,
		// then a filler with the close button on the right.
		shlParametryAplikacji.setLayout(new GridLayout(2, false));

		Button changeButton = new Button(shlParametryAplikacji, SWT.NONE);
		changeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				handleChangeButtonWidgetSelected();
			}

		});
		GridData gd_changeButton = new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 1, 1);
		gd_changeButton.widthHint = 75;
		changeButton.setLayoutData(gd_changeButton);
		changeButton.setText("Zmień");

		new Label(shlParametryAplikacji, SWT.NONE);

		table = new Table(shlParametryAplikacji, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		TableColumn nazwaColumn = new TableColumn(table, SWT.NONE);
		nazwaColumn.setWidth(350);
		nazwaColumn.setText("Nazwa");

		TableColumn valueColumn = new TableColumn(table, SWT.NONE);
		valueColumn.setWidth(100);
		valueColumn.setText("Wartość");

		TableColumn dataTypeColumn = new TableColumn(table, SWT.NONE);
		dataTypeColumn.setWidth(100);
		dataTypeColumn.setText("Typ danych");

		// Row order matters: handleChangeButtonWidgetSelected picks the parameter by row index,
		// with 0, 1 and 2 matching yellowFieldDaysItem, symbolsItem and nextTestDateModeItem.
		yellowFieldDaysItem = new TableItem(table, SWT.NONE);
		// Each row holds three cells, in column order: name, current value and data-type label.
		yellowFieldDaysItem.setText(new String[] { "Zakres żółtego pola (dni)",
				String.valueOf(LoginContext.getInstance().getYellowFieldDays()),
				"Integer" });

		symbolsItem = new TableItem(table, SWT.NONE);
		symbolsItem.setText(new String[] { "Symbole dostępne przez Ctrl-K",
				String.valueOf(LoginContext.getInstance().getSymbols()),
				"String" });

		nextTestDateModeItem = new TableItem(table, SWT.NONE);
		nextTestDateModeItem.setText(new String[] {"Tryb daty następnego badania (AUTO, END, MANU)", 
				String.valueOf(LoginContext.getInstance().getNextTestDateMode()), 
				"String"});
		
		new Label(shlParametryAplikacji, SWT.NONE);

		Button closeButton = new Button(shlParametryAplikacji, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shlParametryAplikacji.close();
			}
		});
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Zamknij");

	}

	/**
	 * With no row selected, getSelectionIndex returns -1, no branch matches, and the dialog is
	 * created but never opened.
	 */
	protected void handleChangeButtonWidgetSelected() {

		ParameterEditDialog dialog = new ParameterEditDialog(
				shlParametryAplikacji);
		if (table.getSelectionIndex() == 0) {

			String result = dialog.open(String.valueOf(LoginContext
					.getInstance().getYellowFieldDays()));
			// A null result from the dialog leaves the stored value, LoginContext and the row
			// unchanged.
			if (result != null) {

				try {
					// parseInt rejects text such as "7d" or " 7" (nothing is trimmed here), so the
					// catch block runs before anything is stored.
					int days = Integer.parseInt(result);
					DBManager dbManager = new DBManager();
					// The database is written before LoginContext; if this call throws, the catch
					// block runs and the in-memory value and the row keep their old contents.
					dbManager.setYellowFieldDays(days);
					LoginContext.getInstance().setYellowFieldDays(days);

					yellowFieldDaysItem
							.setText(new String[] {
									"Zakres żółtego pola (dni)",
									String.valueOf(LoginContext.getInstance()
											.getYellowFieldDays()), "Integer" });

				} catch (Exception e) {
					// Any exception in the try block, from parsing or from the database, ends here
					// with the same warning and the exception's message as detail.
					ExceptionHandler
							.warning(new Shell(),
									"Nieprawidłowa wartość. Zakres żółtego pola musi być liczbą całkowitą.",
									e.getLocalizedMessage());
				}
			}

		} else if (table.getSelectionIndex() == 1) {

			String result = dialog.open(String.valueOf(LoginContext
					.getInstance().getSymbols()));
			if (result != null) {
				// Symbols are stored exactly as entered, with no trimming or validation.
				DBManager dbManager = new DBManager();
				dbManager.setSymbols(result);
				LoginContext.getInstance().setSymbols(result);
				symbolsItem.setText(new String[] {
						"Symbole dostępne przez Ctrl-K",
						String.valueOf(LoginContext.getInstance().getSymbols()),
						"String" });
			}

		}  else if (table.getSelectionIndex() == 2) {

			String result = dialog.open(String.valueOf(LoginContext
					.getInstance().getNextTestDateMode()));
			if (result != null) {
				// Trimming lets " AUTO " pass and be stored as "AUTO"; the comparison is
				// case-sensitive, so "auto" is rejected.
				result = result.trim();
				if (!"AUTO".equals(result) && !"END".equals(result) &&
				    !"MANU".equals(result)) {
					// An invalid mode is only reported; nothing is written to the database or
					// LoginContext.
					ExceptionHandler
					.warning(new Shell(),
							"Nieprawidłowy tryb. Lista dopuszczalnych trybów: AUTO, END, MANU.",
							result);
				} else {
					DBManager dbManager = new DBManager();
					dbManager.setNextTestDateMode(result);
					LoginContext.getInstance().setNextTestDateMode(result);
					nextTestDateModeItem.setText(new String[] {
							"Tryb daty następnego badania (AUTO, END, MANU)",
							String.valueOf(LoginContext.getInstance().getNextTestDateMode()),
							"String" });
				}
			}

		}
		
	}

}
