/*
 * Single method that dispatches a named event for a style node, with a boolean flag.
 */
package dom.events;

import dom.model.StyleNode;

public interface EventDispatcher {

	void dispatch(String name, StyleNode node, boolean flag);
}
