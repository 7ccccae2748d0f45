package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Dictionary of locations and departments (table lokalizacja).
 */
@Entity
@Table(name = "lokalizacja")
public class Location extends DictionaryEntry {

	/** The location of new, imported and returned elements. */
	public static final Long BRAK = 1L;

	@Id
	@SequenceGenerator(name = "seq_lokalizacja", sequenceName = "lokalizacja_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_lokalizacja")
	private Long id;

	public Long getId() {
		return id;
	}
}
