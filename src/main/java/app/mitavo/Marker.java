package app.mitavo;

/**
 * Drop listener of DragNDropListView: told that the row dragged from position from was dropped
 * at position to, after the list has moved it there.
 */
public interface Marker {
    void onDrop(int from, int to);
}
