/*
 * JUnit tests of the Person persistence and the running-identifiable manager, sharing one Weld
 * container, one persistence bean and its single EntityManager across all tests. Each write goes
 * through Example.write, so it runs in its own committed transaction. After every test, clean
 * rolls back any transaction left open, deletes all Person rows and clears the persistence
 * context, so each test starts with an empty table and no cached entities. Identifier lists are
 * sorted before comparison because the queries fix no order.
 */
package ci.gouv.dgbf.extension.server.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci.gouv.dgbf.extension.example.Example;
import ci.gouv.dgbf.extension.example.Person;
import ci.gouv.dgbf.extension.example.PersonPersistence;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersistenceTest {

    static WeldContainer container;
    static PersonPersistence persistence;
    static RunningIdentifiableManager manager;
    static EntityManager entityManager;

    @BeforeAll
    static void start() {
        container = new Weld().initialize();
        persistence = container.select(PersonPersistence.class).get();
        manager = container.select(RunningIdentifiableManager.class).get();
        entityManager = persistence.getEntityManager();
    }

    @AfterAll
    static void stop() {
        container.close();
    }

    @AfterEach
    void clean() {
        // A failing write leaves its transaction active, because Example.write commits only after
        // the writes return; rolling it back first lets the delete below begin a new transaction.
        if (entityManager.getTransaction().isActive())
            entityManager.getTransaction().rollback();
        write(() -> entityManager.createQuery("DELETE FROM Person").executeUpdate());
        // Detaches all managed entities so the next test reads from the database, not from the
        // shared manager's cache.
        entityManager.clear();
    }

    static void write(Runnable writes) {
        Example.write(entityManager, writes);
    }

    static List<Person> people(String... identifiers) {
        // Each person is named after its identifier, so b gives "name b", the value that getOne
        // and getByIdentifier check.
        return Stream.of(identifiers).map(identifier -> new Person(identifier, "name " + identifier)).collect(Collectors.toList());
    }

    static List<String> identifiers(Collection<Person> people) {
        // Sorted so that comparisons do not depend on the order the query returns.
        return people.stream().map(Person::getIdentifier).sorted().collect(Collectors.toList());
    }

    @Test
    void create() {
        write(() -> {
            persistence.create(new Person("a", "A"));
            persistence.create(people("b", "c"));
        });
        assertEquals(List.of("a", "b", "c"), identifiers(persistence.getAll()));
    }

    @Test
    void createByBatch() {
        // Five people in groups of 2, so groups of 2, 2 and 1, and all five must be stored.
        write(() -> persistence.createByBatch(people("a", "b", "c", "d", "e"), 2));
        assertEquals(List.of("a", "b", "c", "d", "e"), persistence.getAllIdentifiers().stream().sorted().toList());
    }

    @Test
    void update() {
        write(() -> persistence.create(people("a", "b", "c")));
        write(() -> {
            // The name is changed on the entity that update returns; the assertion expects this
            // change after commit, which holds only if that entity is managed.
            persistence.update(new Person("a", "A")).setName("changed");
            persistence.update(List.of(new Person("b", "changed"), new Person("c", "changed")));
        });
        // Clearing makes getAll reload from the database, so the assertion sees committed names
        // rather than objects still in memory.
        entityManager.clear();
        assertEquals(Set.of("changed"), persistence.getAll().stream().map(Person::getName).collect(Collectors.toSet()));
    }

    @Test
    void delete() {
        write(() -> persistence.create(people("a", "b", "c")));
        write(() -> {
            // Deletes a new instance carrying a different name; only the identifier matches the
            // stored row.
            persistence.delete(new Person("a", "A"));
            persistence.delete(people("b"));
        });
        assertEquals(List.of("c"), persistence.getAllIdentifiers());
    }

    @Test
    void getAll() {
        write(() -> persistence.create(people("a", "b")));
        assertEquals(List.of("a", "b"), identifiers(persistence.getAll()));
    }

    @Test
    void getAllIdentifiers() {
        write(() -> persistence.create(people("a", "b")));
        assertEquals(Set.of("a", "b"), Set.copyOf(persistence.getAllIdentifiers()));
    }

    @Test
    void getManyByPage() {
        write(() -> persistence.create(people("a", "b", "c", "d", "e")));
        // Page index 1 of size 2 starts at 1 * 2 = 2, giving c and d out of a to e; a null page
        // returns all five.
        assertEquals(List.of("c", "d"), identifiers(persistence.getMany(null, null, new PageDto(1, 2))));
        assertEquals(5, persistence.getMany(null, null, null).size());
    }

    @Test
    void getOne() {
        write(() -> persistence.create(people("a", "b")));
        assertEquals("name b", persistence.getOne(null, Example.filter("identifier", "b")).getName());
        // A filter that matches nothing yields null, not an exception.
        assertNull(persistence.getOne(null, Example.filter("identifier", "z")));
    }

    @Test
    void getByIdentifier() {
        write(() -> persistence.create(people("a")));
        assertEquals("name a", persistence.getByIdentifier("a").getName());
        assertNull(persistence.getByIdentifier("z"));
    }

    @Test
    void getByIdentifiersByPage() {
        write(() -> persistence.create(people("a", "b", "c")));
        // z matches nothing, so only a and b come back under page size 5; page size 1 then keeps
        // one of them.
        assertEquals(List.of("a", "b"), identifiers(persistence.getByIdentifiers(Set.of("a", "b", "z"), new PageDto(0, 5))));
        assertEquals(1, persistence.getByIdentifiers(Set.of("a", "b", "z"), new PageDto(0, 1)).size());
    }

    @Test
    void isExistByIdentifier() {
        write(() -> persistence.create(people("a")));
        assertTrue(persistence.isExistByIdentifier("a"));
        assertFalse(persistence.isExistByIdentifier("z"));
    }

    @Test
    void counts() {
        write(() -> persistence.create(people("a", "b", "c")));
        assertEquals(3, persistence.countAll());
        assertEquals(1, persistence.countByIdentifier("b"));
        // z is not stored, so only a and c are counted.
        assertEquals(2, persistence.countByIdentifiers(Set.of("a", "c", "z")));
    }

    @Test
    void getIdentifier() {
        assertEquals("a", persistence.getIdentifier(new Person("a", "A")));
        // This subclass declares Long identifiers for a String-keyed entity. getIdentifier must
        // throw, yet create, update and delete must still work on it.
        var longIdentified = new AbstractEntityPersistence<Person, Long>(Person.class, Long.class) {
            @Override
            protected EntityManager getEntityManager() {
                return entityManager;
            }
        };
        assertThrows(UnsupportedOperationException.class, () -> longIdentified.getIdentifier(new Person("a", "A")));
        write(() -> longIdentified.create(new Person("a", "A")));
        write(() -> longIdentified.update(new Person("a", "changed")));
        write(() -> longIdentified.delete(new Person("a", "changed")));
        // Zero rows shows that the subclass's delete removed what its create stored.
        assertEquals(0, persistence.countAll());
    }

    @Test
    void validations() {
        // A null entity, a null collection, an empty collection and a null EntityManager must each
        // be rejected; the casts pick the right overload.
        assertThrows(IllegalArgumentException.class, () -> persistence.create((Person) null));
        assertThrows(IllegalArgumentException.class, () -> persistence.create((Collection<Person>) null));
        assertThrows(IllegalArgumentException.class, () -> persistence.create(new ArrayList<Person>()));
        assertThrows(IllegalArgumentException.class, () -> persistence.create(new Person("a", "A"), null));
    }

    @Test
    void validateFilter() {
        // A null filter, empty criteria, a criterion without a field and a blank field name must
        // each be rejected.
        assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, null));
        assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, new FilterDto(List.of())));
        assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, new FilterDto(List.of(new FilterDto.CriteriaDto(null)))));
        assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, Example.filter(" ", "a")));
    }

    @Test
    void runningIdentifiableManager() {
        var person = new Person("running", "R");
        // add and remove return the manager, so exists chains on the same person.
        assertTrue(manager.add(person).exists(person));
        assertTrue(manager.exists(Person.class, "running"));
        assertFalse(manager.doesNotExists(Person.class, "running"));
        assertFalse(manager.remove(person).exists(person));
        assertTrue(manager.doesNotExists(Person.class, "running"));
    }

    @Test
    void runningIdentifiableManagerConcurrently() {
        // 100000 people with identifiers 0 to 99999 are added, then removed, from parallel
        // streams; the checks after each pass would fail if any concurrent add or remove were
        // lost.
        var people = people(IntStream.range(0, 100_000).mapToObj(String::valueOf).toArray(String[]::new));
        people.parallelStream().forEach(manager::add);
        assertTrue(people.stream().allMatch(manager::exists));
        people.parallelStream().forEach(manager::remove);
        assertTrue(people.stream().noneMatch(manager::exists));
    }

    @Test
    void runningIdentifiableManagerRules() {
        // A null object, a null class and a null identifier are rejected. An object that is not
        // Identifiable is accepted by add and remove but is never reported as existing.
        assertThrows(IllegalArgumentException.class, () -> manager.add(null));
        assertThrows(IllegalArgumentException.class, () -> manager.exists(null, "a"));
        assertThrows(IllegalArgumentException.class, () -> manager.exists(Person.class, null));
        manager.add("not identifiable");
        assertFalse(manager.exists(String.class, "not identifiable"));
        manager.remove("not identifiable");
    }
}
