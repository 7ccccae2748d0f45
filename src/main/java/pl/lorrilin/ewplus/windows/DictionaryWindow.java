/*
 * Window for browsing and editing dictionary entries of several entity types. open builds the
 * widgets, fills the type combo, loads the table for the selected type, then runs the event loop
 * until the shell is disposed. Each handler maps the combo's current label to an entity class
 * through dictionaryMap, so the labels in the combo and the keys of the map must match. Adding or
 * editing goes through DictionaryEditDialog and then reloads the table from DictionaryManager.
 * Removing deletes through the manager and then drops only the selected row.
 */
package pl.lorrilin.ewplus.windows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.dialog.DictionaryEditDialog;
import pl.lorrilin.ewplus.entity.dictionary.ControlWay;
import pl.lorrilin.ewplus.entity.dictionary.Dictionary;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Producer;
import pl.lorrilin.ewplus.entity.dictionary.Supplier;
import pl.lorrilin.ewplus.entity.dictionary.TestingInstitution;
import pl.lorrilin.ewplus.entity.dictionary.Unit;
import pl.lorrilin.ewplus.managers.DictionaryManager;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

/**
 * Dictionaries handling window
 */
public class DictionaryWindow {

	/**
	 * Both cursors are made when the instance is created and disposed at the end of open, after
	 * the event loop returns.
	 */
	private final Cursor waitingCursor = new Cursor(Display.getDefault(), SWT.CURSOR_WAIT);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);
	protected Shell shlDictionary;
	private Table dictionaryEntryTable;
	/**
	 * Maps each combo label to the entity class that DictionaryManager and the dialog act on;
	 * filled by loadDictionariesList.
	 */
	private Map<String, Class> dictionaryMap;
	Combo dictionaryCombo;

	/**
	 * Open the window.
	 */
	public void open() {
		Display display = Display.getDefault();
		// The order matters: the combo must exist before it is filled, and it needs a selected
		// label before loadTableData can pick a class.
		createContents();
		loadDictionariesList();
		loadTableData();
		shlDictionary.open();
		shlDictionary.layout();
		// open blocks here until the shell is disposed, for example by the close button.
		while (!shlDictionary.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		waitingCursor.dispose();
		arrowCursor.dispose();
	}

	private void loadDictionariesList() {
		// A HashMap iterates in hash order rather than insertion order, so the combo order and the
		// first selected label follow that order.
		dictionaryMap = new HashMap<String, Class>();
		dictionaryMap.put("Rodzaj kontroli", ControlWay.class);
		dictionaryMap.put("Pracownik", Employee.class);
		dictionaryMap.put("Grupa wyposa\u017cenia", EquipmentGroup.class);
		dictionaryMap.put("Lokalizacja", Location.class);
		dictionaryMap.put("Producent", Producer.class);
		dictionaryMap.put("Dostawca", Supplier.class);
		dictionaryMap.put("Jednostka", Unit.class);
		dictionaryMap.put("Instytucja badaj\u0105ca", TestingInstitution.class);
		
		for (String name: dictionaryMap.keySet()) {
			dictionaryCombo.add(name);
			// Repeated on every pass, but the net effect is only that item 0 ends up selected.
			dictionaryCombo.select(0);
		}		
	}

	private void loadTableData() {
		// The query runs on the UI thread, so the wait cursor stays shown until the table is
		// filled.
		shlDictionary.setCursor(waitingCursor);
		DictionaryManager dictionaryManager = new DictionaryManager();
		// The combo is read-only, so after the first select its text is always one of the map's
		// keys.
		List<Dictionary> list = dictionaryManager.getDictionary(dictionaryMap.get(dictionaryCombo.getText()));
		populateEntriesTable(list);
		shlDictionary.setCursor(arrowCursor);
	}

	private void populateEntriesTable(List<Dictionary> list) {
		// Clears the old rows first. Each new row keeps its entity as data, which the edit and
		// remove handlers read back.
		dictionaryEntryTable.removeAll();
		for (Dictionary dictionary: list) {
			TableItem item = new TableItem(dictionaryEntryTable, SWT.NONE);
			item.setText(new String[] {dictionary.getName()});
			item.setData(dictionary);
		}
	}

	protected void handleDictionaryComboSelected() {
		loadTableData();
	}

	protected void handleAddButtonWidgetSelected() {
		// open(null) creates a new entry. A non-null result means something was saved, so the
		// table is reloaded.
		DictionaryEditDialog dialog = new DictionaryEditDialog(shlDictionary, dictionaryMap.get(dictionaryCombo.getText()), dictionaryCombo.getText());
		Dictionary newDictionary = (Dictionary) dialog.open(null);
		if (newDictionary != null) {
			loadTableData();
		}
	}

	protected void handleEditButtonWidgetSelected() {
		// The table has no SWT.MULTI style, so at most one row is selected and index 0 is that
		// row.
		if (dictionaryEntryTable.getSelectionCount() > 0) {
			DictionaryEditDialog dialog = new DictionaryEditDialog(shlDictionary, dictionaryMap.get(dictionaryCombo.getText()), dictionaryCombo.getText());
			// The selected row's entity is passed in for editing.
			Dictionary returnDictionary = (Dictionary) dialog.open((Dictionary)dictionaryEntryTable.getSelection()[0].getData());
			if (returnDictionary != null) {
				loadTableData();
			}
		} else {
			MessageBox dialog = new MessageBox(shlDictionary, SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby edytowa\u0107 element, najpierw zaznacz go na li\u015bcie.");
			dialog.open();
		}
	}

	protected void handleRemoveButtonWidgetSelected() {
		if (dictionaryEntryTable.getSelectionCount() > 0) {
			// The entity is read before the confirmation, while the selection is known.
			Dictionary dictionary = (Dictionary) dictionaryEntryTable.getSelection()[0].getData();
			MessageBox askDialog = new MessageBox(shlDictionary, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			askDialog.setText("Pytanie");
			askDialog.setMessage("Czy chcesz usun\u0105\u0107 zaznaczony element s\u0142ownika?");
			int response = askDialog.open();
			if (response == SWT.YES) {
				DictionaryManager dictionaryManager = new DictionaryManager();
				try {
					// The row is removed only after the manager call returns. If it throws, the
					// table is left unchanged and a warning is shown instead.
					dictionaryManager.removeDictionaryEntry(dictionaryMap.get(dictionaryCombo.getText()), dictionary);
					// With single selection, this index is the same row whose entity was just
					// removed.
					dictionaryEntryTable.remove(dictionaryEntryTable.getSelectionIndex());
					
					MessageBox dialog = new MessageBox(shlDictionary, SWT.ICON_INFORMATION | SWT.OK);
					dialog.setText("Uwaga");
					dialog.setMessage("Element usuni\u0119ty.");
					dialog.open();
				} catch (Exception e) {
					ExceptionHandler.warning(shlDictionary, "B\u0142\u0105d podczas usuwania z bazy danych.", e.getLocalizedMessage());
				}
			}
		} else {
			MessageBox dialog = new MessageBox(shlDictionary, SWT.ICON_INFORMATION | SWT.OK);
			dialog.setText("Uwaga");
			dialog.setMessage("Aby usun\u0105\u0107 element, najpierw zaznacz go na li\u015bcie.");
			dialog.open();
		}
	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		// Three-column grid. Row 1 holds the label, the combo and an empty filler. Row 2 is the
		// table across all three columns. Row 3 is the button composite across two columns plus a
		// filler. Row 4 is two fillers and the close button, which lands right-aligned in the
		// third column.
		shlDictionary = new Shell();
		shlDictionary.setSize(494, 493);
		shlDictionary.setText("S\u0142owniki");
		shlDictionary.setLayout(new GridLayout(3, false));
		
		Label lblSlownik = new Label(shlDictionary, SWT.NONE);
		lblSlownik.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblSlownik.setText("S\u0142ownik");
		
		dictionaryCombo = new Combo(shlDictionary, SWT.READ_ONLY);
		dictionaryCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		dictionaryCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				handleDictionaryComboSelected();
			}
		});
		new Label(shlDictionary, SWT.NONE);
		
		// Without SWT.MULTI the table allows a single selection, which the edit and remove
		// handlers rely on.
		dictionaryEntryTable = new Table(shlDictionary, SWT.BORDER | SWT.FULL_SELECTION);
		dictionaryEntryTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		dictionaryEntryTable.setHeaderVisible(true);
		dictionaryEntryTable.setLinesVisible(true);
		
		TableColumn nameColumn = new TableColumn(dictionaryEntryTable, SWT.NONE);
		nameColumn.setWidth(250);
		nameColumn.setText("Nazwa");
		
		Composite composite = new Composite(shlDictionary, SWT.NONE);
		// The three action buttons sit side by side in one row, each with a width hint of 75.
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		
		Button dodajButton = new Button(composite, SWT.NONE);
		dodajButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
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
			public void widgetSelected(SelectionEvent selectionEvent) {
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
			public void widgetSelected(SelectionEvent selectionEvent) {
				handleRemoveButtonWidgetSelected();
			}
		});
		GridData gd_usunButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_usunButton.widthHint = 75;
		usunButton.setLayoutData(gd_usunButton);
		usunButton.setText("Usu\u0144");
		new Label(shlDictionary, SWT.NONE);
		new Label(shlDictionary, SWT.NONE);
		new Label(shlDictionary, SWT.NONE);
		
		Button closeButton = new Button(shlDictionary, SWT.NONE);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// Closing the shell disposes it, which ends the event loop in open and lets the
				// cursors be freed.
				shlDictionary.close();
			}
		});
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_closeButton.widthHint = 75;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Zamknij");

	}
}
