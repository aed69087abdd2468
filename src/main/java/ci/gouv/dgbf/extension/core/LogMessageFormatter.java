package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

/**
 * Formateur des messages de journalisation.
 */
@ApplicationScoped
public class LogMessageFormatter {
}
