/*
 * Maps table pracownik as a dictionary. Name, sort order, active flag and equality by id are
 * inherited; only the id is declared here.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of employees who borrow equipment (table pracownik).
 */
@Entity
@Table(name = "pracownik")
public class Employee extends DictionaryEntry {

	/**
	 * Filled from pracownik_id_seq, one value for each insert.
	 */
	@Id
	@SequenceGenerator(name = "seq_pracownik", sequenceName = "pracownik_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_pracownik")
	private Long id;

	public Long getId() {
		return id;
	}
}
