/*
 * Stand-in for Fotoapparat's ResolutionTransformer (see io.fotoapparat.Fotoapparat); the
 * library's is a Kotlin function type from the captured size to the wanted size.
 */
package io.fotoapparat.result.transformer;

import io.fotoapparat.parameter.Resolution;

public interface ResolutionTransformer {
    Resolution transform(Resolution input);
}
