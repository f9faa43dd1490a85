/* Stand-in for Fotoapparat's LensPosition (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.characteristic;

public enum LensPosition {
    Back,
    Front,
    External
}
