/*
 * Lets the user pick one entry of a single dictionary class through a combo with an add button
 * beside it. loadAll must run first: it sets the class and the loaded list, fills the combo, and
 * indexes each entry by its name. Typing filters the combo to matching names. The add button opens
 * a DictionaryEditDialog and then reloads. Both getters and selectId work by matching the combo's
 * visible text against the name index, so what is read back depends only on that text.
 */
package pl.lorrilin.ewplus.widgets;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import pl.lorrilin.ewplus.dialog.DictionaryEditDialog;
import pl.lorrilin.ewplus.entity.dictionary.Dictionary;
import pl.lorrilin.ewplus.managers.DictionaryManager;

public class EmployeeDictionaryComposite extends Composite {
	private Combo combo;
	private Button addButton;
	/**
	 * Null until loadAll runs; the add handler and selectId both pass it to the dialog and
	 * manager.
	 */
	private Class dictionaryClass = null;
	/**
	 * Keyed by display name, so an entry whose name is already a key replaces the earlier value.
	 * selectId uses inverse() to go from an entry back to its name, which matches by the entry's
	 * equals.
	 */
	private BiMap<String, Dictionary> dictionaryIndexes = HashBiMap.create();
	/**
	 * Count of items placed by loadAll at combo indexes 0 to activeSize-1; the combo selection
	 * listener treats any index at or above it as not selectable.
	 */
	private Integer activeSize = 0;
	/**
	 * Null before loadAll; the key filter rebuilds the combo items from it, and selectId appends
	 * to it.
	 */
	private List<Dictionary> list;
	

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public EmployeeDictionaryComposite(Composite parent, int style) {
		super(parent, style);
		// Two columns: the combo takes all spare width and the button keeps its natural size.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		combo = new Combo(this, SWT.NONE);
		combo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				handleComboKeyReleased(keyEvent);
			}
		});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// The image is read from an images folder under the process working directory.
		Image addImage = new Image(this.getDisplay(), System.getProperty("user.dir") + "/images" + "/" + "add.png");
		
		addButton = new Button(this, SWT.NONE);
		addButton.setImage(addImage);
		// An Image holds an OS resource, so it is freed together with the button that shows it.
		addButton.addDisposeListener(event -> addImage.dispose());
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		addButton.setText("");
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				handleAddButtonWidgetSelected();
			}
		});
		combo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent selectionEvent) {
				// With 5 loaded entries, activeSize is 5; an entry that selectId appended goes in
				// at index 5, so picking it from the list jumps back to index 0.
				if (combo.getSelectionIndex() >= activeSize) {
					combo.select(0);
				}
			}

			@Override
			public void widgetDefaultSelected(
					SelectionEvent selectionEvent) {
			} 
			
		});
	}

	/**
	 * Rebuilds the items as every loaded name containing the typed text. The match is
	 * case-sensitive: typing "an" keeps "Jan" and drops "Ewa", and empty text keeps every name.
	 */
	protected void handleComboKeyReleased(KeyEvent keyEvent) {
		String text = combo.getText();
		for (String dictName: combo.getItems()) {
			combo.remove(dictName);
		}
		for (Dictionary item: list) {
			if (item.getName().contains(text)) {
				combo.add(item.getName());
			}
		}
		
	}

	/**
	 * open(null) asks the dialog for a new entry. A null result leaves the combo as it was.
	 */
	protected void handleAddButtonWidgetSelected() {
		DictionaryEditDialog dialog = new DictionaryEditDialog(getShell(), dictionaryClass, dictionaryClass.getSimpleName());
		Dictionary newDictionary = (Dictionary) dialog.open(null);
		if (newDictionary != null) {
			// loadAll inserts names at indexes 0..n-1 without clearing, so the old items are
			// removed first to avoid duplicates.
			combo.removeAll();
			loadAll(dictionaryClass);
			// Sets the text rather than an index because the getters look entries up by name.
			combo.setText(newDictionary.getName());
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void loadAll(Class dictionaryClass) {
		this.dictionaryClass = dictionaryClass;
		DictionaryManager dictionaryManager = new DictionaryManager();
		// Queries the manager again on each call, so a reload picks up entries added since.
		list = dictionaryManager.getDictionary(dictionaryClass);
		int i = 0;
		for (Dictionary item: list) {
			combo.add(item.getName(), i);
			dictionaryIndexes.put(item.getName(), item);
			i++;
		}
		
		// Items added later by selectId or the key filter do not change this count.
		activeSize = i;
		
		// Shows the first loaded name; with an empty list nothing is selected.
		combo.select(0);
		
	}

	/**
	 * -1 when the text matches no loaded name, such as free-typed text.
	 */
	public int getSelectedId() {
		// The lookup needs an exact, case-sensitive match of the whole text.
		Dictionary selected = dictionaryIndexes.get(combo.getText());
		return selected == null ? -1 : selected.getId().intValue();
	}
	
	public Dictionary getSelectedDictionary() {
		return dictionaryIndexes.get(combo.getText());
	}

	/**
	 * Looks up the entry for the id and finds its name through the inverse map. If that name is
	 * not loaded yet, the entry is fetched again, added to the list, inserted in the combo right
	 * after the loaded items, and indexed, so that it can be selected.
	 */
	public void selectId(int id) {
		DictionaryManager dictionaryManager = new DictionaryManager();
		Dictionary dict = (Dictionary) dictionaryManager.getDictionaryEntry(dictionaryClass, id);
		
		String value = dictionaryIndexes.inverse().get(dict);
		
		if (value == null) {
			// Try to load from database
			Dictionary entry = (Dictionary) dictionaryManager.getDictionaryEntry(dictionaryClass, id);
			if (entry != null) {
				list.add(entry);
				combo.add(entry.getName(), activeSize);
				dictionaryIndexes.put(entry.getName(), entry);
				value = entry.getName();
			}
		}
		
		// An id with no row selects nothing.
		if (value == null) {
			combo.deselectAll();
		} else {
			// indexOf returns the first item equal to the name.
			combo.select(combo.indexOf(value));
		}
	}
	
	public void addSelectionListener(SelectionAdapter selectionAdapter) {
		// The listener goes on the inner combo, after the index-clamping listener the constructor
		// added.
		combo.addSelectionListener(selectionAdapter);
	}

	public void deselectAll() {
		combo.deselectAll();
	}
	
	public void setEnabled(boolean enabled) {
		combo.setEnabled(enabled);
		addButton.setEnabled(enabled);
	}

	public String getText() {
		return combo.getText();
	}

	public void setText(String text) {
		combo.setText(text);
	}

}
