/*
 * Base page fragment that inflates a layout without action bar or buttons, hides the host
 * activity's support action bar, and delivers Message objects to subclasses through a public
 * queued handler. The handler forwards to handleMessage only once onResume has set this fragment
 * as its owner; onResume then calls flushQueue and onPause calls pause. Callers post to the
 * handler directly, since it is public and this class has no sendMessage helper.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * Fragment-based page without action bar and buttons
 * Has message-queue built-in
 */
public class NoBarNoButtonFragment extends androidx.fragment.app.Fragment {
    protected ConstraintLayout constraintLayout;
    protected MessageDialog simpleDialog;

    //region Message queue and handler
    public NoBarNoButtonHandler handler = new NoBarNoButtonHandler();

    /**
     * shouldQueue and processMessage are final, so behaviour is changed only by overriding the
     * fragment's handleMessage.
     */
    static class NoBarNoButtonHandler extends QueuedHandler {
        NoBarNoButtonFragment owner;

        final void setOwner(NoBarNoButtonFragment _owner) {
            owner = _owner;
        }

        @Override
        protected final boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            if (owner != null)
                owner.handleMessage(msg);
        }
    }

    protected void handleMessage(Message msg) {
    }
    //endregion

    /**
     * Populates this fragment from the given layout file
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_common_no_bar_no_button, container, false);

        // Kept for subclasses to add views into; it is null if the inflated layout lacks that id.
        constraintLayout = v.findViewById(R.id.constraintLayoutNoBarNoButton);

        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().hide();

        return v;
    }

    /**
     * Presents a message dialog
     *
     * @param title
     * @param message
     * @param callback
     */
    protected void showSimpleDialog(String title, String message, MessageDialog.DialogCallback callback) {
        simpleDialog = new MessageDialog(title, message, callback);
        simpleDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The owner is set before flushQueue so that flushed messages reach this fragment.
        handler.setOwner(this);
        handler.flushQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }
}
