/* Stand-in for Fotoapparat's resolution transformers (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.result.transformer;

import io.fotoapparat.parameter.Resolution;

public final class ResolutionTransformersKt {
    private ResolutionTransformersKt() {
    }

    /** Scales both sides by scaleFactor. */
    public static ResolutionTransformer scaled(final float scaleFactor) {
        return new ResolutionTransformer() {
            @Override
            public Resolution transform(Resolution input) {
                return new Resolution((int) (input.width * scaleFactor), (int) (input.height * scaleFactor));
            }
        };
    }
}
