package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

/**
 * Obtient le résultat unique d'une requête, ou null s'il n'y en a aucun.
 *
 * @param <E> parametre de type représentant la classe du résultat
 */
public class SingleResultGetter<E> {

    private final TypedQuery<E> query;

    public SingleResultGetter(TypedQuery<E> query) {
        this.query = query;
    }

    public E get() {
        try {
            // No row gives null; more than one row still throws NonUniqueResultException from the
            // query.
            return query.getSingleResult();
        } catch (NoResultException exception) {
            return null;
        }
    }
}
