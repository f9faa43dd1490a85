/*
 * Runs one download for the row at index of the host BoardWrite screen's rows, passing that row's
 * subtitle and title to a DownloadTask whose result and progress listeners both report to the
 * owning fragment.
 */
package app.board.photo;

import com.syvanor.mcarman.board.BoardWrite;

import app.net.DownloadController;

public class AttachmentLoader implements Runnable {
    public final BoardWriteFragment owner;
    public final int index;

    public AttachmentLoader(final BoardWriteFragment owner, final int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        // The row must exist at index; ResultHandler posts these loaders only for rows whose title
        // is non-empty.
        final String subtitle = ((BoardWrite) owner.activity).rows.get(this.index).subtitle;
        final String title = ((BoardWrite) owner.activity).rows.get(this.index).title;

        final DownloadController downloadController = new DownloadController();
        downloadController.resultCallback = new UrlLoadListener(owner, title);
        downloadController.progressListener = new ProgressListener(owner);

        downloadController.new DownloadTask(null).execute(subtitle, title);
    }
}
