/*
 * Maps table instytucjabadajaca as a dictionary entry. Name, sort order, active flag and equality
 * by id come from DictionaryEntry.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of external testing institutions (table instytucjabadajaca).
 */
@Entity
@Table(name = "instytucjabadajaca")
public class TestingInstitution extends DictionaryEntry {

	/**
	 * Each insert draws one value from instytucjabadajaca_id_seq.
	 */
	@Id
	@SequenceGenerator(name = "seq_instytucjabadajaca", sequenceName = "instytucjabadajaca_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_instytucjabadajaca")
	private Long id;

	public Long getId() {
		return id;
	}
}
