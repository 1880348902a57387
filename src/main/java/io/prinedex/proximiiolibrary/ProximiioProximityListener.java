/*
 * Declares callbacks that receive a proximity entry when it is added, changed or removed.
 */
package io.prinedex.proximiiolibrary;

public interface ProximiioProximityListener {
    void added(ProximiioProximityEntry entry);
    void changed(ProximiioProximityEntry entry);
    void removed(ProximiioProximityEntry entry);
}
