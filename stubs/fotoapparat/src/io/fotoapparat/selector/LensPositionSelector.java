/*
 * Stand-in for Fotoapparat's LensPositionSelector (see io.fotoapparat.Fotoapparat); the library's
 * is a Kotlin function type: it picks one of the available lenses, or null.
 */
package io.fotoapparat.selector;

import io.fotoapparat.characteristic.LensPosition;

public interface LensPositionSelector {
    LensPosition select(Iterable<LensPosition> available);
}
