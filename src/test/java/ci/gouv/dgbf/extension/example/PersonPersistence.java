/*
 * Gives the abstract persistence Person and String as the entity and identifier classes, and one
 * EntityManager opened from the "example" persistence unit after injection. The bean is
 * application scoped, so every caller shares that single manager, including the transactions that
 * Example and the tests begin on it.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.AbstractEntityPersistence;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

/**
 * The caller's persistence of Person, on the persistence unit "example" (H2 in memory).
 */
@ApplicationScoped
public class PersonPersistence extends AbstractEntityPersistence<Person, String> {

    private EntityManager entityManager;

    public PersonPersistence() {
        super(Person.class, String.class);
    }

    @PostConstruct
    void open() {
        entityManager = Persistence.createEntityManagerFactory("example").createEntityManager();
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }
}
