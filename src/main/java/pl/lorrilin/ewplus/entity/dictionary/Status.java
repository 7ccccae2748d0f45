/*
 * Maps table status. The constants are the fixed row ids that code compares element statuses
 * against.
 */
package pl.lorrilin.ewplus.entity.dictionary;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Element statuses (table status).
 */
@Entity
@Table(name = "status")
public class Status extends DictionaryEntry {

	/**
	 * Long so they match getId. Element stores an int, so the tests compare with intValue.
	 * StartTest expects an overdue SPELNIA_WYMAGANIA element to become DO_KONTROLI, while
	 * NIE_SPELNIA_WYMAGAN stays as it is.
	 */
	public static final Long NIE_PODLEGA_KONTROLI = 0L;
	public static final Long DO_KONTROLI = 1L;
	public static final Long SPELNIA_WYMAGANIA = 2L;
	public static final Long NIE_SPELNIA_WYMAGAN = 3L;
	public static final Long ZLOMOWANY = 4L;

	@Id
	@SequenceGenerator(name = "seq_status", sequenceName = "status_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_status")
	private Long id;

	public Long getId() {
		return id;
	}
}
