/*
 * Settable left and right integers plus a read-only string label.
 */
package dom.model;

public interface Metrics {

	void setLeft(int left);

	void setRight(int right);

	int getLeft();

	int getRight();

	String getLabel();
}
