package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.TypedQuery;

/**
 * Fonctions utilitaires de persistance.
 */
@ApplicationScoped
public class PersistenceHelper {

    /**
     * Applique la page à la requête ; une page nulle laisse la requête entière.
     */
    public static <T> TypedQuery<T> page(TypedQuery<T> query, PageDto page) {
        // The offset is index times size, e.g. index 1 of size 2 skips 2 rows and returns the next
        // 2.
        if (page != null)
            query.setFirstResult(page.getIndex() * page.getSize()).setMaxResults(page.getSize());
        return query;
    }
}
