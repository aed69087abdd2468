package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * Fonctions utilitaires de validation.
 */
@ApplicationScoped
public class ValidationHelper {
}
