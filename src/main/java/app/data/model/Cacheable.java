package app.data.model;

/**
 * Marker interface for model classes.
 */
public interface Cacheable {

}
