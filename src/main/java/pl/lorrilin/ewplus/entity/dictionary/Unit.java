/*
 * Maps table jednostka as a dictionary. Only the id is added; everything else is inherited from
 * DictionaryEntry.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of units (table jednostka); id 0 is "not set".
 */
@Entity
@Table(name = "jednostka")
public class Unit extends DictionaryEntry {

	/**
	 * Null until the first save.
	 */
	@Id
	@SequenceGenerator(name = "seq_jednostka", sequenceName = "jednostka_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_jednostka")
	private Long id;

	public Long getId() {
		return id;
	}
}
