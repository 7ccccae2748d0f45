/*
 * Reads and writes dictionary entities through JPA. Each method builds its own
 * EntityManagerFactory from the DbContext settings, runs one query or transaction, then closes
 * both, so calls share no state and returned entities are detached. Queries name the entity by the
 * class's simple name, so that name must match the JPA entity name. Rows are never deleted:
 * removal clears the active flag, and list and name lookups skip inactive rows.
 */
package pl.lorrilin.ewplus.managers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import pl.lorrilin.ewplus.application.DbContext;
import pl.lorrilin.ewplus.entity.dictionary.Dictionary;

public class DictionaryManager {
	private EntityManagerFactory getFactory() {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("javax.persistence.jdbc.driver", DbContext.getInstance().getDriver());
		props.put("javax.persistence.jdbc.url", DbContext.getInstance().getUrl());
		props.put("javax.persistence.jdbc.user", DbContext.getInstance().getUser());
		props.put("javax.persistence.jdbc.password", DbContext.getInstance().getPassword());
	    props.put("eclipselink.logging.level", DbContext.getInstance().getLoggingLevel());
	    props.put("eclipselink.id-validation", DbContext.getInstance().getIdValidation());

        return Persistence.createEntityManagerFactory("ewplus", props);
	}

	public <D> List<D> getDictionary(Class<D> dictionaryClass) {
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		// Inactive rows are left out, and the list is sorted by name, not by sortorder.
		TypedQuery<D> q = em.createQuery("select t from " + dictionaryClass.getSimpleName() + " t where t.active = true order by t.name", dictionaryClass);   
		List<D> results = q.getResultList();
		em.close();
		factory.close();

		return results;
	}

	public <D> D getDictionaryEntry(Class<D> dictionaryClass, long id) {
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		// find looks up by key without checking active, so a deactivated entry is still returned;
		// it returns null when no row has that id.
		D result = em.find(dictionaryClass, id);
		em.close();
		factory.close();

		return result;
	}
	
	public <D> D getDictionaryEntryByName(Class<D> dictionaryClass, String name) {
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<D> q = em.createQuery("select t from " 
				+ dictionaryClass.getSimpleName()
				+ " t where t.name = :name and t.active = true", dictionaryClass);
		q.setParameter("name", name);
		// Asking for at most one row means duplicate active names yield one match instead of a
		// NonUniqueResultException.
		q.setMaxResults(1);
		D result = null;
		try {
			result = q.getSingleResult();
		} catch (NoResultException nre) {
			em.close();
			factory.close();

			return null;
		}
		em.close();
		factory.close();

		return result;
	}
	
	public <D> D getDictionaryRemoved(Class<D> dictionaryClass, long id) {
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		TypedQuery<D> q = em.createQuery("select t from " 
				+ dictionaryClass.getSimpleName()
				+ " t where t.id = :id and t.active = false", dictionaryClass);   
		q.setParameter("id", id);
		D result = null;
		try {
			result = q.getSingleResult();
		} catch (NoResultException nre) {
		}
		em.close();
		factory.close();

		return result;
	}
	
	public <D extends Dictionary> void removeDictionaryEntry(Class<D> dictionaryClass, Dictionary dictionary) {
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		// The flag is also cleared on the caller's object, and merge writes that object's fields
		// to the row with the same id.
		dictionary.setActive(false);
		em.getTransaction().begin();
		em.merge(dictionary);
		em.getTransaction().commit();
		em.close();
		factory.close();
	}	

	public long saveDictionaryEntry(Dictionary result) {
		EntityManagerFactory factory = getFactory();
		EntityManager em = factory.createEntityManager();
		em.getTransaction().begin();
		
		if (result.getId()==null) {
			Query q = em.createQuery("select t from " 
					+ result.getClass().getSimpleName()
					+ " t where t.name = :name " 
					+ "and t.active = false", result.getClass());   
			q.setParameter("name", result.getName());

			Dictionary resultExisting = null;
			try {
				// A new entry whose name matches an inactive row reactivates that row and returns
				// its id. The caller's object is not stored, so its other fields are dropped and
				// its own id stays null.
				resultExisting = (Dictionary) q.getSingleResult();
			} catch (NoResultException nre) {
				// No inactive row has the name, so the entry is inserted and its sequence id is
				// set by the time commit returns.
				em.persist(result);
				em.getTransaction().commit();
				em.close();
				factory.close();

				return result.getId();
			}
			resultExisting.setActive(true);
			result = em.merge(resultExisting);
		} else {
			// A non-null id overwrites that row, active flag included.
			em.merge(result);
		}
		em.getTransaction().commit();
		em.close();
		factory.close();

		return result.getId();
	}
}
