/*
 * Maps one row of the wypozyczenie table. It links to an Element by a plain Long id, and to a
 * Location, an Employee and a YesNo through eagerly loaded many-to-one associations. All
 * timestamps keep the time of day. LoanHistory reads a Loan to build a string snapshot. It expects
 * datawypozyczenia, wydzial and pracownik to be set, while datazdania and dokontroli may be null.
 */
package pl.lorrilin.ewplus.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;

@Entity
@Table(name = "wypozyczenie")
public class Loan {

	@Id
	@SequenceGenerator(name = "seq_wypozyczenie", sequenceName = "wypozyczenie_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_wypozyczenie")
	private Long id;
	private Long elementid;
	@Temporal(TemporalType.TIMESTAMP)
	private Date datawypozyczenia;
	@ManyToOne(fetch = FetchType.EAGER)
	private Location wydzial;
	@ManyToOne(fetch = FetchType.EAGER)
	private Employee pracownik;
	/**
	 * May stay null; LoanHistory records a null here as an empty string.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date datazdania;
	/**
	 * Optional like datazdania; a null becomes an empty string in LoanHistory.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	private YesNo dokontroli;
	private String uwagi;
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

	public Date getDatawypozyczenia() {
		return datawypozyczenia;
	}

	public void setDatawypozyczenia(Date datawypozyczenia) {
		this.datawypozyczenia = datawypozyczenia;
	}

	public Location getWydzial() {
		return wydzial;
	}

	public void setWydzial(Location wydzial) {
		this.wydzial = wydzial;
	}

	public Employee getPracownik() {
		return pracownik;
	}

	public void setPracownik(Employee pracownik) {
		this.pracownik = pracownik;
	}

	public Date getDatazdania() {
		return datazdania;
	}

	public void setDatazdania(Date datazdania) {
		this.datazdania = datazdania;
	}

	public YesNo getDokontroli() {
		return dokontroli;
	}

	public void setDokontroli(YesNo dokontroli) {
		this.dokontroli = dokontroli;
	}

	public String getUwagi() {
		return uwagi;
	}

	public void setUwagi(String uwagi) {
		this.uwagi = uwagi;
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
		return "wypozyczenie [id=" + id + ", elementid=" + elementid + "]";
	}

}
