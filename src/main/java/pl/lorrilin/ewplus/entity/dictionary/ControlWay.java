/*
 * Maps table rodzajkontroli. Name, sort order, active flag and equality by id come from
 * DictionaryEntry; this class adds only the sequence-generated id.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of control ways (table rodzajkontroli); id 0 is "not set".
 */
@Entity
@Table(name = "rodzajkontroli")
public class ControlWay extends DictionaryEntry {

	/**
	 * Null until the first save; equals in DictionaryEntry treats an entry with a null id as equal
	 * to no other entry.
	 */
	@Id
	@SequenceGenerator(name = "seq_rodzajkontroli", sequenceName = "rodzajkontroli_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_rodzajkontroli")
	private Long id;

	public Long getId() {
		return id;
	}
}
