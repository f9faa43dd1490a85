/* Stand-in for Fotoapparat's lens selectors (see io.fotoapparat.Fotoapparat). */
package io.fotoapparat.selector;

import io.fotoapparat.characteristic.LensPosition;

public final class LensPositionSelectorsKt {
    private LensPositionSelectorsKt() {
    }

    /** Selects the back lens, if there is one. */
    public static LensPositionSelector back() {
        return new LensPositionSelector() {
            @Override
            public LensPosition select(Iterable<LensPosition> available) {
                for (LensPosition position : available) {
                    if (position == LensPosition.Back) return position;
                }
                return null;
            }
        };
    }
}
