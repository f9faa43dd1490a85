/* Stand-in for Fotoapparat's WhenDoneListener (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    /** Called on the main thread with the result, or null when it could not be produced. */
    void whenDone(T it);
}
