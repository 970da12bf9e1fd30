/*
 * DOM element extended with one accessor for a string id.
 */
package dom.model;

import org.w3c.dom.Element;

public interface ElementModel extends Element {

	String getId();
}
