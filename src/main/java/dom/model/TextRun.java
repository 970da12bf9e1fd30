/*
 * Element with left and right metrics that also reports an index, text and size.
 */
package dom.model;

public interface TextRun extends ElementModel, Metrics {

	int getIndex();

	String getText();

	int getSize();
}
