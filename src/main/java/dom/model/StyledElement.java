/*
 * Combines StyleNode and ElementModel into one type without extra members.
 */
package dom.model;

public interface StyledElement extends StyleNode, ElementModel {
}
