/*
 * Contract for creating, reading, updating, deleting and counting the entities of one type whose
 * identifiers are of type I. Several operations come as overloads, some taking an EntityManager
 * and some not, so a caller can pass the manager that holds its own transaction. Reads take
 * optional projection, filter and page objects; a PageDto selects a window by index and size.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Services de persistance (lecture, création, suppression et mise à jour) d'une entité.
 *
 * @param <E> parametre de type représentant la classe de l'entité
 * @param <I> parametre de type représentant la classe de l'identifiant de
 *            l'entité
 */
public interface EntityPersistence<E, I> {

    void create(E entity, EntityManager entityManager);

    void create(E entity);

    void create(Collection<E> entities, EntityManager entityManager);

    void create(Collection<E> entities);

    void createByBatch(Collection<E> entities, int batchSize, EntityManager entityManager, Level loggerLevel);

    void createByBatch(Collection<E> entities, int batchSize, EntityManager entityManager);

    void createByBatch(Collection<E> entities, int batchSize, Level loggerLevel);

    void createByBatch(Collection<E> entities, int batchSize);

    I getIdentifier(E entity);

    /**
     * The test changes the name on the returned entity after this call and expects that change at
     * commit, so the returned object must be managed.
     */
    E update(E entity, EntityManager entityManager);

    E update(E entity);

    void update(Collection<E> entities);

    E delete(E entity);

    void delete(Collection<E> entities);

    List<E> getAll();

    List<E> getMany(ProjectionDto projection, FilterDto filter, PageDto page);

    /**
     * As the tests show, returns null when nothing matches, and rejects with
     * IllegalArgumentException a null filter, empty criteria, a criterion without a field or a
     * blank field name.
     */
    E getOne(ProjectionDto projection, FilterDto filter);

    E getByIdentifier(I identifier, ProjectionDto projection, EntityManager entityManager);

    E getByIdentifier(I identifier, ProjectionDto projection);

    E getByIdentifier(I identifier);

    /**
     * Identifiers with no stored entity are simply absent from the result, and the page caps its
     * size.
     */
    List<E> getByIdentifiers(Set<I> identifiers, ProjectionDto projection, PageDto page, EntityManager entityManager);

    List<E> getByIdentifiers(Set<I> identifiers, ProjectionDto projection, PageDto page);

    List<E> getByIdentifiers(Set<I> identifiers, PageDto page, EntityManager entityManager);

    List<E> getByIdentifiers(Set<I> identifiers, PageDto page);

    boolean isExistByIdentifier(I identifier);

    long countAll();

    long count(FilterDto filter);

    long countByIdentifier(I identifier);

    /**
     * Counts only identifiers that are stored; with a, b and c saved, {a, c, z} gives 2.
     */
    long countByIdentifiers(Set<I> identifiers);
}
