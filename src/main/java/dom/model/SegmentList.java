/*
 * Indexed list of segments, exposing its length and item(index) access.
 */
package dom.model;

public interface SegmentList {

	int getLength();

	Segment item(int index);
}
