/*
 * Shows an SWT window that lists users by name from the database and lets the operator add, edit
 * or remove them. open builds the widgets, fills the table through loadTableData and then runs the
 * event loop until the shell is disposed. Each table row keeps its User as item data, and the edit
 * and remove handlers read it back from the first selected row. Add and edit hand off to
 * UserEditDialog and reload the whole table only when the dialog returns a non-null user, while
 * remove deletes in the database and then drops just the selected row.
 */
package pl.lorrilin.ewplus.windows;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.dialog.UserEditDialog;
import pl.lorrilin.ewplus.entity.User;
import pl.lorrilin.ewplus.managers.DBManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

public class UsersWindow {

	/**
	 * Both cursors belong to this window and are disposed in open once the event loop ends,
	 * because SWT cursors hold native resources.
	 */
	private final Cursor waitingCursor = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);

	protected Shell shlUsers;
	private Table usersTable;

	/** Open the window. */
	public void open() {
		Display display = Display.getDefault();
		createContents();
		loadTableData();
		shlUsers.open();
		shlUsers.layout();
		// Blocks until the shell is disposed, whether by the close button or the window frame;
		// every button handler runs from inside this loop.
		while (!shlUsers.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		waitingCursor.dispose();
		arrowCursor.dispose();
	}

	/** Load data to table. */
	private void loadTableData() {
		// The wait cursor shows only while the database read and the table fill run synchronously
		// on the UI thread.
		shlUsers.setCursor(waitingCursor);
		// Load data to table from DB
		DBManager dbManager = new DBManager();
		List<User> list = dbManager.getUsers();
		// Fill table
		populateEntriesTable(list);

		shlUsers.setCursor(arrowCursor);
	}

	/** Fill table. */
	private void populateEntriesTable(List<User> list) {
		// Clearing first makes each call a full refresh, so reloading after an add or edit does
		// not duplicate rows.
		usersTable.removeAll();
		for (User user : list) {
			TableItem item = new TableItem(usersTable, SWT.NONE);
			item.setText(new String[] { user.getName() });
			// Storing the User lets the handlers recover the entity from a row without querying
			// again.
			item.setData(user);
		}
	}

	/** Handle add button selection. */
	protected void handleAddButtonWidgetSelected() {
		UserEditDialog dialog = new UserEditDialog(shlUsers);
		// Passing null asks the dialog for a new user; a non-null return triggers a full reload so
		// the new row appears.
		User newUser = dialog.open(null);
		if (newUser != null) {
			loadTableData();
		}
	}

	/** Handle edit button selection. */
	protected void handleEditButtonWidgetSelected() {
		if (usersTable.getSelectionCount() > 0) {
			// We have selection
			UserEditDialog dialog = new UserEditDialog(shlUsers);
			// The table has no SWT.MULTI style, so at most one row is selected and index 0 is that
			// row.
			User returnUser = dialog.open((User) usersTable.getSelection()[0].getData());
			if (returnUser != null) {
				loadTableData();
			}
		} else {
			MessageBox dialog = new MessageBox(shlUsers, SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby edytować użytkownika, najpierw zaznacz go na liście.");
			dialog.open();
		}
	}

	/** Handle remove button selection. */
	protected void handleRemoveButtonWidgetSelected() {
		if (usersTable.getSelectionCount() > 0) {
			// We have selection
			User user = (User) usersTable.getSelection()[0].getData();
			// The match is exact and case-sensitive, so a user named "Admin" would not be blocked
			// by this check.
			if (user.getName().equals("admin")) {
				MessageBox dialog = new MessageBox(shlUsers, SWT.ICON_INFORMATION | SWT.OK);
				dialog.setText("Uwaga");
				dialog.setMessage("Nie możesz usunąć użytkownika admin.");
				dialog.open();
				return;
			}
			// Ask user if he sure to remove selected user
			MessageBox askDialog = new MessageBox(shlUsers, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usunąć zaznaczonego użytkownika?");
			int response = askDialog.open();
			if (response == SWT.YES) {
				DBManager dbManager = new DBManager();
				try {
					dbManager.removeUser(user);
					// The row is removed only after removeUser returns without throwing.
					// getSelectionIndex points at the same single row whose User was read above,
					// so the table needs no reload.
					usersTable.remove(usersTable.getSelectionIndex());
					MessageBox dialog = new MessageBox(shlUsers, SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText("Uwaga");
					dialog.setMessage("Użytkownik usunięty.");
					dialog.open();
				} catch (Exception e) {
					// On failure the table stays unchanged and the exception's localized message
					// is passed along as the warning detail.
					ExceptionHandler.warning(shlUsers, "Bład podczas usuwania z bazy danych.", e.getLocalizedMessage());
				}
			}
		} else {
			MessageBox dialog = new MessageBox(shlUsers, SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby usunąć użytkownika, najpierw zaznacz go na liście.");
			dialog.open();
		}
	}

	/** Create contents of the window. */
	protected void createContents() {
		shlUsers = new Shell();
		shlUsers.setSize(494, 493);
		shlUsers.setText("Użytkownicy");
		// The grid has three columns. The table spans all three, the button composite takes two on
		// the second row, and the labels below pad the grid so the close button sits alone in the
		// right column of the third row.
		shlUsers.setLayout(new GridLayout(3, false));

		usersTable = new Table(shlUsers, SWT.BORDER | SWT.FULL_SELECTION);
		usersTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		usersTable.setHeaderVisible(true);
		usersTable.setLinesVisible(true);

		TableColumn nameColumn = new TableColumn(usersTable, SWT.NONE);
		nameColumn.setWidth(250);
		nameColumn.setText("Nazwa");

		Composite composite = new Composite(shlUsers, SWT.NONE);
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		Button dodajButton = new Button(composite, SWT.NONE);
		dodajButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleAddButtonWidgetSelected();
			}
		});
		GridData gd_dodajButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_dodajButton.widthHint = 75;
		dodajButton.setLayoutData(gd_dodajButton);
		dodajButton.setText("Dodaj");

		Button edytujButton = new Button(composite, SWT.NONE);
		edytujButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleEditButtonWidgetSelected();
			}
		});
		GridData gd_edytujButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_edytujButton.widthHint = 75;
		edytujButton.setLayoutData(gd_edytujButton);
		edytujButton.setText("Edytuj");

		Button usunButton = new Button(composite, SWT.NONE);
		usunButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemoveButtonWidgetSelected();
			}
		});
		GridData gd_usunButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_usunButton.widthHint = 75;
		usunButton.setLayoutData(gd_usunButton);
		usunButton.setText("Usuń");
		// The first label fills column 3 of row 2, and the next two fill columns 1 and 2 of row 3,
		// leaving column 3 for the close button.
		new Label(shlUsers, SWT.NONE);
		new Label(shlUsers, SWT.NONE);
		new Label(shlUsers, SWT.NONE);

		Button closeButton = new Button(shlUsers, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlUsers.close();
			}
		});
		// Right alignment inside the third column pushes the fixed 75-pixel button to the shell's
		// right edge.
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Zamknij");
	}
}
