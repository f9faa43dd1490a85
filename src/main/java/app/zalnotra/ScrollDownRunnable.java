package app.zalnotra;

import android.widget.ScrollView;

// Scrolls the fragment's content to the bottom after the search results are shown.
public class ScrollDownRunnable implements Runnable {
    public final ZalnoTraRequestFragment.SearchTask task;

    public ScrollDownRunnable(ZalnoTraRequestFragment.SearchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Runs after the list height update, so the bottom of the scroll view includes the loaded
        // rows.
        task.fragment.scrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
