/*
 * JPA entity for table zlomowanie: an element key, a timestamp, a text reason, and who last
 * updated the record and when. elementid is a plain column, not a mapped relation, so loading a
 * record loads no joined entity.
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
@Table(name = "zlomowanie")
public class Trash {
	
	@Id
	@SequenceGenerator(name = "seq_zlomowanie", sequenceName = "zlomowanie_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_zlomowanie")
	private Long id;
	
	private Long elementid;
	
	/**
	 * TIMESTAMP keeps the time of day as well as the date; updatedate is mapped the same way.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date datazlomowania;
	
	private String powod;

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

	public Date getDatazlomowania() {
		return datazlomowania;
	}

	public void setDatazlomowania(Date datazlomowania) {
		this.datazlomowania = datazlomowania;
	}

	public String getPowod() {
		return powod;
	}

	public void setPowod(String powod) {
		this.powod = powod;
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
		return "zlomowanie [id=" + id + ", elementid=" + elementid + "]";
	}

}
