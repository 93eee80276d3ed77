package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * Fragment-based page with one button under its content. Subclasses inflate their layout into
 * container; the button leaves the screen.
 * Has message-queue built-in
 */
public class BaseTabFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {
    protected ViewGroup container;
    protected MessageDialog simpleDialog;

    private Button button;
    private View rootView;
    private boolean screenShown;

    /**
     * Created with the fragment. It has no owner until the first onResume sets one.
     */
    private BaseTabHandler handler = new BaseTabHandler();

    /**
     * Populates this fragment from the given layout file
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_common1_button, container, false);

        // The field, not the parameter. Subclasses inflate their own content into this inner
        // layout.
        this.container = rootView.findViewById(R.id.constraintLayoutCommon1Button);
        button = rootView.findViewById(R.id.buttonCommonButton1);
        button.setOnClickListener(this);
        // A new view is shown again, so onScreenShown runs once more for it.
        screenShown = false;

        return rootView;
    }

    /**
     * Root view of this screen, the parent for the popups shown over it
     */
    public View getLifecycleOwner() {
        return rootView;
    }

    protected void setButtonText(String text) {
        button.setText(text);
    }

    protected void setButtonColor(int color) {
        button.setBackgroundColor(color);
    }

    /**
     * Called once the screen is in front for the first time after its view was created
     */
    protected void onScreenShown() {
    }

    @Override
    public void onClick(View view) {
        // The host must be a TabCommonActivity; any other activity makes this cast throw
        // ClassCastException.
        if (view.getId() == R.id.buttonCommonButton1) {
            ((TabCommonActivity) getActivity()).goBack();
        }
    }

    /**
     * Presents a message dialog
     */
    protected void showDialog(String title, String message, MessageDialog.DialogCallback callback) {
        simpleDialog = new MessageDialog(title, message, callback);
        // MessageDialog is a platform DialogFragment, so it needs the activity's platform fragment
        // manager, not the androidx one.
        simpleDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    //region Message queue and handler
    protected void sendMessage(int what) {
        // Messages sent while paused wait and are delivered in order on the next resume.
        handler.sendEmptyMessage(what);
    }

    /**
     * Override to process new messages
     */
    protected void handleMessage(Message msg) {
    }

    /**
     * Every message waits while the fragment is paused and is delivered in order on resume.
     */
    static class BaseTabHandler extends QueuedHandler {
        BaseTabFragment owner;

        final void setOwner(BaseTabFragment _owner) {
            owner = _owner;
        }

        @Override
        protected boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            // Before the first onResume the owner is null, and a message processed then is
            // dropped.
            if (owner != null)
                owner.handleMessage(msg);
        }
    }
    //endregion

    @Override
    public void onResume() {
        // Owner is set before flushing so queued messages reach this instance.
        super.onResume();
        handler.setOwner(this);
        handler.flushQueue();

        // Reset in onCreateView, so this runs once per created view, not on every resume.
        if (!screenShown) {
            screenShown = true;
            onScreenShown();
        }
    }

    @Override
    public void onPause() {
        // Stops delivery; messages sent from now on wait until the next resume.
        super.onPause();
        handler.pause();
    }
}
