package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Test results (table wynikbadania).
 */
@Entity
@Table(name = "wynikbadania")
public class TestResult extends DictionaryEntry {

	public static final Long BRAK = 1L;
	/** The same ids as the statuses that a test with this result gives its element. */
	public static final Long SPELNIA_WYMAGANIA = 2L;
	public static final Long NIE_SPELNIA_WYMAGAN = 3L;

	@Id
	@SequenceGenerator(name = "seq_wynikbadania", sequenceName = "wynikbadania_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_wynikbadania")
	private Long id;

	public Long getId() {
		return id;
	}
}
