package app.cleanup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.CollectionType;
import org.hibernate.type.EntityType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.Type;

/**
 * Deletes, for every mapped entity that has a given property, the rows whose property has a given
 * value, with one bulk delete per entity. Rows that refer to others go first, so that foreign keys
 * between the entities hold throughout; join tables of the rows go with them.
 */
public class EntityDeleter {

	private EntityDeleter() {
	}

	/**
	 * Runs in the session's transaction, or in one of its own when none is active.
	 *
	 * @param entities which entity names take part
	 * @return the number of rows deleted
	 */
	public static int delete(Session session, String property, Object value, Predicate<String> entities) {
		MetamodelImplementor metamodel = ((SessionFactoryImplementor) session.getSessionFactory()).getMetamodel();
		Map<String, EntityPersister> persisters = metamodel.entityPersisters();
		Map<String, Set<String>> referrers = new HashMap<String, Set<String>>();
		List<String> candidates = new ArrayList<String>();
		for (EntityPersister persister : persisters.values()) {
			String name = persister.getEntityName();
			String[] names = persister.getPropertyNames();
			Type[] types = persister.getPropertyTypes();
			boolean has = false;
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(property)) {
					has = true;
				}
				if (types[i] instanceof ManyToOneType) {
					// name refers to the target, so it goes before it
					refer(referrers, ((ManyToOneType) types[i]).getAssociatedEntityName(), name);
				} else if (types[i] instanceof CollectionType) {
					CollectionPersister collection = metamodel.collectionPersister(((CollectionType) types[i]).getRole());
					if (collection.isOneToMany() && !collection.isInverse() && collection.getElementType() instanceof EntityType) {
						// the elements keep a key to name
						refer(referrers, name, ((EntityType) collection.getElementType()).getAssociatedEntityName());
					}
				}
			}
			if (has && entities.test(name)) {
				candidates.add(name);
			}
		}
		List<String> order = new ArrayList<String>();
		Set<String> visited = new HashSet<String>();
		Set<String> wanted = new HashSet<String>(candidates);
		for (String name : candidates) {
			visit(name, referrers, wanted, visited, order);
		}

		Transaction own = session.getTransaction().isActive() ? null : session.beginTransaction();
		try {
			int count = 0;
			for (String name : order) {
				count += session.createQuery("delete from " + name + " where " + property + " = :value")
						.setParameter("value", value).executeUpdate();
			}
			if (own != null) {
				own.commit();
			}
			return count;
		} catch (RuntimeException e) {
			if (own != null) {
				own.rollback();
			}
			throw e;
		}
	}

	private static void refer(Map<String, Set<String>> referrers, String target, String referrer) {
		referrers.computeIfAbsent(target, k -> new HashSet<String>()).add(referrer);
	}

	// the referrers of name come before it
	private static void visit(String name, Map<String, Set<String>> referrers, Set<String> wanted, Set<String> visited,
			List<String> order) {
		if (!visited.add(name)) {
			return;
		}
		Set<String> before = referrers.get(name);
		if (before != null) {
			for (String referrer : before) {
				visit(referrer, referrers, wanted, visited, order);
			}
		}
		if (wanted.contains(name)) {
			order.add(name);
		}
	}
}
