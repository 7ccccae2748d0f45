/*
 * Panel pairing a read-only Combo of active dictionary entries with an add button. The combo keeps
 * the same index bookkeeping as DictionaryCombo: two maps from item index to id and to entry,
 * activeSize active items, and at most one extra item after them placed by selectId. The add
 * button opens DictionaryEditDialog. When the dialog returns an entry, the list is reloaded, that
 * entry is selected, and each registered NewDictionaryCreationListener is told of it. The
 * remaining public methods forward to the inner combo or button.
 */
package pl.lorrilin.ewplus.widgets;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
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
import pl.lorrilin.ewplus.utils.CommonConstants;
import pl.lorrilin.ewplus.utils.ExceptionHandler;

/**
 * Comboa ze slownika
 */
public class DictionaryComposite extends Composite {
	
	private Combo combo;
	private Button addButton;
	private Class dictionaryClass = null;
	private BiMap<Integer, Integer> idIndexes = HashBiMap.create();
	private Map<Integer, Dictionary> dictionaryIndexes = new HashMap<Integer, Dictionary>();
	private Integer activeSize = 0;

	public DictionaryComposite(Composite parent, int style) {
		super(parent, style);
		
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);
		
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// The icon is read from the images folder under the working directory. It is disposed
		// along with the button, since SWT images hold native resources.
		final Image addImage = new Image(getDisplay(),  
				System.getProperty("user.dir") + CommonConstants.IMAGES_PATH + "/" + "add.png");
		addButton = new Button(this, SWT.NONE);
		addButton.setImage(addImage);
		addButton.addDisposeListener(event -> addImage.dispose());
		addButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		addButton.setText("");

		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				handleAddButtonWidgetSelected();
			}
		});
		
		combo.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				// A pick at or past activeSize lands on the extra item added by selectId, so the
				// selection is reset to the first item.
				if (combo.getSelectionIndex() >= activeSize) {
					combo.select(0);
				}
				
			}
		});
	}
	
	protected void handleAddButtonWidgetSelected() {
		// loadAll must have run first: dictionaryClass is null before that, and getSimpleName
		// would throw.
		DictionaryEditDialog dialog = new DictionaryEditDialog(getShell(), dictionaryClass, dictionaryClass.getSimpleName());
		Dictionary newDictionary = (Dictionary)dialog.open(null);
		if (newDictionary != null) {
			try {
				// loadAll inserts without clearing, so the old items are removed first. The
				// returned entry must carry an id, because selectId looks it up by that id.
				combo.removeAll();
				loadAll(dictionaryClass);
				selectId(newDictionary.getId().intValue());
				for (NewDictionaryCreationListener listener: newDictionaryCreationListeners)
					listener.onMessage(newDictionary);
			} catch (Exception e) {
				ExceptionHandler.warning(getShell(), "Błąd podczas zapisu elementu slownika do bazy danych.", e.getLocalizedMessage());
			}
		}
	}

	@Override
	protected void checkSubclass() {
	}

	public void loadAll(Class dictionaryClass) {
		this.dictionaryClass = dictionaryClass;
		
		DictionaryManager dictionaryManager = new DictionaryManager();
		
		List<Dictionary> list = dictionaryManager.getDictionary(dictionaryClass);
		int i = 0;
		for (Dictionary item: list) {
			// The combo item, the idIndexes key and the dictionaryIndexes key share index i for
			// one entry.
			combo.add(item.getName(), i);
			idIndexes.put(i, item.getId().intValue());
			dictionaryIndexes.put(i, item);
			i++;
		}
		activeSize = i;
		combo.select(0);
	}
	
	/**
	 * -1 when nothing is selected, as getSelectionIndex does.
	 */
	public int getSelectedId() {
		Integer id = idIndexes.get(combo.getSelectionIndex());
		return id == null ? -1 : id;
	}
	
	public Dictionary getSelectedDictionary() {
		return dictionaryIndexes.get(combo.getSelectionIndex());
	}
	
	/**
	 * An id that is not loaded is fetched with find, which also returns inactive rows, and is
	 * added after the active items, in place of one added before. An id with no row selects
	 * nothing.
	 */
	public void selectId(int id) {
		// Example: with three active items, selectId(42) for an unloaded id inserts 42 at index 3
		// and selects it. selectId(57) then replaces that item and the index 3 mappings with 57.
		Integer value = idIndexes.inverse().get(id);
		if (value==null) {
			DictionaryManager dictionaryManager = new DictionaryManager();
			
			Dictionary entry = (Dictionary) dictionaryManager.getDictionaryEntry(dictionaryClass, id);
			if (entry != null) {
				if (combo.getItemCount() > activeSize) {
					combo.remove(activeSize);
				}
				combo.add(entry.getName(), activeSize);
				idIndexes.put(activeSize, entry.getId().intValue());
				dictionaryIndexes.put(activeSize, entry);
				value = idIndexes.inverse().get(id);
			}
		}
		if (value == null) {
			combo.deselectAll();
		} else {
			combo.select(value);
		}
	}
	
	public void addSelectionListener(SelectionAdapter selectionAdapter) {
		combo.addSelectionListener(selectionAdapter);
	}

	public void deselectAll() {
		combo.deselectAll();
	}

	/**
	 * Only the combo and the button change; the panel itself stays enabled.
	 */
	public void setEnabled(boolean enabled) {
		combo.setEnabled(enabled);
		addButton.setEnabled(enabled);
	}
	
	public String getText() {
		return combo.getText();
	}

	public void setText(String string) {
		combo.setText(string);
	}
	
	private List<NewDictionaryCreationListener> newDictionaryCreationListeners = new ArrayList<NewDictionaryCreationListener>();
	
	public void addNewDictionaryCreationListener(NewDictionaryCreationListener listener) {
		newDictionaryCreationListeners.add(listener);
	}

	public void removeMessageListener(String messageType,NewDictionaryCreationListener listener) {
		// Removes the first listener equal to the one given.
		newDictionaryCreationListeners.remove(listener);
	}

	/**
	 * Callback run with each entry created through the add button, after that entry has been
	 * selected.
	 */
	public interface NewDictionaryCreationListener {
		void onMessage(Dictionary dictionary);
	}

}
