/*
 * One gallery image's path and selection flag; selected must be non-null before binding, since the
 * adapter unboxes it.
 */
package app.photo;

public class GalleryItem {

    public String path;
    public Boolean selected;

}
