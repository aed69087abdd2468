/*
 * Null-tolerant collection checks: a null collection counts as empty with size 0, so callers need
 * no separate null test.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.Collection;

/**
 * Fonctions utilitaires sur les collections.
 */
@ApplicationScoped
public class CollectionHelper {

    public boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public int getSize(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }
}
