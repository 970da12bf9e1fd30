/*
 * DOM element that lists its items and reports its owning Group.
 */
package dom.model;

import org.w3c.dom.NodeList;

public interface ContainerElement extends ElementModel {

	NodeList getItems();

	Group getOwner();
}
