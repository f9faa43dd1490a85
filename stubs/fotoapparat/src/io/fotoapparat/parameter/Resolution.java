/* Stand-in for Fotoapparat's Resolution (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.parameter;

public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
