/*
 * Runs a JPQL count query on the given EntityManager. queryString must be called first, because it
 * creates the typed query, then setParameter once for each named parameter, then count for the
 * single Long result.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

/**
 * Exécute une requête de comptage (COUNT) et en retourne le résultat.
 */
public class Counter {

    private final EntityManager entityManager;

    private TypedQuery<Long> query;

    public Counter(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public Counter queryString(String queryString) {
        query = entityManager.createQuery(queryString, Long.class);
        return this;
    }

    public Counter setParameter(String name, Object value) {
        query.setParameter(name, value);
        return this;
    }

    public long count() {
        // The Long result is unboxed into the long return value.
        return query.getSingleResult();
    }
}
