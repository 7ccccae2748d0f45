/*
 * Combo filled with the active entries of one dictionary class. It maps each item index to the
 * entry's id and to the entry itself. Indexes below activeSize hold the loaded list, and selectId
 * may add one extra entry at index activeSize. loadAll must run first, because selectId needs the
 * class it stores.
 */
package pl.lorrilin.ewplus.widgets;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import pl.lorrilin.ewplus.entity.dictionary.Dictionary;
import pl.lorrilin.ewplus.managers.DictionaryManager;

/**
 * Comboa ze slownika
 */
public class DictionaryCombo extends Combo {
	
	private Class dictionaryClass = null;
	/**
	 * Index-to-id in both directions; ids are narrowed to int.
	 */
	private BiMap<Integer, Integer> idIndexes = HashBiMap.create();
	private Map<Integer, Dictionary> dictionaryIndexes = new HashMap<Integer, Dictionary>();
	private Integer activeSize = 0;

	public DictionaryCombo(Composite parent, int style) {
		super(parent, style);
		
		addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				// A pick at or past activeSize lands on the extra entry, so the selection jumps
				// back to the first item.
				if (getSelectionIndex() >= activeSize) {
					select(0);
				}
				
			}
		});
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
			add(item.getName(), i);
			idIndexes.put(i, item.getId().intValue());
			dictionaryIndexes.put(i, item);
			i++;
		}
		activeSize = i;
		select(0);
	}
	
	/**
	 * -1 when nothing is selected, as getSelectionIndex does.
	 */
	public int getSelectedId() {
		Integer id = idIndexes.get(getSelectionIndex());
		return id == null ? -1 : id;
	}
	
	public Dictionary getSelectedDictionary() {
		return dictionaryIndexes.get(getSelectionIndex());
	}
	
	/**
	 * An id that is not loaded is looked up with find, which also returns inactive rows, and is
	 * appended after the active items, in place of one appended before. An id with no row selects
	 * nothing.
	 */
	public void selectId(int id) {
		// Example: with three active items, selectId(42) for an unloaded id puts 42 at index 3 and
		// selects it. A later selectId(57) removes that item and puts 57 at index 3, replacing 42
		// in both maps.
		Integer value = idIndexes.inverse().get(id);
		if (value==null) {
			DictionaryManager dictionaryManager = new DictionaryManager();
			
			Dictionary entry = (Dictionary) dictionaryManager.getDictionaryEntry(dictionaryClass, id);
			if (entry != null) {
				if (getItemCount() > activeSize) {
					remove(activeSize);
				}
				add(entry.getName(), activeSize);
				idIndexes.put(activeSize, entry.getId().intValue());
				dictionaryIndexes.put(activeSize, entry);
				value = idIndexes.inverse().get(id);
			}
		}
		if (value == null) {
			deselectAll();
		} else {
			select(value);
		}
	}
}
