/*
 * Maps table dostawca as a dictionary. The shared columns and equality by id are inherited; only
 * the sequence-generated id is declared here.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of suppliers (table dostawca); id 0 is "not set".
 */
@Entity
@Table(name = "dostawca")
public class Supplier extends DictionaryEntry {

	/**
	 * Null until the first save.
	 */
	@Id
	@SequenceGenerator(name = "seq_dostawca", sequenceName = "dostawca_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_dostawca")
	private Long id;

	public Long getId() {
		return id;
	}
}
