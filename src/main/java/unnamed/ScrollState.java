/*
 * Reports whether scrollable content is at its start or at its end.
 */
package unnamed;

public interface ScrollState {
    boolean atStart();

    boolean atEnd();
}
