/*
 * Maps one row of the pliki table: a file name string and a description attached to an Element by
 * its Long id, plus when it was added and who last updated it. Only the name is stored here, not
 * file content. The Element link is a plain value with no association or existence check. Keys
 * come one at a time from pliki_id_seq.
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
@Table(name = "pliki")
public class Picture {

	@Id
	@SequenceGenerator(name = "seq_pliki", sequenceName = "pliki_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_pliki")
	private Long id;
	private Long elementid;
	/**
	 * datadodania and updatedate are separate timestamps that nothing here sets, so callers supply
	 * both.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date datadodania;
	private String nazwapliku;
	private String opis;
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

	public Date getDatadodania() {
		return datadodania;
	}

	public void setDatadodania(Date datadodania) {
		this.datadodania = datadodania;
	}

	public String getNazwapliku() {
		return nazwapliku;
	}

	public void setNazwapliku(String nazwapliku) {
		this.nazwapliku = nazwapliku;
	}

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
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
		return "plik [id=" + id + ", elementid=" + elementid + "]";
	}

}
