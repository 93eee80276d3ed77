/*
 * Base page fragment without buttons that inflates its own layout, exposes its constraint layout
 * to subclasses, and routes Message objects to handleMessage through a public queued handler bound
 * in onResume. Unlike the other base pages here, it leaves the action bar untouched and switches
 * tabs through CommonActivity rather than TabCommonActivity.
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
 * Fragment-based page without buttons
 * Has message-queue built-in
 */
public class NoButtonFragment extends androidx.fragment.app.Fragment {
    protected ConstraintLayout constraintLayout;

    //region Message queue and handler
    public NoButtonHandler handler = new NoButtonHandler();

    /**
     * owner stays null until onResume, so processMessage drops any message it handles before then.
     */
    static class NoButtonHandler extends QueuedHandler {
        NoButtonFragment owner;

        final void setOwner(NoButtonFragment _owner) {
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
        View v = inflater.inflate(R.layout.fragment_common_no_button, container, false);

        constraintLayout = v.findViewById(R.id.constraintLayoutCommonNoButton);

        return v;
    }

    /**
     * Open other tabs content
     * @param container
     */
    protected void goToTab(int container) {
        ((CommonActivity)getActivity()).openTab(container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // setOwner must come before flushQueue so that any flushed message reaches this fragment.
        handler.setOwner(this);
        handler.flushQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }
}
