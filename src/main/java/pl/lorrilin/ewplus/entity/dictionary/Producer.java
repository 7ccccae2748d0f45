/*
 * Maps table producent as a dictionary. The shared columns and equality by id are inherited; only
 * the sequence-generated id is declared here.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of producers (table producent); id 0 is "not set".
 */
@Entity
@Table(name = "producent")
public class Producer extends DictionaryEntry {

	/**
	 * Null until the entry is first saved.
	 */
	@Id
	@SequenceGenerator(name = "seq_producent", sequenceName = "producent_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_producent")
	private Long id;

	public Long getId() {
		return id;
	}
}
