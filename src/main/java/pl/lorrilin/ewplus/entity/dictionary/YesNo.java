/*
 * Maps table taknie. The two constants are the row ids that yes/no fields store.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Yes and No (table taknie).
 */
@Entity
@Table(name = "taknie")
public class YesNo extends DictionaryEntry {

	/**
	 * TestSupport.saveElement stores YES.intValue() in podlegakontroli to make an element subject
	 * to checks.
	 */
	public static final Long YES = 1L;
	public static final Long NO = 2L;

	@Id
	@SequenceGenerator(name = "seq_taknie", sequenceName = "taknie_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_taknie")
	private Long id;

	public Long getId() {
		return id;
	}
}
