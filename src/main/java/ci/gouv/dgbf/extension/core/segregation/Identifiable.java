package ci.gouv.dgbf.extension.core.segregation;

/**
 * Objet ayant un identifiant.
 *
 * @param <I> parametre de type représentant la classe de l'identifiant
 */
public interface Identifiable<I> {

    /**
     * Paired with the object's class in the running-object checks.
     */
    I getIdentifier();
}
