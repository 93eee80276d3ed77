/*
 * Base page fragment that inflates a shared layout, shows message and confirm dialogs through the
 * activity's framework fragment manager, and routes Message objects to subclasses through an
 * embedded queued handler. sendMessage and sendEmptyMessage build each Message on that handler,
 * which passes it to handleMessage only once its owner is set in onResume. onResume binds the
 * owner and then calls flushQueue, and onPause calls pause, so subclasses override handleMessage
 * and rely on that pairing.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 *  Fragment-based page
 *  Has message-queue built-in
 */
public class CommonFragment extends androidx.fragment.app.Fragment {
    /**
     * Created with the fragment but has no owner until the first onResume, so processMessage
     * ignores anything it handles before then.
     */
    private CommonHandler handler = new CommonHandler();
    protected MessageDialog simpleDialog;
    protected ConfirmDialog confirmDialog;

    /**
     * Populates this fragment from the given layout file
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((TabCommonActivity)getActivity()).updateActionBar(false);

        // Passing false leaves attaching the view to the container to the fragment framework.
        return inflater.inflate(R.layout.fragment_common, container, false);
    }

    //region Message queue and handler
    /**
     * Sends a new message to the fragment
     * @param message What
     * @param b Data
     */
    public void sendMessage(int message, Bundle b) {
        // obtainMessage sets the what field to message and targets this handler.
        Message msg = handler.obtainMessage(message);

        // A null bundle leaves the message without data, which is how sendEmptyMessage sends.
        if (b != null)
            msg.setData(b);

        handler.sendMessage(msg);
    }

    /**
     * Override to process new messages
     */
    protected void handleMessage(Message msg) {
    }
    //endregion

    /**
     * Presents a message dialog
     * @param title
     * @param message
     * @param callback
     */
    protected void showSimpleDialog(String title, String message, MessageDialog.DialogCallback callback) {
        // Each call replaces the stored reference, and both dialog kinds use the same tag.
        simpleDialog = new MessageDialog(title, message, callback);
        simpleDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    protected void showConfirmDialog(String title, String message, ConfirmDialog.ConfirmDialogCallback callback) {
        confirmDialog = new ConfirmDialog(title, message, callback);
        confirmDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    /**
     * Open other tabs content
     * @param container
     */
    protected void goToTab(int container) {
        ((TabCommonActivity)getActivity()).openTab(container);
    }

    public void sendEmptyMessage(int message) {
        sendMessage(message, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The owner must be set before flushQueue so that flushed messages reach this fragment's
        // handleMessage.
        handler.setOwner(this);
        handler.flushQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }

    static class CommonHandler extends QueuedHandler {
        CommonFragment owner;

        final void setOwner(CommonFragment _owner) {
            owner = _owner;
        }

        @Override
        protected boolean shouldQueue(Message msg) {
            // Every message is marked for queuing, whatever its what value.
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            if (owner != null)
                owner.handleMessage(msg);
        }
    }
}
