/*
 * Builds an audit row for the wypozyczenie_hist table by flattening a Loan into strings at the
 * moment of construction. Each snapshot gets its own technicalid from a sequence, while id repeats
 * the Loan's key. One Loan can therefore have many history rows, each labelled by the operation
 * string passed in.
 */
package pl.lorrilin.ewplus.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "wypozyczenie_hist")
public class LoanHistory {

	@Transient
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private Long id;
	private Long elementid;
	private String datawypozyczenia;
	private String wydzial;
	private String pracownik;
	private String datazdania;
	private String dokontroli;
	private String uwagi;
	private String updatedate;
	private String updateperson;
	private String operacja;

	@Id
	@SequenceGenerator(name = "seq_wypozyczenie_hist", sequenceName = "wypozyczenie_hist_technicalid_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_wypozyczenie_hist")
	private Long technicalid;

	/**
	 * No-argument constructor so JPA can instantiate rows it loads.
	 */
	public LoanHistory() {
		super();
	}

	/**
	 * datawypozyczenia, wydzial and pracownik are dereferenced without a check, so they must be
	 * set. Dates are cut to minutes by "yyyy-MM-dd HH:mm", which drops seconds. updatedate is the
	 * time of this call, not the Loan's own updatedate.
	 */
	public LoanHistory(Loan loan, String operation) {
		id = loan.getId();
		elementid = loan.getElementid();
		datawypozyczenia = dateFormat.format(loan.getDatawypozyczenia());
		wydzial = loan.getWydzial().getName();
		pracownik = loan.getPracownik().getName();
		datazdania = loan.getDatazdania() == null ? "" : dateFormat.format(loan.getDatazdania());
		dokontroli = loan.getDokontroli() == null ? "" : loan.getDokontroli().getName();
		uwagi = loan.getUwagi();
		updatedate = dateFormat.format(new Date());
		updateperson = loan.getUpdateperson();
		operacja = operation;
	}

	@Override
	public String toString() {
		return "wypozyczenie_hist [id=" + id + ", elementid=" + elementid + "]";
	}

}
