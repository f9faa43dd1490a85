package app.mitavo;

/**
 * Drag listener of DragNDropListView: told when a row starts and stops being dragged.
 */
public interface ActionCallback {
    void onStartDrag(int itemPosition);

    void onStopDrag(int itemPosition);
}
