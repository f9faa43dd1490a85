/*
 * Plain holder pairing an optional bitmap with a title and a subtitle.
 */
package app.mitavo;

import android.graphics.Bitmap;

public class CarItem {
    public Bitmap image;
    public String title;
    public String subtitle;
}
