/*
 * Contract for dictionary entities: DictionaryManager and the combo widgets read ids and names,
 * and they clear the active flag instead of deleting rows.
 */
package pl.lorrilin.ewplus.entity.dictionary;

public interface Dictionary {
	public Long getId();
	public String getName();
	public void setName(String name);
	public Long getSortorder();
	public void setSortorder(Long sortorder);
	public boolean isActive();
	public void setActive(boolean active);
}
