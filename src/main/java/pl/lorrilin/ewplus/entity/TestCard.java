/*
 * Maps one row of the kartabadan table: a line belonging to one Test through a required
 * many-to-one on badanie_id, holding string values and a kolejnosc int used for ordering. It can
 * also produce a TestCardTemplate that carries four of its strings.
 */
package pl.lorrilin.ewplus.entity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "kartabadan")
public class TestCard {

	@Id
	@SequenceGenerator(name = "seq_kartabadan", sequenceName = "kartabadan_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_kartabadan")
	private Long id;
	/**
	 * This side owns the relation that Test.testCards maps by "test"; nullable = false means a
	 * card needs its Test before it is saved.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "badanie_id", nullable = false)
	private Test test;
	private String badanacecha;
	private String wartoscodniesienia;
	/**
	 * mpemin and mpemax are plain strings, so any text is accepted and no numeric check is done
	 * here.
	 */
	private String mpemin;
	private String mpemax;
	private String bladwskazania;
	private int kolejnosc;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Test getTest() {
		return test;
	}

	public void setTest(Test test) {
		this.test = test;
	}

	public String getBadanacecha() {
		return badanacecha;
	}

	public void setBadanacecha(String badanacecha) {
		this.badanacecha = badanacecha;
	}

	public String getWartoscodniesienia() {
		return wartoscodniesienia;
	}

	public void setWartoscodniesienia(String wartoscodniesienia) {
		this.wartoscodniesienia = wartoscodniesienia;
	}

	public String getMpemin() {
		return mpemin;
	}

	public void setMpemin(String mpemin) {
		this.mpemin = mpemin;
	}

	public String getMpemax() {
		return mpemax;
	}

	public void setMpemax(String mpemax) {
		this.mpemax = mpemax;
	}

	public String getBladwskazania() {
		return bladwskazania;
	}

	public void setBladwskazania(String bladwskazania) {
		this.bladwskazania = bladwskazania;
	}

	public int getKolejnosc() {
		return kolejnosc;
	}

	public void setKolejnosc(int kolejnosc) {
		this.kolejnosc = kolejnosc;
	}

	@Override
	public String toString() {
		// Dereferences test, so calling this on a card with no Test set throws
		// NullPointerException.
		return "karta badania [id=" + id + ", badanie_id=" + test.getId() + "]";
	}

	/**
	 * Copies only badanacecha, wartoscodniesienia, mpemin and mpemax. bladwskazania, kolejnosc, id
	 * and test are not copied, so the template has no owner or position.
	 */
	public TestCardTemplate cloneTestCardTemplate() {
		TestCardTemplate testCardTemplate = new TestCardTemplate();
		testCardTemplate.setBadanacecha(getBadanacecha());
		testCardTemplate.setWartoscodniesienia(getWartoscodniesienia());
		testCardTemplate.setMpemin(getMpemin());
		testCardTemplate.setMpemax(getMpemax());
		return testCardTemplate;
	}

}
