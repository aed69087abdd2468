/*
 * Keeps an in-memory registry of objects in one application-scoped instance, grouped into sets
 * keyed by each object's exact runtime class. Objects are added, removed and tested by their
 * equals and hashCode. A second lookup scans one class's set for an Identifiable whose identifier
 * equals a given value.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.core.segregation.Identifiable;

import jakarta.enterprise.context.ApplicationScoped;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A service used to manage runtime identifiers of identifiables
 * 
 *
 */
@ApplicationScoped
public class RunningIdentifiableManager {

    /**
     * Keyed by runtime class, so instances of a subclass are stored apart from their superclass.
     * The plain HashMap and HashSet are shared by the application-scoped bean, so every method
     * that reads or writes them is synchronized.
     */
    Map<Class<?>, Set<Object>> identifiablesMap;

    public RunningIdentifiableManager() {
        identifiablesMap = new HashMap<>();
    }

    public synchronized RunningIdentifiableManager add(Object identifiable) {
        validateIdentifiable(identifiable);
        // The set for a class is created on the first add and stays in the map even after it is
        // emptied.
        var set = identifiablesMap.get(identifiable.getClass());
        if(set == null)
            identifiablesMap.put(identifiable.getClass(), set = new HashSet<>());
        set.add(identifiable);
    	return this;
    }

    public synchronized RunningIdentifiableManager remove(Object identifiable) {
        validateIdentifiable(identifiable);
        var set = identifiablesMap.get(identifiable.getClass());
        // Removing an object whose class was never added, or that is not in its set, changes
        // nothing.
        if(set != null)
            set.remove(identifiable);
        return this;
    }

    public synchronized boolean exists(Object identifiable) {
        validateIdentifiable(identifiable);
        var set = identifiablesMap.get(identifiable.getClass());
        if(set == null)
            return false;
        return set.contains(identifiable);
    }

    /**
     * Looks up the exact class given, so asking with a superclass does not find instances stored
     * under a subclass.
     */
    public synchronized boolean exists(Class<?> clazz, Object identifier) {
        Core.doThrowIfNull(IllegalArgumentException.class, "classe", clazz);
        Core.doThrowIfNull(IllegalArgumentException.class, "identifiant", identifier);
        var set = identifiablesMap.get(clazz);
        if(set == null)
            return false;
        // Linear scan of the class's set; members that are not Identifiable are compared with a
        // null identifier.
        for(var object : set) {
            Object objectIdentifier = null;
            if(object instanceof Identifiable) {
                objectIdentifier = ((Identifiable<?>)object).getIdentifier();
            }
            if(Objects.equals(objectIdentifier, identifier))
                return true;
        }
        return false;
    }

    /**
     * Not synchronized itself, but it delegates to the synchronized exists.
     */
    public boolean doesNotExists(Class<?> clazz, Object identifier) {
        return Core.isNotTrue(exists(clazz, identifier));
    }

    void validateIdentifiable(Object identifiable) {
        Core.doThrowIfNull(IllegalArgumentException.class, "identifiable", identifiable);
    }
    
}
