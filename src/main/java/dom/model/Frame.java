/*
 * Marker type: a named node that adds no members of its own.
 */
package dom.model;

public interface Frame extends NamedNode {
}
