/*
 * Reads and writes the equipment records and their related rows through JPA, with the connection
 * settings taken from DbContext. Most public methods open a fresh EntityManagerFactory and
 * EntityManager, run one find, JPQL or native query, then close both before returning. Entities
 * handed back are therefore detached, and changes to them reach the database only through a later
 * save call. Each write runs in one transaction per call. Saves persist when the id is null and
 * merge otherwise, then return the id. Three settings rows in the ustawienia table are read with a
 * fallback default and updated by id.
 */
package pl.lorrilin.ewplus.managers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.application.LoginContext;
import pl.lorrilin.ewplus.entity.Element;
import pl.lorrilin.ewplus.entity.ElementOperationDAO;
import pl.lorrilin.ewplus.entity.Fix;
import pl.lorrilin.ewplus.entity.Loan;
import pl.lorrilin.ewplus.entity.LoanHistory;
import pl.lorrilin.ewplus.entity.Picture;
import pl.lorrilin.ewplus.entity.Test;
import pl.lorrilin.ewplus.entity.TestCard;
import pl.lorrilin.ewplus.entity.TestCardTemplate;
import pl.lorrilin.ewplus.entity.Trash;
import pl.lorrilin.ewplus.entity.User;
import pl.lorrilin.ewplus.entity.dictionary.ControlWay;
import pl.lorrilin.ewplus.entity.dictionary.Dictionary;
import pl.lorrilin.ewplus.entity.dictionary.Employee;
import pl.lorrilin.ewplus.entity.dictionary.EquipmentGroup;
import pl.lorrilin.ewplus.entity.dictionary.Location;
import pl.lorrilin.ewplus.entity.dictionary.Producer;
import pl.lorrilin.ewplus.entity.dictionary.Status;
import pl.lorrilin.ewplus.entity.dictionary.Supplier;
import pl.lorrilin.ewplus.entity.dictionary.Unit;
import pl.lorrilin.ewplus.entity.dictionary.YesNo;

/**
 * There are no instance fields, so instances can be created freely and methods called in any
 * order; the only shared state is the static date format.
 */
public class DBManager {
	/**
	 * Shared formatter that writes a day as a four-digit year, a month and a day joined by
	 * hyphens, with no time part. It is used for the print parameters and for the date bound in
	 * getElementsByTestDateWithConstraint.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Builds the property map from DbContext on every call, so changed connection settings take
	 * effect on the next call. These properties are passed for the persistence unit "ewplus". The
	 * caller owns the returned factory and must close it.
	 */
	private EntityManagerFactory getFactory(){
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("javax.persistence.jdbc.driver", DbContext.getInstance().getDriver());
		props.put("javax.persistence.jdbc.url", DbContext.getInstance().getUrl());
		props.put("javax.persistence.jdbc.user", DbContext.getInstance().getUser());
		props.put("javax.persistence.jdbc.password", DbContext.getInstance().getPassword());
		props.put("eclipselink.logging.level", DbContext.getInstance().getLoggingLevel());
		props.put("eclipselink.id-validation", DbContext.getInstance().getIdValidation());
		return Persistence.createEntityManagerFactory("ewplus", props);
	}
	
	/**
	 * em.find returns null when no row has this id. The manager is closed before returning, so the
	 * caller gets a detached element.
	 */
	public Element getElementById(long id){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		Element element = em.find(Element.class, id);
		em.close();
		factory.close();
		return element;
	}
	
	/**
	 * Builds the parameter map for printing one element, keyed NWFLD1 to NWFLD19. Dictionary ids
	 * stored on the element are resolved to display names through DictionaryManager. The id must
	 * name an existing element: a missing one leaves element null and the first getter throws.
	 */
	public Map<String, Object> getElementForPrintById(long id){
		Element element = getElementById(id);
		DictionaryManager dictionaryManager = new DictionaryManager();
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("NWFLD1", element.getNazwa());
		Dictionary grupa = dictionaryManager.getDictionaryEntry(EquipmentGroup.class, element.getGrupawyposazenia());
		parameters.put("NWFLD2", grupa.getName());
		parameters.put("NWFLD3", element.getZakrespomiarowy());
		parameters.put("NWFLD4", element.getDzialkaelementarna());
		parameters.put("NWFLD5", element.getSymbol());
		Dictionary jednostka = dictionaryManager.getDictionaryEntry(Unit.class, element.getJednostka());
		parameters.put("NWFLD6", jednostka.getName());
		parameters.put("NWFLD7", element.getNrewidencyjny());
		parameters.put("NWFLD8", element.getNrfabryczny());
		Dictionary producent = dictionaryManager.getDictionaryEntry(Producer.class, element.getProducent());
		parameters.put("NWFLD9", producent.getName());
		// A null date becomes an empty string instead of null, so the printed field is blank; the
		// same rule holds for the last and next test dates.
		parameters.put("NWFLD10", element.getDatawlaczenia() == null ? "" : dateFormat.format(element.getDatawlaczenia()));
		Dictionary dostawca = dictionaryManager.getDictionaryEntry(Supplier.class, element.getDostawca());
		parameters.put("NWFLD11", dostawca.getName());
		Dictionary podlegaKontroli = dictionaryManager.getDictionaryEntry(YesNo.class, element.getPodlegakontroli());
		parameters.put("NWFLD12", podlegaKontroli.getName());
		Dictionary status = dictionaryManager.getDictionaryEntry(Status.class, element.getStatus());
		parameters.put("NWFLD13", status.getName());
		parameters.put("NWFLD14", element.getLasttest() == null ? "" : dateFormat.format(element.getLasttest()));
		parameters.put("NWFLD15", element.getLocation().getName());
		// The period is printed with toString, and a null period becomes an empty string.
		parameters.put("NWFLD16", element.getCzasokreskontroli() == null ? "" : element.getCzasokreskontroli().toString());
		Dictionary rodzajKontroli = dictionaryManager.getDictionaryEntry(ControlWay.class, element.getRodzajkontroli());
		parameters.put("NWFLD17", rodzajKontroli.getName());
		parameters.put("NWFLD18", element.getNexttest() == null ? "" : dateFormat.format(element.getNexttest()));
		parameters.put("NWFLD19", element.getInformacje());
		return parameters;
	}
	
	/**
	 * All elements, ordered by nrewidencyjny.
	 */
	public List<Element> getElements(){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Element> q = em.createQuery("select t from Element t order by t.nrewidencyjny", Element.class);
		List<Element> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Only elements with a next test date, earliest first. updateStatuses depends on this filter,
	 * because it calls before() on nexttest without a null check.
	 */
	public List<Element> getElementsByTestDate(){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		// parametrem jest nazwa TABELI a nie nazwa klasy
		// trzeba na to uwazac zwlaszcza przy @table(name = ...)
		Query q = em.createNativeQuery("select * from Element where nexttest is not null order by nexttest asc", Element.class);
		List<Element> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Elements whose next test falls on or before the day seven days from now. Overdue ones are
	 * included, because only the upper bound is set.
	 */
	public List<Element> getElementsByTestDateWithConstraint(){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		Calendar oneWeekAfterToday = Calendar.getInstance();
		// Calendar.add carries over into the next month or year. For example, adding 7 days to 28
		// December gives 4 January of the following year.
		oneWeekAfterToday.add(Calendar.DAY_OF_YEAR, 7);
		// The bound is written as a date-only text literal. Every time on the bound day therefore
		// compares as not later than it, as far as the database compares the column against that
		// literal.
		Query q = em.createNativeQuery("select * from Element where nexttest is not null and nexttest <= '" 
								+ dateFormat.format(oneWeekAfterToday.getTime()) + "' order by nexttest asc", Element.class);
		List<Element> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Runs the caller's SQL text as given and maps each row onto Element. The query must therefore
	 * return the columns of the Element table.
	 */
	public List<Element> getElementsByNativeQuery(String query){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		Query q = em.createNativeQuery(query, Element.class);
		@SuppressWarnings("unchecked")
		List<Element> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * After persist and commit, the generated id is on the passed instance. On the merge path the
	 * id is already set. Either way, getId gives the value to return.
	 */
	public long saveElement(Element element) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		if(element.getId() == null){
			em.persist(element);
		}
		else{
			em.merge(element);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return element.getId();
	}
	
	/**
	 * Only the id of the argument is used. getReference lets the row be removed without loading it
	 * or needing the passed instance to be managed.
	 */
	public void removeElement(Element element) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(Element.class, element.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * The text is trimmed and uppercased, and each field is uppercased too, so the match ignores
	 * case and surrounding spaces. For example, " ab " becomes the pattern %AB%, which matches
	 * "xAby".
	 */
	public List<Element> getElementsWithSimpleSearch(String text){
		text = text.trim().toUpperCase();
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		// Navigating t.location.name in the WHERE clause makes an inner join. Elements without a
		// location therefore cannot match this first query at all.
		TypedQuery<Element> q = em.createQuery("select t from Element t where " +
				"upper(t.nrewidencyjny) like :text or " +
				"upper(t.nazwa) like :text or " +
				"upper(t.nrfabryczny) like :text or " +
				"upper(t.location.name) like :text " +
				"order by t.nexttest asc", Element.class);
		q.setParameter("text", "%" + text + "%");
		List<Element> results = q.getResultList();
		// odrebne zapytanie zeby dodac wypozyczone narzedzia
		TypedQuery<Element> q2 = em.createQuery("select t from Element t where " +
				"upper(t.loaner.name) like :text " +
				"order by t.nexttest asc", Element.class);
		q2.setParameter("text", "%" + text + "%");
		// An element that matches both ways is listed once, and the whole list is ordered by next
		// test date as each query is, empty dates last.
		for (Element element : q2.getResultList()) {
			// Duplicate detection relies on Element's equals, because the two lists come from
			// separate queries.
			if (!results.contains(element)) {
				results.add(element);
			}
		}
		results.sort(Comparator.comparing(Element::getNexttest, Comparator.nullsLast(Comparator.naturalOrder())));
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Builds one history list for an element by unioning six selects into the columns typ, data
	 * and pole1 to pole4. elementId is a long, so only digits are written into the SQL. UNION
	 * without ALL drops identical rows. The final order by data sorts the combined result.
	 */
	@SuppressWarnings("unchecked")
	public List<ElementOperationDAO> getElementOperations(long elementId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		Query q = em.createNativeQuery(
			"select 'Badanie' as typ, b.databadania as data, b.instytucjabadajaca as pole1, b.nrswiadectwa as pole2, w.name as pole3, b.badajacy as pole4 " + 
			"from badanie b " +
			"left outer join wynikbadania w on w.id = b.wynikbadania_id " +
			"where elementid = " + elementId + " union " +
			"select 'Wypożyczenie', w.datawypozyczenia, l.name, p.name, '', '' " + 
			"from wypozyczenie w " + 
			"left outer join lokalizacja l on l.id = w.wydzial_id " + 
			"left outer join pracownik p on p.id = w.pracownik_id " + 
			"where elementid = " + elementId + " union " +
			"select 'Zdanie', w.datazdania, l.name, p.name, '', '' " + 
			"from wypozyczenie w " + 
			"left outer join lokalizacja l on l.id = w.wydzial_id " + 
			"left outer join pracownik p on p.id = w.pracownik_id " + 
			"where elementid = " + elementId + " and w.datazdania is not null " +
			"union " +
			"select 'Naprawa - wyłączenie', n.datawylaczenia, n.opisusterki, '', '', '' " + 
			"from naprawa n " + 
			"where elementid = " + elementId +
			" union " +
			"select 'Naprawa - włączenie', n.datawlaczenia, n.opisusterki, '', '', '' " + 
			"from naprawa n " + 
			"where elementid = " + elementId +
			" and n.datawlaczenia is not null " +
			"union " +
			"select 'Złomowanie', z.datazlomowania, z.powod, '', '', '' " + 
			"from zlomowanie z " +
			"where elementid = " + elementId +
			" order by data");
		List<Object[]> rawResultList = q.getResultList();
		List<ElementOperationDAO> results = new LinkedList<ElementOperationDAO>();
		// Column positions follow the select list: 0 is typ, 1 is data, and 2 to 5 are pole1 to
		// pole4. A java.sql.Timestamp or java.sql.Date from the driver passes the Date cast,
		// because both extend java.util.Date.
		for(Object[] resultElement : rawResultList){
			results.add(new ElementOperationDAO((String)resultElement[0], //typ
											(Date)resultElement[1],//data
											(String)resultElement[2],//pole1
											(String)resultElement[3],//pole2
											(String)resultElement[4],//pole3
											(String)resultElement[5]));//pole4
		}
		// An element with no operations still gets one placeholder row, dated now with empty
		// fields, so the list is never empty.
		if(results.size() == 0){
			results.add(new ElementOperationDAO("Brak operacji na dzień", new Date(),
											null, null, null, null));
		}
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Elements that can be loaned: no loaner, or wypozyczajacy set to 0, and a status other than 3
	 * or 4. Unlike the simple search, the text is neither trimmed nor uppercased, so this match
	 * keeps the database's own case rules.
	 */
	public List<Element> getElementsToLoanWithSimpleSearch(String text){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Element> q = em.createQuery("select t from Element t where " +
				"(t.loaner is null or t.wypozyczajacy = 0) and t.status not in (3,4) and (" +  // = 0 narzedzie niewypozyczone
				"t.nrewidencyjny like :text or " +
				"t.nazwa like :text or " +
				"t.nrfabryczny like :text" +
				") order by t.nexttest asc", Element.class);
		q.setParameter("text", "%" + text + "%");
		List<Element> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Elements whose wypozyczajacy column equals the given id, ordered by nrewidencyjny.
	 */
	public List<Element> getElementsByLoaner(long loanerId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Element> q = em.createQuery("select t from Element t where " +
				"t.wypozyczajacy = :loanerId" +
				" order by t.nrewidencyjny", Element.class);
		q.setParameter("loanerId", loanerId);
		List<Element> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Finds the open loan of an element, meaning one with no datazdania. If several are open, the
	 * newest datawypozyczenia wins, because of the descending order and the one-row limit.
	 */
	public Loan findLoanToReturnByElementId(long elementId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Loan> q = em.createQuery("select t from Loan t where " +
				"t.elementid = :elementId and t.datazdania is null" +
				" order by t.datawypozyczenia desc", Loan.class);
		q.setParameter("elementId", elementId);
		q.setMaxResults(1);
		Loan result = null;
		try{
			// With at most one row requested, getSingleResult cannot see several rows. An element
			// with no open loan leaves the result null.
			result = q.getSingleResult();
		}
		catch(NoResultException nre){
			// ignore
		}
		em.close();
		factory.close();
		return result;
	}
	
	/**
	 * Loans of one element, newest id first.
	 */
	public List<Loan> getLoans(Long elementId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Loan> q = em.createQuery("select t from Loan t where t.elementid = :elementid order by t.id desc", Loan.class);
		q.setParameter("elementid", elementId);
		List<Loan> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	public long saveLoan(Loan loan) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		loan.setUpdateperson(LoginContext.getInstance().getDescription());
		loan.setUpdatedate(new Date());
		if(loan.getId() == null){
			em.persist(loan);
			saveLoanHistory(loan, "I", em);
		}
		else{
			em.merge(loan);
			saveLoanHistory(loan, "U", em);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return loan.getId();
	}
	
	/**
	 * Opens no transaction of its own. The caller must pass a manager with an active transaction,
	 * as saveLoan and removeLoan do.
	 */
	public void saveLoanHistory(Loan loan, String operation, EntityManager entityManager) throws Exception{
		LoanHistory loanHistory = new LoanHistory(loan, operation);
		entityManager.persist(loanHistory);
	}
	
	public void removeLoan(Loan loan) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// The history row with code D is written before the loan is removed, still inside the same
		// transaction.
		saveLoanHistory(loan, "D", em);
		em.remove(em.getReference(Loan.class, loan.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * Sets both the numeric column and the relation for location and for loaner, so the two stay
	 * in step. A null loaner stores 0, the value getElementsToLoanWithSimpleSearch treats as not
	 * loaned. locationId must not be null, because it is unboxed with intValue.
	 */
	public Element changeElementLocationAndLoaner(Long elementId, Long locationId, Employee loaner){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		Location location = em.find(Location.class, locationId);
		Element element = em.find(Element.class, elementId);
		element.setLokalizacja(locationId.intValue());
		element.setLocation(location);
		element.setWypozyczajacy(loaner == null ? 0 : loaner.getId().intValue());
		element.setLoaner(loaner);
		em.merge(element);
		em.getTransaction().commit();
		em.close();
		factory.close();
		return element;
	}
	
	/**
	 * Like changeElementLocationAndLoaner, and it also sets the next test date. It marks the
	 * element DO_KONTROLI and sets podlegakontroli to YES, all in one transaction.
	 */
	public Element changeElementLocationAndNextTestAndLoaner(Long elementId, Long locationId, Date nextTest, Employee loaner){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		Location location = em.find(Location.class, locationId);
		Element element = em.find(Element.class, elementId);
		element.setLokalizacja(locationId.intValue());
		element.setLocation(location);
		element.setWypozyczajacy(loaner == null ? 0 : loaner.getId().intValue());
		element.setLoaner(loaner);
		element.setNexttest(nextTest);
		element.setStatus(Status.DO_KONTROLI.intValue());
		element.setPodlegakontroli(YesNo.YES.intValue());
		em.merge(element);
		em.getTransaction().commit();
		em.close();
		factory.close();
		return element;
	}
	
	/**
	 * Updates status and testability. The last test date changes only when testDate is given,
	 * while the next test date is always overwritten. A null nextTestDate takes the element out of
	 * getElementsByTestDate and the weekly list.
	 */
	public Element changeElementStatusAndTestDates(Long elementId, Long statusId, Date testDate, Date nextTestDate, int isTestable){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		Element element = em.find(Element.class, elementId);
		element.setStatus(statusId.intValue());
		element.setPodlegakontroli(isTestable);
		if(testDate != null){
			element.setLasttest(testDate);
		}
		element.setNexttest(nextTestDate);
		em.merge(element);
		em.getTransaction().commit();
		em.close();
		factory.close();
		return element;
	}
	
	/**
	 * Pictures of one element, newest id first. getFixes, getTrashes and getTests below follow the
	 * same pattern for their own entities.
	 */
	public List<Picture> getPictures(Long elementId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Picture> q = em.createQuery("select t from Picture t where t.elementid = :elementid order by t.id desc", Picture.class);
		q.setParameter("elementid", elementId);
		List<Picture> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	public void removePicture(Picture picture) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(Picture.class, picture.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * updatedate is stamped on every save, new or existing. saveFix, saveTrash and saveTest below
	 * do the same.
	 */
	public long savePicture(Picture picture) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		picture.setUpdatedate(new Date());
		if(picture.getId() == null){
			em.persist(picture);
		}
		else{
			em.merge(picture);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return picture.getId();
	}
	
	public List<Fix> getFixes(Long elementId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Fix> q = em.createQuery("select t from Fix t where t.elementid = :elementid order by t.id desc", Fix.class);
		q.setParameter("elementid", elementId);
		List<Fix> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	public void removeFix(Fix fix) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(Fix.class, fix.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	public long saveFix(Fix fix) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		fix.setUpdatedate(new Date());
		if(fix.getId() == null){
			em.persist(fix);
		}
		else{
			em.merge(fix);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return fix.getId();
	}
	
	public List<Trash> getTrashes(Long elementId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Trash> q = em.createQuery("select t from Trash t where t.elementid = :elementid order by t.id desc", Trash.class);
		q.setParameter("elementid", elementId);
		List<Trash> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	public void removeTrash(Trash trash) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(Trash.class, trash.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	public long saveTrash(Trash trash) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		trash.setUpdatedate(new Date());
		if(trash.getId() == null){
			em.persist(trash);
		}
		else{
			em.merge(trash);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return trash.getId();
	}
	
	public List<Test> getTests(Long elementId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<Test> q = em.createQuery("select t from Test t where t.elementid = :elementid order by t.id desc", Test.class);
		q.setParameter("elementid", elementId);		
		List<Test> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	/**
	 * Returns null when no test has this id.
	 */
	public Test getTest(Long testId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		Test result = em.find(Test.class, testId);
		em.close();
		factory.close();
		return result;
	}
	
	public void removeTest(Test test) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(Test.class, test.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	public long saveTest(Test test) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		test.setUpdatedate(new Date());
		if(test.getId() == null){
			em.persist(test);
		}
		else{
			em.merge(test);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return test.getId();
	}
	
	/**
	 * Templates of one equipment group, in id order. For rows inserted in sequence, that is the
	 * order updateTestCardTemplate stored them in.
	 */
	public List<TestCardTemplate> getTestCardTemplates(Long groupId){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<TestCardTemplate> q = em.createQuery("select t from TestCardTemplate t where t.grupawyposazenia_id = :grupawyposazenia_id order by t.id", TestCardTemplate.class);
		q.setParameter("grupawyposazenia_id", groupId);
		List<TestCardTemplate> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	public void removeTestCardTemplate(TestCardTemplate testCardTemplate) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(TestCardTemplate.class, testCardTemplate.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	public long saveTestCardTemplate(TestCardTemplate testCardTemplate) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		if(testCardTemplate.getId() == null){
			em.persist(testCardTemplate);
		}
		else{
			em.merge(testCardTemplate);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return testCardTemplate.getId();
	}
	
	public void removeTestCard(TestCard testCard) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(TestCard.class, testCard.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * Replaces the whole template set of a group. A bulk delete removes the old rows, then one new
	 * template is inserted per table row, in table order. Both steps share one transaction, so
	 * they commit together.
	 */
	public void updateTestCardTemplate(int grupawyposazenia,  Table testCardTable){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// usun wszystkie rekordy dla tej grupy
		Query q = em.createQuery("delete from TestCardTemplate where grupawyposazenia_id = :id");
		q.setParameter("id", grupawyposazenia);
		q.executeUpdate();
		// wpisz rekordy z tabeli
		TableItem tableItems[] = testCardTable.getItems();
		Item item;
		for(int i = 0, count = tableItems.length; i < count; i++) {
			item = tableItems[i];
			// Each table item's data must hold a TestCard, or the cast throws. The clone gets the
			// target group id written over whatever group it carried.
			TestCard testCard =  (TestCard) item.getData();
			TestCardTemplate testCardTemplate = testCard.cloneTestCardTemplate();
			testCardTemplate.setGrupawyposazenia_id((long)grupawyposazenia);
			em.persist(testCardTemplate);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * Loads the dated elements through getElementsByTestDate, which uses its own short-lived
	 * manager. It then merges the changed, detached copies in one new transaction. For example, an
	 * element marked SPELNIA_WYMAGANIA whose next test was yesterday becomes DO_KONTROLI. One
	 * whose next test is tomorrow is left alone.
	 */
	public void updateStatuses(){
		Date now = new Date();
		List<Element> list = getElementsByTestDate();
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		for(Element element : list){
			if(element.getStatus() == Status.SPELNIA_WYMAGANIA.longValue() 
					&& element.getNexttest().before(now)){
				element.setStatus(Status.DO_KONTROLI.intValue());
				em.merge(element);
			}
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * Returns the user whose name and pass both equal the arguments as stored, or null when none
	 * match.
	 */
	public User login(String user, String pass){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		Query q = em.createQuery("select u from User u where u.name = :name and u.pass = :pass");
		q.setParameter("name", user);
		q.setParameter("pass", pass);
		User result = null;
		try{
			result = (User)q.getSingleResult();
		}
		catch(NoResultException nre){
			result = null;
		}
		catch(Throwable t){
			// A query that fails is no wrong password: the error goes to the caller.
			em.close();
			factory.close();
			// Two users with the same name and pass would raise NonUniqueResultException here.
			// Rethrowing the caught Throwable needs no throws clause, because Java's precise
			// rethrow sees that the try block throws only unchecked exceptions.
			throw t;
		}
		em.close();
		factory.close();
		return result;
	}
	
	/**
	 * All users, ordered by name.
	 */
	public List<User> getUsers(){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<User> q = em.createQuery("select u from User u order by u.name", User.class);
		List<User> results = q.getResultList();
		em.close();
		factory.close();
		return results;
	}
	
	public long saveUser(User user) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		if(user.getId() == null){
			em.persist(user);
		}
		else{
			em.merge(user);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return user.getId();
	}
	
	public void removeUser(User user) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		em.remove(em.getReference(User.class, user.getId()));
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * Replaces the guivalues string of the user loaded by id inside the transaction. The user must
	 * exist, or setGuivalues is called on null.
	 */
	public void saveUserGuivalues(long userId, String sash) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		User user = em.find(User.class, userId);
		user.setGuivalues(sash);
		em.merge(user);
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * Same pattern as saveUserGuivalues, for the leftcolumnvalues string.
	 */
	public void saveUserLeftcolumnvalues(long userId, String cols) throws Exception{
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		User user = em.find(User.class, userId);
		user.setLeftcolumnvalues(cols);
		em.merge(user);
		em.getTransaction().commit();
		em.close();
		factory.close();
	}
	
	/**
	 * Reads the settings row with id 1 and parses its wartosc text as an int. With no row the
	 * default of 7 is kept. Text that is not a number throws NumberFormatException.
	 */
	public int getYellowFieldDays(){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// parametrem jest nazwa TABELI a nie nazwa klasy
		// trzeba na to uwazac zwlaszcza przy @table(name = ...)
		Query q = em.createNativeQuery("select nazwa, wartosc from ustawienia where id=1 ");
		@SuppressWarnings("unchecked")
		List<Object[]> rawResultList = q.getResultList();
		int result = 7;
		for(Object[] resultElement : rawResultList){
			result = Integer.parseInt((String)resultElement[1]);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return result;
	}
	/**
	 * Writes days as text into settings row 1 and returns the number of rows updated. If the row
	 * is missing that number is 0, and getYellowFieldDays keeps returning 7.
	 */
	public int setYellowFieldDays(int days){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// parametrem jest nazwa TABELI a nie nazwa klasy
		// trzeba na to uwazac zwlaszcza przy @table(name = ...)
		Query q = em.createNativeQuery("update ustawienia set wartosc = '" + days + "' where id=1 ");
		int result = q.executeUpdate();
		em.getTransaction().commit();
		em.close();
		factory.close();
		return result;
	}
	/**
	 * Reads settings row 2 and returns its wartosc text. The constant is returned only when that
	 * row does not exist.
	 */
	public String getSymbols(){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// parametrem jest nazwa TABELI a nie nazwa klasy
		// trzeba na to uwazac zwlaszcza przy @table(name = ...)
		Query q = em.createNativeQuery("select nazwa, wartosc from ustawienia where id=2 ");
		@SuppressWarnings("unchecked")
		List<Object[]> rawResultList = q.getResultList();
		String result = "\u02da\u03b7\u03bc";
		for(Object[] resultElement : rawResultList){
			result = (String)resultElement[1];
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return result;
	}
	/**
	 * The String argument resolves to String.valueOf(Object), so a null symbols value is stored as
	 * the text "null".
	 */
	public int setSymbols(String symbols){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// parametrem jest nazwa TABELI a nie nazwa klasy
		// trzeba na to uwazac zwlaszcza przy @table(name = ...)
		Query q = em.createNativeQuery("update ustawienia set wartosc = ? where id=2 ");
		q.setParameter(1, String.valueOf(symbols));
		int result = q.executeUpdate();
		em.getTransaction().commit();
		em.close();
		factory.close();
		return result;
	}
	
	/**
	 * Reads settings row 3 and falls back to "AUTO" when the row is missing.
	 */
	public String getNextTestDateMode(){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// parametrem jest nazwa TABELI a nie nazwa klasy
		// trzeba na to uwazac zwlaszcza przy @table(name = ...)
		Query q = em.createNativeQuery("select nazwa, wartosc from ustawienia where id=3 ");
		@SuppressWarnings("unchecked")
		List<Object[]> rawResultList = q.getResultList();
		String result = "AUTO";
		for(Object[] resultElement : rawResultList){
			result = (String)resultElement[1];
		}
		em.getTransaction().commit();
		em.close();
		factory.close();
		return result;
	}
	
	/**
	 * As in setSymbols, a null mode is stored as the text "null". The return value is the number
	 * of rows updated.
	 */
	public int setNextTestDateMode(String nextTestDateMode){
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		// parametrem jest nazwa TABELI a nie nazwa klasy
		// trzeba na to uwazac zwlaszcza przy @table(name = ...)
		Query q = em.createNativeQuery("update ustawienia set wartosc = ? where id=3 ");
		q.setParameter(1, String.valueOf(nextTestDateMode));
		int result = q.executeUpdate();
		em.getTransaction().commit();
		em.close();
		factory.close();
		return result;
	}
}
