package ci.gouv.dgbf.extension.core;

/**
 * Fonctions utilitaires de base.
 */
public class Core {

    private Core() {
    }

    /**
     * Lève une exception de la classe donnée, nommant la valeur, si celle-ci est nulle.
     */
    public static void doThrowIfNull(Class<? extends RuntimeException> exceptionClass, String name, Object value) {
        // Any non-null value returns quietly; only null builds and throws the exception.
        if (value != null)
            return;
        RuntimeException exception;
        try {
            // The exception class needs a public constructor taking one String; otherwise the
            // reflective failure is wrapped in IllegalStateException.
            exception = exceptionClass.getConstructor(String.class).newInstance(String.format("%s ne doit pas être nul", name));
        } catch (ReflectiveOperationException reflectiveOperationException) {
            throw new IllegalStateException(reflectiveOperationException);
        }
        throw exception;
    }

    /**
     * Null and FALSE both give true.
     */
    public static boolean isNotTrue(Boolean value) {
        return !Boolean.TRUE.equals(value);
    }
}
