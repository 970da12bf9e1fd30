/*
 * Element that also carries bounds data and a settable name.
 */
package dom.model;

public interface NamedNode extends Bounds, ElementModel {

	void setName(String name);

	String getName();
}
