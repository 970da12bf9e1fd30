/*
 * Read-only view of one segment: kind code, enabled flag, scale and offset.
 */
package dom.model;

public interface Segment {

	short getKind();

	boolean isEnabled();

	double getScale();

	double getOffset();
}
