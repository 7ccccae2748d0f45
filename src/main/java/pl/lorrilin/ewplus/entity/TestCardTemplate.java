/*
 * JPA entity for a row of table szablonkartybadan, whose four text fields cloneTestCard copies
 * into a new TestCard. The key comes from a database sequence, and grupawyposazenia_id is a plain
 * Long column, not a mapped relation.
 */
package pl.lorrilin.ewplus.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "szablonkartybadan")
public class TestCardTemplate {
	
	@Id
	@SequenceGenerator(name = "seq_szablonkartybadan", sequenceName = "szablonkartybadan_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_szablonkartybadan")
	private Long id;
	
	private Long grupawyposazenia_id;
	
	private String badanacecha;
	
	private String wartoscodniesienia;
	
	private String mpemin;
	
	private String mpemax;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getGrupawyposazenia_id() {
		return grupawyposazenia_id;
	}

	public void setGrupawyposazenia_id(Long grupawyposazenia_id) {
		this.grupawyposazenia_id = grupawyposazenia_id;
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

	@Override
	public String toString() {
		// Only the two keys are printed; the text fields are left out.
		return "szablonkartybadan [id=" + id + ", grupawyposazenia_id=" + grupawyposazenia_id + "]";
	}

	/**
	 * Copies badanacecha, wartoscodniesienia, mpemin and mpemax. The id and grupawyposazenia_id
	 * are not set here, so the card is not tied to this template's key.
	 */
	public TestCard cloneTestCard() {
		TestCard testCard = new TestCard();
		
		testCard.setBadanacecha(this.getBadanacecha());
		testCard.setWartoscodniesienia(this.getWartoscodniesienia());
		testCard.setMpemin(this.getMpemin());
		testCard.setMpemax(this.getMpemax());

		return testCard;
	}
	
}
