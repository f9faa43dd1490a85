/* Stand-in for Fotoapparat's ScaleType (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.parameter;

public enum ScaleType {
    CenterCrop,
    CenterInside
}
