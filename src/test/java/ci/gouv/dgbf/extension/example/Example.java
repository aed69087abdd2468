/*
 * Walks through each persistence job on Person in a fixed order and prints each result. Writes run
 * inside write, which begins and commits a transaction on the persistence's own EntityManager;
 * reads run outside any transaction. Each step sees the state the earlier steps left, so the
 * outputs depend on this order; after the deletes, only p1 to p4 remain. filter builds the
 * one-criterion filter that the tests reuse.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.RunningIdentifiableManager;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * Runs each job of the library as a caller and its host would: Weld SE injects the helpers,
 * Hibernate writes to H2 in memory, and the writes go inside transactions begun here.
 */
public class Example {

    public static void main(String[] arguments) {
        // The try-with-resources block closes the Weld container when main ends or throws.
        try (WeldContainer container = new Weld().initialize()) {
            var persistence = container.select(PersonPersistence.class).get();
            // Transactions are begun on this manager, the same one getEntityManager supplies to
            // the persistence.
            var entityManager = persistence.getEntityManager();
            write(entityManager, () -> {
                persistence.create(new Person("p1", "Awa"));
                persistence.create(List.of(new Person("p2", "Bakary"), new Person("p3", "Chantal")));
            });
            print("1. create one, then two", persistence.getAllIdentifiers());
            // Four people in groups of 3: one group of three, then one of one.
            write(entityManager, () -> persistence.createByBatch(List.of(new Person("p4", "Drissa"),
                new Person("p5", "Esther"), new Person("p6", "Fanta"), new Person("p7", "Gervais")), 3));
            print("2. createByBatch of 4 by 3", persistence.getAllIdentifiers());
            write(entityManager, () -> {
                persistence.update(new Person("p1", "Awa Koné"));
                persistence.update(List.of(new Person("p2", "Bakary Traoré"), new Person("p3", "Chantal Yao")));
            });
            print("3. update one and two", persistence.getByIdentifiers(Set.of("p1", "p2", "p3"), null));
            write(entityManager, () -> {
                // Each entity to delete is first read by identifier, inside the same transaction.
                persistence.delete(persistence.getByIdentifier("p6"));
                persistence.delete(List.of(persistence.getByIdentifier("p7"), persistence.getByIdentifier("p5")));
            });
            print("4. delete p6, then p7 and p5", persistence.getAllIdentifiers());
            print("5. getAll", persistence.getAll());
            print("6. getAllIdentifiers", persistence.getAllIdentifiers());
            // Page index 1 of size 2 starts at row 1 * 2 = 2 and takes 2 rows, so two of p1 to p4
            // in the order the query returns them.
            print("7. getMany, second page of 2", persistence.getMany(null, null, new PageDto(1, 2)));
            // The criterion names the entity's id field, identifier.
            print("8. getOne, identifier = p2", persistence.getOne(null, filter("identifier", "p2")));
            print("9. getByIdentifier p3", persistence.getByIdentifier("p3"));
            // unknown has no row, so at most p1 and p4 come back, under the page size of 5.
            print("10. getByIdentifiers p1, p4, unknown, first page of 5",
                persistence.getByIdentifiers(Set.of("p1", "p4", "unknown"), new PageDto(0, 5)));
            print("11. isExistByIdentifier p1, unknown",
                persistence.isExistByIdentifier("p1") + ", " + persistence.isExistByIdentifier("unknown"));
            // countByIdentifiers counts only stored identifiers, here p1 and p2 but not unknown.
            print("12. countAll, count, countByIdentifier p2, countByIdentifiers p1, p2, unknown",
                persistence.countAll() + ", " + persistence.count(null) + ", " + persistence.countByIdentifier("p2")
                    + ", " + persistence.countByIdentifiers(Set.of("p1", "p2", "unknown")));
            // p9 is never stored; its identifier is read from the object alone.
            print("13. getIdentifier", persistence.getIdentifier(new Person("p9", "Henri")));
            var manager = container.select(RunningIdentifiableManager.class).get();
            var running = persistence.getByIdentifier("p4");
            // add and remove return the manager, so exists chains on each call; the first exists
            // runs after add, the second after remove.
            print("14. RunningIdentifiableManager add, exists, remove, exists",
                manager.add(running).exists(running) + ", " + manager.remove(running).exists(running));
            // p4 is added again so the class-and-identifier lookups below find it running.
            manager.add(running);
            print("15. exists Person p4, doesNotExists Person p4, exists Person unknown", manager.exists(Person.class, "p4")
                + ", " + manager.doesNotExists(Person.class, "p4") + ", " + manager.exists(Person.class, "unknown"));
            // A filter with an empty criteria list is rejected with IllegalArgumentException, and
            // its message is printed.
            try {
                persistence.getOne(null, new FilterDto(List.of()));
            } catch (IllegalArgumentException exception) {
                print("Mistake: getOne with a filter without criterion", exception.getMessage());
            }
        }
    }

    public static FilterDto filter(String name, Object value) {
        return new FilterDto(List.of(new FilterDto.CriteriaDto(new FilterDto.FieldDto(name, value))));
    }

    /**
     * Begins a transaction, runs the writes, then commits. If the writes throw, commit is skipped
     * and the transaction stays active for the caller to deal with.
     */
    public static void write(EntityManager entityManager, Runnable writes) {
        entityManager.getTransaction().begin();
        writes.run();
        entityManager.getTransaction().commit();
    }

    static void print(String job, Object result) {
        System.out.println(job + ": " + result);
    }
}
