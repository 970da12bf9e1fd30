/*
 * Bounds that also expose their child nodes as a DOM NodeList.
 */
package dom.model;

import org.w3c.dom.NodeList;

public interface Container extends Bounds {

	NodeList getNodes();
}
