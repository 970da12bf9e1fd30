/*
 * Exposes segment and glyph lists, a settable float weight and short flags.
 */
package dom.model;

public interface Bounds {

	SegmentList getSegments();

	void setWeight(float weight);

	float getWeight();

	SegmentList getGlyphs();

	short getFlags();
}
