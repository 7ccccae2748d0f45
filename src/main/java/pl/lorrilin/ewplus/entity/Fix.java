/*
 * Maps one row of the naprawa table: a record tied to an Element by its id, with two timestamps, a
 * text field, and the person and time of the last update. The link is a plain Long, not a JPA
 * association, so nothing here loads the Element or checks that it exists. Callers fill every
 * field, including updatedate and updateperson.
 */
package pl.lorrilin.ewplus.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "naprawa")
public class Fix {

	/**
	 * Keys come one at a time from naprawa_id_seq.
	 */
	@Id
	@SequenceGenerator(name = "seq_naprawa", sequenceName = "naprawa_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_naprawa")
	private Long id;
	private Long elementid;
	/**
	 * TIMESTAMP keeps the time of day, unlike the DATE columns on Element.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date datawylaczenia;
	@Temporal(TemporalType.TIMESTAMP)
	private Date datawlaczenia;
	private String opisusterki;
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedate;
	private String updateperson;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getElementid() {
		return elementid;
	}

	public void setElementid(Long elementid) {
		this.elementid = elementid;
	}

	public Date getDatawylaczenia() {
		return datawylaczenia;
	}

	public void setDatawylaczenia(Date datawylaczenia) {
		this.datawylaczenia = datawylaczenia;
	}

	public Date getDatawlaczenia() {
		return datawlaczenia;
	}

	public void setDatawlaczenia(Date datawlaczenia) {
		this.datawlaczenia = datawlaczenia;
	}

	public String getOpisusterki() {
		return opisusterki;
	}

	public void setOpisusterki(String opisusterki) {
		this.opisusterki = opisusterki;
	}

	public String getUpdateperson() {
		return updateperson;
	}

	public void setUpdateperson(String updateperson) {
		this.updateperson = updateperson;
	}

	public Date getUpdatedate() {
		return updatedate;
	}

	public void setUpdatedate(Date updatedate) {
		this.updatedate = updatedate;
	}

	@Override
	public String toString() {
		return "naprawa [id=" + id + ", elementid=" + elementid + "]";
	}

}
