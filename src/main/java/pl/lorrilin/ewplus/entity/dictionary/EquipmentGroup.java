/*
 * Maps table grupawyposazenia. Beyond the shared dictionary columns it carries two text columns
 * for the group and its own sequence-generated id.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of equipment groups (table grupawyposazenia), with the group's check instruction and standards; id 0 is "not set".
 */
@Entity
@Table(name = "grupawyposazenia")
public class EquipmentGroup extends DictionaryEntry {

	/**
	 * Plain text columns with setters, so the dictionary dialog can edit them together with the
	 * name.
	 */
	private String instrukcjasprawdzenia;
	private String wzorce;

	public String getInstrukcjasprawdzenia() {
		return instrukcjasprawdzenia;
	}

	public void setInstrukcjasprawdzenia(String instrukcjasprawdzenia) {
		this.instrukcjasprawdzenia = instrukcjasprawdzenia;
	}

	public String getWzorce() {
		return wzorce;
	}

	public void setWzorce(String wzorce) {
		this.wzorce = wzorce;
	}

	/**
	 * The mapping finds the id through its annotation, so declaring it after the text columns
	 * changes nothing. equals and hashCode in DictionaryEntry rely on it.
	 */
	@Id
	@SequenceGenerator(name = "seq_grupawyposazenia", sequenceName = "grupawyposazenia_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_grupawyposazenia")
	private Long id;

	public Long getId() {
		return id;
	}
}
