/*
 * Maps one row of the Element entity's table, with its key taken one value at a time from
 * element_id_seq. Most references to other records are kept as plain int columns. Three of those
 * columns are also exposed, read-only, as eagerly loaded Location, Employee and EquipmentGroup
 * objects. Callers change a reference by setting its int field, and the matching object shows the
 * change only after the entity is loaded again. clone builds an unsaved copy that carries the
 * descriptive fields but none of the identity or test-date fields.
 */
package pl.lorrilin.ewplus.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.Location;

@Entity
public class Element {

	/**
	 * allocationSize = 1 makes each new id come straight from the sequence, one value per call,
	 * rather than from a block held in memory.
	 */
	@Id
	@SequenceGenerator(name = "seq_element", sequenceName = "element_id_seq", allocationSize = 1)
	@GeneratedValue(generator = "seq_element")
	private Long id;

	private String nrewidencyjny;
	private String nazwa;
	private String symbol;
	private String nrfabryczny;
	/**
	 * DATE keeps only the calendar day, so any time of day set on nexttest, datawlaczenia or
	 * lasttest is not stored.
	 */
	@Temporal(TemporalType.DATE)
	private Date nexttest;
	/**
	 * These reference-like columns are primitive int, so they can't be null and are 0 on a new
	 * Element.
	 */
	private int grupawyposazenia;
	private int producent;
	private int dostawca;
	private int status;
	private int lokalizacja;
	private String informacje;
	private String zakrespomiarowy;
	private String dzialkaelementarna;
	private int jednostka;
	@Temporal(TemporalType.DATE)
	private Date datawlaczenia;
	private int podlegakontroli;
	@Temporal(TemporalType.DATE)
	private Date lasttest;
	/**
	 * Unlike the other numeric columns, this one is an Integer and can stay null.
	 */
	private Integer czasokreskontroli;
	private int rodzajkontroli;
	private String nexttestmode;

	/**
	 * Shares the lokalizacja column with the int field above. Because insertable and updatable are
	 * false, only the int is written, so setLocation alone never changes the stored reference.
	 */
	@JoinColumn(name = "lokalizacja", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.EAGER)
	private Location location;

	private int wypozyczajacy;

	/**
	 * Read-only, eagerly loaded view of the wypozyczajacy column; set wypozyczajacy to change what
	 * is stored.
	 */
	@JoinColumn(name = "wypozyczajacy", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.EAGER)
	private Employee loaner;

	/**
	 * Read-only, eagerly loaded view of the grupawyposazenia column; set grupawyposazenia to
	 * change what is stored.
	 */
	@JoinColumn(name = "grupawyposazenia", insertable = false, updatable = false)
	@ManyToOne(fetch = FetchType.EAGER)
	private EquipmentGroup group;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNrewidencyjny() {
		return nrewidencyjny;
	}

	public void setNrewidencyjny(String nrewidencyjny) {
		this.nrewidencyjny = nrewidencyjny;
	}

	public String getNazwa() {
		return nazwa;
	}

	public void setNazwa(String nazwa) {
		this.nazwa = nazwa;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public String getNrfabryczny() {
		return nrfabryczny;
	}

	public void setNrfabryczny(String nrfabryczny) {
		this.nrfabryczny = nrfabryczny;
	}

	public Date getNexttest() {
		return nexttest;
	}

	public void setNexttest(Date nexttest) {
		this.nexttest = nexttest;
	}

	public int getGrupawyposazenia() {
		return grupawyposazenia;
	}

	public void setGrupawyposazenia(int grupawyposazenia) {
		this.grupawyposazenia = grupawyposazenia;
	}

	public int getProducent() {
		return producent;
	}

	public void setProducent(int producent) {
		this.producent = producent;
	}

	public int getDostawca() {
		return dostawca;
	}

	public void setDostawca(int dostawca) {
		this.dostawca = dostawca;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getLokalizacja() {
		return lokalizacja;
	}

	public void setLokalizacja(int lokalizacja) {
		this.lokalizacja = lokalizacja;
	}

	public String getInformacje() {
		return informacje;
	}

	public void setInformacje(String informacje) {
		this.informacje = informacje;
	}

	public String getZakrespomiarowy() {
		return zakrespomiarowy;
	}

	public void setZakrespomiarowy(String zakrespomiarowy) {
		this.zakrespomiarowy = zakrespomiarowy;
	}

	public String getDzialkaelementarna() {
		return dzialkaelementarna;
	}

	public void setDzialkaelementarna(String dzialkaelementarna) {
		this.dzialkaelementarna = dzialkaelementarna;
	}

	public int getJednostka() {
		return jednostka;
	}

	public void setJednostka(int jednostka) {
		this.jednostka = jednostka;
	}

	public Date getDatawlaczenia() {
		return datawlaczenia;
	}

	public void setDatawlaczenia(Date datawlaczenia) {
		this.datawlaczenia = datawlaczenia;
	}

	public int getPodlegakontroli() {
		return podlegakontroli;
	}

	public void setPodlegakontroli(int podlegakontroli) {
		this.podlegakontroli = podlegakontroli;
	}

	public Date getLasttest() {
		return lasttest;
	}

	public void setLasttest(Date lasttest) {
		this.lasttest = lasttest;
	}

	public Integer getCzasokreskontroli() {
		return czasokreskontroli;
	}

	public void setCzasokreskontroli(Integer czasokreskontroli) {
		this.czasokreskontroli = czasokreskontroli;
	}

	public int getRodzajkontroli() {
		return rodzajkontroli;
	}

	public void setRodzajkontroli(int rodzajkontroli) {
		this.rodzajkontroli = rodzajkontroli;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public int getWypozyczajacy() {
		return wypozyczajacy;
	}

	public void setWypozyczajacy(int wypozyczajacy) {
		this.wypozyczajacy = wypozyczajacy;
	}

	public Employee getLoaner() {
		return loaner;
	}

	public void setLoaner(Employee loaner) {
		this.loaner = loaner;
	}

	public EquipmentGroup getGroup() {
		return group;
	}

	public void setGroup(EquipmentGroup group) {
		this.group = group;
	}

	public String getNexttestmode() {
		return nexttestmode;
	}

	public void setNexttestmode(String nexttestmode) {
		this.nexttestmode = nexttestmode;
	}

	@Override
	public String toString() {
		// Prints only id and nrewidencyjny, so logging an Element does not walk into the eager
		// associations.
		return "Element [id=" + id + ", nrewidencyjny=" + nrewidencyjny + "]";
	}

	/**
	 * Copies only the descriptive and reference columns. id stays null, so saving the copy inserts
	 * a new row with a fresh sequence value. nrewidencyjny, nrfabryczny, status, podlegakontroli,
	 * wypozyczajacy, the three dates and the association objects keep their defaults. As a result,
	 * location and group stay null until the copy is reloaded, even though lokalizacja and
	 * grupawyposazenia are copied. super.clone is never called, so no CloneNotSupportedException
	 * can arise.
	 */
	@Override
	@Transient
	public Element clone() {
		Element result = new Element();
		result.setCzasokreskontroli(czasokreskontroli);
		result.setDostawca(dostawca);
		result.setDzialkaelementarna(dzialkaelementarna);
		result.setGrupawyposazenia(grupawyposazenia);
		result.setInformacje(informacje);
		result.setJednostka(jednostka);
		result.setLokalizacja(lokalizacja);
		result.setNazwa(nazwa);
		result.setProducent(producent);
		result.setRodzajkontroli(rodzajkontroli);
		result.setSymbol(symbol);
		result.setZakrespomiarowy(zakrespomiarowy);
		result.setNexttestmode(nexttestmode);
		return result;
	}

}
