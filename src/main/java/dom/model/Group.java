/*
 * Element that also carries left and right metrics and a label, adding nothing more.
 */
package dom.model;

public interface Group extends ElementModel, Metrics {
}
