/*
 * Anything that can hand out a single TextRun through one accessor.
 */
package dom.model;

public interface RunHolder {

	TextRun getRun();
}
