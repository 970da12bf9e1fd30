package app.data.model;

/**
 * Marker interface for model classes that can be stored.
 */
public interface Entity {

}
