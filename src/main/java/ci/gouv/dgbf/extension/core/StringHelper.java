package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * Fonctions utilitaires sur les chaines de caractères.
 */
@ApplicationScoped
public class StringHelper {

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    public boolean isBlank(String string) {
        return string == null || string.isBlank();
    }
}
