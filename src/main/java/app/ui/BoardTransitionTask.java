package app.ui;

import androidx.fragment.app.Fragment;

import com.syvanor.mcarman.R;

/**
 * Posted to the web view: swaps the board page in the container for the next screen, kept on the
 * back stack so back returns to the board.
 */
public class BoardTransitionTask implements Runnable {
    public final WebCommonFragment fragment;
    public final Fragment next;

    public BoardTransitionTask(WebCommonFragment fragment, Fragment next) {
        this.fragment = fragment;
        this.next = next;
    }

    @Override
    public void run() {
        fragment.getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, next)
                .addToBackStack(null)
                .commit();
    }
}
