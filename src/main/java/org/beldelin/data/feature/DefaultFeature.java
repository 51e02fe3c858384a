package org.beldelin.data.feature;

/**
 * A feature known by its id; the simulation uses it for habitat patches.
 */
public class DefaultFeature {

    /**
     * Simulation casts the id to Integer, so patch ids must be Integers.
     */
    private final Object id;

    /**
     * @param id Id of the feature
     */
    public DefaultFeature(Object id) {
        this.id = id;
    }

    /**
     * @return Id of the feature
     */
    public Object getId() {
        return id;
    }
}
