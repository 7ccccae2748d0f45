package pl.lorrilin.ewplus.entity;

import java.util.Date;

/**
 * One operation on an element (test, loan, return, repair, scrapping), a detail row of the
 * element card print. The four fields hold what each kind of operation has to show.
 */
public class ElementOperationDAO {

	private String typ;
	private Date data;
	private String pole1;
	private String pole2;
	private String pole3;
	private String pole4;

	public ElementOperationDAO(String typ, Date data, String pole1, String pole2, String pole3, String pole4) {
		this.typ = typ;
		this.data = data;
		this.pole1 = pole1;
		this.pole2 = pole2;
		this.pole3 = pole3;
		this.pole4 = pole4;
	}

	public String getTyp() {
		return typ;
	}

	public Date getData() {
		return data;
	}

	public String getPole1() {
		return pole1;
	}

	public String getPole2() {
		return pole2;
	}

	public String getPole3() {
		return pole3;
	}

	public String getPole4() {
		return pole4;
	}
}
