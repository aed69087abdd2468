/*
 * Times and logs a named job through java.util.logging. name and level are set first, logStarted
 * stores the start time and logs the parameters, and logTerminated logs the milliseconds elapsed
 * since that start. The start time lives in one field, so an instance times one job at a time.
 */
package ci.gouv.dgbf.extension.core;

import java.util.StringJoiner;
import java.util.logging.Level;

/**
 * Journalise le début et la fin d'un traitement nommé, avec sa durée.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    private String name;

    private Level level = Level.INFO;

    private long start;

    public Logger(Class<?> klass) {
        logger = java.util.logging.Logger.getLogger(klass.getName());
    }

    public Logger name(String name) {
        this.name = name;
        return this;
    }

    public Logger level(Level level) {
        this.level = level;
        return this;
    }

    /**
     * @param parameters paires de noms et de valeurs
     */
    public Logger logStarted(Object[] parameters) {
        start = System.currentTimeMillis();
        var joiner = new StringJoiner(", ");
        // Reads the array as name and value pairs, two at a time; a trailing element without a
        // partner is skipped, so a length of 3 logs only the first pair.
        for (var index = 0; index + 1 < parameters.length; index += 2)
            joiner.add(parameters[index] + " = " + parameters[index + 1]);
        // {0} and {1} are MessageFormat placeholders filled from the array; the joiner's text
        // gives the pairs.
        logger.log(level, "{0} démarré. {1}", new Object[] { name, joiner });
        return this;
    }

    public void logTerminated() {
        logger.log(level, "{0} terminé. durée = {1} ms", new Object[] { name, System.currentTimeMillis() - start });
    }
}
