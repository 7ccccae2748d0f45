/*
 * Maps one row of the badanie table, tied to an Element by a plain Long id, with an eagerly loaded
 * TestResult and a set of TestCard rows. The cards own the link: each TestCard holds the Test in
 * its test field, written to the non-null badanie_id column. This side only mirrors that link
 * through mappedBy. Because the set cascades every operation, saving, merging or removing a Test
 * does the same to its cards.
 */
package pl.lorrilin.ewplus.entity;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.lorrilin.ewplus.entity.dictionary.TestResult;

@Entity
@Table(name = "badanie")
public class Test {

	@Id
	@SequenceGenerator(name = "seq_badanie", sequenceName = "badanie_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_badanie")
	private Long id;
	private Long elementid;
	@Temporal(TemporalType.TIMESTAMP)
	private Date databadania;
	private String instytucjabadajaca;
	private String nrswiadectwa;
	private String uwagi;
	@Temporal(TemporalType.TIMESTAMP)
	private Date updatedate;
	private String updateperson;
	@ManyToOne(fetch = FetchType.EAGER)
	private TestResult wynikbadania;
	private String badajacy;
	private String swiadectwobadania;
	/**
	 * Primitive int, so a new Test has 0 here and the field can't hold null.
	 */
	private int typbadania;
	private String ocena;
	private String instrukcjasprawdzenia;
	private String warunkisrodowiskowe;
	private String wzorce;

	/**
	 * A card added here without card.setTest(this) has no badanie_id and fails the non-null rule
	 * on insert. The HashSet keeps no order, so code needing card order sorts by kolejnosc.
	 * TestCard declares no equals or hashCode, so cards are compared by identity and two cards
	 * with equal values remain separate entries.
	 */
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "test", cascade = CascadeType.ALL)
	private Set<TestCard> testCards = new HashSet<>();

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

	public Date getDatabadania() {
		return databadania;
	}

	public void setDatabadania(Date databadania) {
		this.databadania = databadania;
	}

	public String getInstytucjabadajaca() {
		return instytucjabadajaca;
	}

	public void setInstytucjabadajaca(String instytucjabadajaca) {
		this.instytucjabadajaca = instytucjabadajaca;
	}

	public String getNrswiadectwa() {
		return nrswiadectwa;
	}

	public void setNrswiadectwa(String nrswiadectwa) {
		this.nrswiadectwa = nrswiadectwa;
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

	public TestResult getWynikbadania() {
		return wynikbadania;
	}

	public void setWynikbadania(TestResult wynikbadania) {
		this.wynikbadania = wynikbadania;
	}

	public String getBadajacy() {
		return badajacy;
	}

	public void setBadajacy(String badajacy) {
		this.badajacy = badajacy;
	}

	public String getSwiadectwobadania() {
		return swiadectwobadania;
	}

	public void setSwiadectwobadania(String swiadectwobadania) {
		this.swiadectwobadania = swiadectwobadania;
	}

	public int getTypbadania() {
		return typbadania;
	}

	public void setTypbadania(int typbadania) {
		this.typbadania = typbadania;
	}

	public String getOcena() {
		return ocena;
	}

	public void setOcena(String ocena) {
		this.ocena = ocena;
	}

	public String getInstrukcjasprawdzenia() {
		return instrukcjasprawdzenia;
	}

	public void setInstrukcjasprawdzenia(String instrukcjasprawdzenia) {
		this.instrukcjasprawdzenia = instrukcjasprawdzenia;
	}

	public String getWarunkisrodowiskowe() {
		return warunkisrodowiskowe;
	}

	public void setWarunkisrodowiskowe(String warunkisrodowiskowe) {
		this.warunkisrodowiskowe = warunkisrodowiskowe;
	}

	public String getWzorce() {
		return wzorce;
	}

	public void setWzorce(String wzorce) {
		this.wzorce = wzorce;
	}

	public Set<TestCard> getTestCards() {
		return testCards;
	}

	/**
	 * Replaces the collection reference rather than its contents; each card in the new set still
	 * needs its test field pointed at this Test.
	 */
	public void setTestCards(Set<TestCard> testCards) {
		this.testCards = testCards;
	}

	@Override
	public String toString() {
		return "badanie [id=" + id + ", elementid=" + elementid + "]";
	}

}
