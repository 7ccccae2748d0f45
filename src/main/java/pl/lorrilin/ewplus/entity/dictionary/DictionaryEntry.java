package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.MappedSuperclass;

/**
 * The columns that every dictionary table shares: name, sortorder and active. Each dictionary
 * entity adds its own id from its table's sequence. Two entries are equal when they are of the
 * same dictionary and have the same id, so a reloaded entry matches the one a combo holds.
 */
@MappedSuperclass
public abstract class DictionaryEntry implements Dictionary {

	private String name;
	private Long sortorder;
	private boolean active;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSortorder() {
		return sortorder;
	}

	public void setSortorder(Long sortorder) {
		this.sortorder = sortorder;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && getId() != null
				&& getId().equals(((Dictionary) other).getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
