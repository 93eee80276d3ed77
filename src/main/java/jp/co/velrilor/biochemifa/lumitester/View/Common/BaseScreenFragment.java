package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * Base for screens without a bottom button. Content goes into contentLayout, and the object
 * returned by getActivity() must be a CommonActivity so the action bar can be hidden through a cast. Messages
 * are queued the same way as in BaseFragment.
 */
public class BaseScreenFragment extends androidx.fragment.app.Fragment  {

    protected ConstraintLayout contentLayout;
    protected MessageDialog messageDialog;

    public BaseScreenFragment() {
        // No owner yet, so nothing reaches handleMessage until onResume() sets one.
        handler = new BaseFragmentHandler();
    }

    // Called to have the fragment instantiate its user interface view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_common_no_bar_no_button, container, false);

        contentLayout = (ConstraintLayout) view.findViewById(R.id.constraintLayoutNoBarNoButton);

        // hide the action bar (setActionBarVisible(true) hides it)
        ((CommonActivity) getActivity()).setActionBarVisible(true);

        return view;
    }

    protected void sendMessage(int what, Bundle bundle) {

        Message msg = handler.obtainMessage(what);
        if (bundle != null) {
            msg.setData(bundle);
        }

        handler.sendMessage(msg);
    }

    protected void sendMessageWithObject(int what, Result result) {
        Message msg = handler.obtainMessage(what);
        // A null result leaves msg.obj unset, so handleMessage must allow for a missing object.
        if (result != null) {
            msg.obj = result;
        }
        handler.sendMessage(msg);
    }

    protected void handleMessage(Message msg) {

    }

    protected void showAlertDialog(String title, String message, MessageDialog.MessageDialogListener listener) {
        messageDialog = new MessageDialog(title, message, listener);
        messageDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    protected void sendEmptyMessage(int what) {

        Message msg = handler.obtainMessage(what);
        handler.sendMessage(msg);
    }

    public BaseFragmentHandler handler;
    static class BaseFragmentHandler extends QueuedHandler
    {
        BaseScreenFragment owner;

        final void setOwner(BaseScreenFragment owner) {
            this.owner = owner;
        }
        /**
         * Marked final, so subclasses cannot change how messages are queued or delivered.
         */
        @Override
        protected final boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg)
        {
            if (owner != null) {
                owner.handleMessage(msg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The owner is set before flushing so queued messages reach this fragment.
        handler.setOwner(this);
        handler.flushQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }
}
