/*
 * Marker type: a Container that adds no members of its own.
 */
package dom.model;

public interface LayoutNode extends Container {
}
