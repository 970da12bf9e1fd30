/*
 * Named node that also supplies a text run, and adds no members.
 */
package dom.model;

public interface Page extends NamedNode, RunHolder {
}
