package app.mitavo;

/**
 * Remove listener of DragNDropListView: told that the row at position which was dragged off the
 * side of the list.
 */
public interface OnCarSelectListener {
    void onRemove(int which);
}
