/*
 * DOM document that is also a layout node, exposing content and header elements.
 */
package dom.model;

import org.w3c.dom.Document;

public interface DocumentModel extends Document, LayoutNode {

	ContainerElement getContent();

	ElementModel getHeader();
}
