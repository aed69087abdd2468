/*
 * Generic JPA create, read, update, delete and count operations for one entity type, parameterized
 * by entity class and identifier class. Most public operations come in overloads where the shorter
 * form takes getEntityManager() from the subclass and delegates to the form taking an explicit
 * EntityManager. Queries are JPQL strings built from entityName and identifierFieldName, which the
 * constructor initialises and subclasses may reassign. The two read-all queries are registered
 * lazily as named queries on the EntityManagerFactory on first use, and their names are cached in
 * fields. The validation helpers at the end throw IllegalArgumentException for null entities,
 * empty collections, null managers or incomplete filters before the write or lookup runs.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.CollectionHelper;
import ci.gouv.dgbf.extension.core.LogMessageFormatter;
import ci.gouv.dgbf.extension.core.StringHelper;
import ci.gouv.dgbf.extension.core.ValidationHelper;
import ci.gouv.dgbf.extension.core.segregation.Identifiable;
import ci.gouv.dgbf.extension.server.persistence.query.Counter;
import ci.gouv.dgbf.extension.server.persistence.query.SingleResultGetter;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Cette classe permet de fournir une implémentation partielle pour fournir des
 * services de persistance (lecture, création, suppression et mise à jour).
 * 
 *
 * @param <E> parametre de type représentant la classe de l'entité
 * @param <I> parametre de type représentant la classe de l'identifiant de
 *            l'entité
 */
public abstract class AbstractEntityPersistence<E, I> implements EntityPersistence<E, I> {

    /**
     * Static java.util.logging logger for the per-operation trace messages, most of them at FINER.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractEntityPersistence.class.getName());

    /** Classe de l'entité. */
    @Getter
    protected Class<E> entityClass;

    /** Classe de l'identifiant. */
    protected Class<I> identifierClass;

    /**
     * Identifiant de la requête nommée de toutes les entités.
     */
    protected String readAllQueryIdentifier;

    /**
     * Identifiant de la requête nommée de tous les identifiants des entités.
     */
    protected String readAllIdentifiersQueryIdentifier;

    /** Indicateur renseignant le genre de la classe. */
    @Getter
    protected boolean isMasculine = true;

    /**
     * Nom de l'entité.
     */
    @Getter
    protected String name;

    /**
     * Pluriel du nom de l'entité.
     */
    @Getter
    protected String pluralName;

    /**
     * Nom de l'entité pour la déclaration dans la chaine de requête.
     */
    protected String entityName;

    /**
     * Nom du champs de l'identifiant pour la déclaration dans la chaine de
     * requête.
     */
    protected String identifierFieldName;

    @Inject
    protected LogMessageFormatter logMessageFormatter;

    @Inject
    protected ValidationHelper validationHelper;

    @Inject
    protected PersistenceHelper helper;

    @Inject
    protected CollectionHelper collectionHelper;

    @Inject
    protected StringHelper stringHelper;

    /**
     * name and entityName both start as the simple class name (Foo for com.x.Foo), and the
     * identifier path defaults to identifier; subclasses may reassign these protected fields after
     * calling super.
     */
    protected AbstractEntityPersistence(Class<E> __entityClass, Class<I> __identifierClass) {
        entityClass = __entityClass;
        identifierClass = __identifierClass;
        name = __entityClass.getSimpleName();
        entityName = __entityClass.getSimpleName();
        identifierFieldName = "identifier";
    }

    /**
     * Supplies the manager for every overload that takes no EntityManager and for registering the
     * named queries.
     */
    protected abstract EntityManager getEntityManager();

    @Override
    public void create(E entity, EntityManager entityManager) {
        // The entity is checked before the manager, so when both are null the error reports the
        // entity.
        validateEntity(entity);
        validateEntityManager(entityManager);
        entityManager.persist(entity);
        // The identifier is logged only for Identifiable entities, others log null; the argument
        // array is built even when FINER is disabled.
        LOGGER.log(Level.FINER, "Entité créée. entité = {0}, identifiant = {1}", new Object[] { name, entity instanceof Identifiable ? ((Identifiable<?>)entity).getIdentifier() : null });
    }

    @Override
    public void create(E entity) {
        create(entity, getEntityManager());
    }

    @Override
    public void create(Collection<E> entities, EntityManager entityManager) {
        // A collection the helper reports empty is rejected here, so the size logged below is at
        // least one.
        validateEntities(entities);
        validateEntityManager(entityManager);
        entities.forEach(entityManager::persist);
        LOGGER.log(Level.FINER, "Entités créées. entité = {0}, #compte = {1}", new Object[] { name, entities.size() });
    }

    @Override
    public void create(Collection<E> entities) {
        create(entities, getEntityManager());
    }

    @Override
    public void createByBatch(Collection<E> entities, int batchSize, EntityManager entityManager, Level loggerLevel) {
        validateEntities(entities);
        validateEntityManager(entityManager);
        // The start message is logged at FINE; the end message uses the caller's loggerLevel, set
        // just before logTerminated.
        var logger = new ci.gouv.dgbf.extension.core.Logger(getClass()).name("Création par lot").level(Level.FINE);
        logger.logStarted(
            new Object[] { "entité", name, "#compte", entities.size(), "taille lot", batchSize }
        );

        // Zero-based position of each entity, passed to persistInBatch to decide when to flush.
        var count = 0;
        for (var entity : entities) {
            persistInBatch(entity, count, batchSize, entityManager);
            count++;
        }
        // The final flush writes the rest of the last partial batch and detaches everything that
        // was persisted.
        flushAndClear(entityManager);

        logger.level(loggerLevel).logTerminated();
    }

    @Override
    public void createByBatch(Collection<E> entities, int batchSize, EntityManager entityManager) {
        // The end-of-run log level defaults to INFO.
        createByBatch(entities, batchSize, entityManager, Level.INFO);
    }

    @Override
    public void createByBatch(Collection<E> entities, int batchSize, Level loggerLevel) {
        createByBatch(entities, batchSize, getEntityManager(), loggerLevel);
    }

    @Override
    public void createByBatch(Collection<E> entities, int batchSize) {
        createByBatch(entities, batchSize, getEntityManager());
    }

    /**
     * Flushes and clears whenever the zero-based position is a multiple of batchSize: with
     * batchSize 50 that happens after positions 0, 50, 100 and so on, so the first flush holds one
     * entity and later ones 50. A batchSize of 0 makes the modulo throw ArithmeticException.
     */
    void persistInBatch(E entity, int count, int batchSize, EntityManager entityManager) {
        entityManager.persist(entity);
        if (count % batchSize == 0) {
            flushAndClear(entityManager);
        }
    }

    /**
     * flush sends pending inserts to the database, then clear detaches all managed entities so the
     * persistence context does not keep growing; instances passed in are detached afterwards.
     */
    void flushAndClear(EntityManager entityManager) {
        entityManager.flush();
        entityManager.clear();
    }

    @Override
    public I getIdentifier(E entity) {
        // Only String identifiers of Identifiable entities are supported; any other combination
        // throws UnsupportedOperationException naming the entity class.
        if (String.class.equals(identifierClass) && entity instanceof Identifiable) {
            return ((Identifiable<I>)entity).getIdentifier();
        }
        throw new UnsupportedOperationException(String.format("Obtention de l'identifiant de l'entité de type %s n'est pas encore implémentée.", entityClass));
    }

    @Override
    public E update(E entity, EntityManager entityManager) {
        validateEntity(entity);
        // merge returns the managed instance, which replaces the argument and is what the caller
        // gets back.
        entity = entityManager.merge(entity);
        LOGGER.log(Level.FINER, "Entité mise à jour. entité = {0}, identifiant = {1}", new Object[] { name, entity instanceof Identifiable ? ((Identifiable<?>)entity).getIdentifier() : null });
        return entity;
    }

    @Override
    public E update(E entity) {
        return update(entity, getEntityManager());
    }

    @Override
    public void update(Collection<E> entities) {
        validateEntities(entities);
        // Each entity is merged through a fresh getEntityManager() call, and the managed copies
        // are discarded.
        entities.forEach(entity -> getEntityManager().merge(entity));
        LOGGER.log(Level.FINER, "Entités mises à jour. entité = {0}, #compte = {1}", new Object[] { name, entities.size() });
    }

    @Override
    public E delete(E entity) {
        validateEntity(entity);
        // merge first attaches a possibly detached instance, because remove accepts only managed
        // entities; the caller's own instance is returned, not the managed copy.
        getEntityManager().remove(getEntityManager().merge(entity));
        LOGGER.log(Level.FINER, "Entité supprimée. entité = {0}, identifiant = {1}", new Object[] { name, entity instanceof Identifiable ? ((Identifiable<?>)entity).getIdentifier() : null });
        return entity;
    }

    @Override
    public void delete(Collection<E> entities) {
        validateEntities(entities);
        // Same merge-then-remove sequence as the single delete, applied to each entity in turn.
        entities.forEach(entity -> getEntityManager().remove(getEntityManager().merge(entity)));
        LOGGER.log(Level.FINER, "Entités supprimées. entitté = {0}, #compte = {1}", new Object[] { name, entities.size() });
    }

    /**
     * Obtenir tous les identifiants {@link #entityName} liées à ce gestionnaire.
     *
     * @return les identifiants {@link #entityName}.
     */
    public List<I> getAllIdentifiers(EntityManager entityManager) {
        // Resolves the named identifiers query, registering it on first use, then runs it on the
        // given manager; registration itself always goes through getEntityManager().
        List<I> identifiers = entityManager.createNamedQuery(getReadAllIdentifiersQueryIdentifier(), identifierClass).getResultList();
        LOGGER.log(Level.FINEST, "Tous les identifiants {0} obtenus. #{1}", new Object[] { name, identifiers.size() });
        return identifiers;
    }

    /**
     * Obtenir tous les identifiants {@link #entityName} liées à ce gestionnaire.
     *
     * @return les identifiants {@link #entityName}.
     */
    public List<I> getAllIdentifiers() {
        return getAllIdentifiers(getEntityManager());
    }

    /**
     * Obtenir l'identifiant de la requête de lecture de tous les identifiants
     *
     * @return l'identifiant de la requête
     */
    String getReadAllIdentifiersQueryIdentifier() {
        // The first call builds the name and the query and adds them to the factory; later calls
        // return the cached name unchanged.
        if (readAllIdentifiersQueryIdentifier == null) {
            readAllIdentifiersQueryIdentifier = buildReadAllIdentifiersQueryIdentifier();
            getEntityManager().getEntityManagerFactory().addNamedQuery(readAllIdentifiersQueryIdentifier, buildReadAllIdentifiersQuery());
            LOGGER.log(Level.FINER, "Identifiant requête de lecture de tous les codes de {0} ajouté. {1}", new Object[] { name, readAllIdentifiersQueryIdentifier });
        }
        return readAllIdentifiersQueryIdentifier;
    }

    /**
     * Obtenir l'identifiant de la requête de lecture de tous les identifiants
     *
     * @return l'identifiant de la requête
     */
    String buildReadAllIdentifiersQueryIdentifier() {
        // Formats the Class object through its toString, so com.x.Foo yields class
        // com.x.Foo.readAllIdentifiers, unlike the read-all name, which is built from entityName.
        return String.format("%s.readAllIdentifiers", entityClass);
    }

    /**
     * Obtenir la requêtes de lecture de tous les identifiants
     *
     * @return la requêtes
     */
    TypedQuery<I> buildReadAllIdentifiersQuery() {
        // With entityName Foo and the default field, this yields SELECT t.identifier FROM Foo t,
        // typed to identifierClass.
        return getEntityManager().createQuery(String.format("SELECT t.%2$s FROM %1$s t", entityName, identifierFieldName), identifierClass);
    }

    @Override
    public List<E> getAll() {
        // Runs the lazily registered read-all named query on getEntityManager().
        List<E> entities = getEntityManager().createNamedQuery(getReadAllQueryIdentifier(), entityClass).getResultList();
        LOGGER.log(Level.FINER, "Toutes entités obtenues. entité={0}, compte={1}", new Object[] { name, entities.size() });
        return entities;
    }

    @Override
    public List<E> getMany(ProjectionDto projection, FilterDto filter, PageDto page) {
        // Selects every entity of the type; PersistenceHelper.page then applies the page settings
        // to the query before it runs.
        TypedQuery<E> query = getEntityManager().createQuery(String.format("SELECT t FROM %s t", entityName), entityClass);
        PersistenceHelper.page(query, page);
        List<E> entities = query.getResultList();
        LOGGER.log(Level.FINER, "Entités obtenues. entité={0}, projection={1} filtre={2} page={3}, compte={4}", new Object[] { name, projection, filter, page, entities.size() });
        return entities;
    }

    @Override
    public E getOne(ProjectionDto projection, FilterDto filter) {
        // validateFilter guarantees at least one criterion with a non-null field, so the iterator
        // and getField calls below cannot hit an empty iterator or a null field.
        validateFilter(filter);
        TypedQuery<E> query = getEntityManager().createQuery(String.format("SELECT t FROM %s t WHERE t.identifier = :identifier", entityName), entityClass);
        // Only the first criterion's value, taken as a string, is bound, and the path is always
        // t.identifier whatever identifierFieldName holds.
        query.setParameter("identifier", filter.getCriterias().iterator().next().getField().getValueAsString());
        E entity = new SingleResultGetter<E>(query).get();
        LOGGER.log(Level.FINER, "Entité obtenue. entité={0}, projection={1} filtre={2}, est nulle={3}", new Object[] { name, projection, filter, entity == null });
        return entity;
    }

    @Override
    public E getByIdentifier(I identifier, ProjectionDto projection, EntityManager entityManager) {
        E identifiable = findByIdentifier(identifier, projection, entityManager);
        LOGGER.log(Level.FINER, "Entité par identifiant obtenue. entité={0}, identifiant={1}, instance nulle={2}", new Object[] { name, identifier, identifiable == null });
        return identifiable;
    }

    @Override
    public E getByIdentifier(I identifier, ProjectionDto projection) {
        return getByIdentifier(identifier, projection, getEntityManager());
    }

    @Override
    public E getByIdentifier(I identifier) {
        return getByIdentifier(identifier, null);
    }

    /**
     * Default lookup is EntityManager.find by primary key without applying the projection;
     * subclasses may override this hook.
     */
    protected E findByIdentifier(I identifier, ProjectionDto projection, EntityManager entityManager) {
        return entityManager.find(entityClass, identifier);
    }

    @Override
    public List<E> getByIdentifiers(Set<I> identifiers, ProjectionDto projection, PageDto page, EntityManager entityManager) {
        // Builds, e.g., SELECT t FROM Foo t WHERE t.identifier IN :identifier and binds the whole
        // set as the collection parameter.
        TypedQuery<E> query = entityManager
            .createQuery(String.format("SELECT t FROM %1$s t WHERE t.%2$s IN :%2$s", entityName, identifierFieldName), entityClass)
            .setParameter(identifierFieldName, identifiers);
        PersistenceHelper.page(query, page);
        List<E> identifiables = query.getResultList();
        LOGGER.log(Level.FINER, "Entité obtenues par identifiants. entité={0}, #identifiants={1}, #instances={2}", new Object[] { name, collectionHelper.getSize(identifiers), identifiables.size() });
        return identifiables;
    }

    @Override
    public List<E> getByIdentifiers(Set<I> identifiers, ProjectionDto projection, PageDto page) {
        return getByIdentifiers(identifiers, projection, page, getEntityManager());
    }

    @Override
    public List<E> getByIdentifiers(Set<I> identifiers, PageDto page, EntityManager entityManager) {
        return getByIdentifiers(identifiers, null, page, entityManager);
    }

    @Override
    public List<E> getByIdentifiers(Set<I> identifiers, PageDto page) {
        return getByIdentifiers(identifiers, page, getEntityManager());
    }

    @Override
    public boolean isExistByIdentifier(I identifier) {
        // Only an exact count of one counts as existing; a count of 0, or of 2 or more, yields
        // false.
        boolean exist = countByIdentifier(identifier) == 1l;
        LOGGER.log(Level.FINER, "Entité existe par identifiant vérifié. entité={0}, identifiant={1}, existe={2}", new Object[] { name, identifier, exist });
        return exist;
    }

    @Override
    public long countAll() {
        var count = new Counter(getEntityManager()).queryString(String.format("SELECT COUNT(t) FROM %s t", entityName)).count();
        LOGGER.log(Level.FINER, "Entités comptées. entité = {0}, compte = {1}", new Object[] { name, count });
        return count;
    }

    @Override
    public long count(FilterDto filter) {
        var count = new Counter(getEntityManager()).queryString(String.format("SELECT COUNT(t) FROM %s t", entityName)).count();
        LOGGER.log(Level.FINER, "Entités filtrées comptées. entité = {0}, filtre={1}, compte={2}", new Object[] { name, filter, count });
        return count;
    }

    @Override
    public long countByIdentifier(I identifier) {
        var count = new Counter(getEntityManager())
            .queryString(String.format("SELECT COUNT(t) FROM %1$s t WHERE t.%2$s = :%2$s", entityName, identifierFieldName))
            .setParameter(identifierFieldName, identifier)
            .count();
        // A count above one means several rows share the identifier, so it is logged at WARNING
        // instead of FINER.
        LOGGER.log((count == 0 || count == 1) ? Level.FINER : Level.WARNING, "Entité comptée par identifiant. entité={0}, compte={1}", new Object[] { name, count });
        return count;
    }

    @Override
    public long countByIdentifiers(Set<I> identifiers) {
        // A single aggregate query counts the rows whose identifier is in the bound set.
        Long count = getEntityManager()
                .createQuery(String.format("SELECT COUNT(t) FROM %1$s t WHERE t.%2$s IN :%2$s", entityName, identifierFieldName), Long.class)
                .setParameter(identifierFieldName, identifiers)
                .getSingleResult();
            LOGGER.log(Level.FINER, "Entités comptées par identifiants. entité={0}, #identifiants={1}, compte={2}", new Object[] { name, collectionHelper.getSize(identifiers), count });
        return count;
    }

    /**
     * Obtenir l'identifiant de la requête de lecture de tous
     *
     * @return l'identifiant de la requête
     */
    String getReadAllQueryIdentifier() {
        // Same lazy registration as for identifiers, under a name built from entityName, e.g.
        // Foo.readAll.
        if(readAllQueryIdentifier == null) {
            readAllQueryIdentifier = buildReadAllQueryIdentifier();
            getEntityManager().getEntityManagerFactory().addNamedQuery(readAllQueryIdentifier, buildReadAllQuery());
            LOGGER.log(Level.FINER, "Identifiant requête de lecture de tous {0} ajouté. {1}", new Object[] { name, readAllQueryIdentifier });
        }
        return readAllQueryIdentifier;
    }

    /**
     * Obtenir l'identifiant de la requête de lecture de tous
     * 
     * @return l'identifiant de la requête
     */
    String buildReadAllQueryIdentifier() {
        return String.format("%s.readAll", entityName);
    }

    /**
     * Obtenir la requête de lecture de toutes les entités
     * 
     * @return la requête
     */
    TypedQuery<E> buildReadAllQuery() {
        return getEntityManager().createQuery(String.format("SELECT t FROM %1$s t", entityName), entityClass);
    }

    void validateEntity(E entity) {
        if (entity == null)
            throw new IllegalArgumentException("Entité ne doit pas être nulle");
    }

    void validateEntities(Collection<E> entities) {
        if (collectionHelper.isEmpty(entities))
            throw new IllegalArgumentException("Collection entités ne doit pas être vide");
    }

    void validateEntityManager(EntityManager entityManager) {
        if (entityManager == null)
            throw new IllegalArgumentException("Gestionnaire d'entité ne doit pas être nul");
    }

    /**
     * Stops at the first problem found: a null filter, empty criteria, then, for each criterion, a
     * null entry, a null field or a blank field name.
     */
    void validateFilter(FilterDto filter) {
        if (filter == null)
            throw new IllegalArgumentException("Le filtre est requis");
        if (collectionHelper.isEmpty(filter.getCriterias()))
            throw new IllegalArgumentException("Un critère de filtre est requis");
        for (FilterDto.CriteriaDto criteria : filter.getCriterias()) {
            if (criteria == null)
                throw new IllegalArgumentException("Le critère de filtre est requis");
            if (criteria.getField() == null)
                throw new IllegalArgumentException("Le champ du critère de filtre est requis");
            if (stringHelper.isBlank(criteria.getField().getName()))
                throw new IllegalArgumentException("Le nom du champ de critère de filtre est requis");
        }
    }
    
}
