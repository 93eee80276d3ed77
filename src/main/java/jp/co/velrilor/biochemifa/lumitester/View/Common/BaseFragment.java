package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * Base for screens with one bottom button. Subclasses override onButtonClicked and handleMessage.
 * Messages pass through a QueuedHandler: onResume() sets the owner and flushes the queue, and onPause() pauses
 * it.
 */
public class BaseFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {

    protected ConstraintLayout baseLayout;
    protected ConstraintLayout contentLayout;
    protected Button button;
    protected MessageDialog messageDialog;

    protected ConfirmDialog confirmDialog;

    public BaseFragment() {
        // The handler starts without an owner, and processMessage skips delivery until onResume() sets
        // one.
        handler = new BaseButtonFragmentHandler();
    }

    // Called to have the fragment instantiate its user interface view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_common1_button, container, false);

        // The object returned by getActivity() must be a CommonActivity, because the action bar is shown
        // through a cast to it below; any other type throws ClassCastException.
        contentLayout = (ConstraintLayout) view.findViewById(R.id.constraintLayoutCommon1Button);
        baseLayout = (ConstraintLayout) view.findViewById(R.id.constraintLayoutCommon1ButtonBase);

        button = (Button) view.findViewById(R.id.buttonCommonButton1);
        button.setOnClickListener(this);

        // show the action bar (setActionBarVisible(false) shows it)
        ((CommonActivity) getActivity()).setActionBarVisible(false);

        return view;
    }

    protected void onButtonClicked() {

    }

    protected void sendMessage(int what, Bundle bundle) {

        Message msg = handler.obtainMessage(what);
        if (bundle != null) {
            msg.setData(bundle);
        }

        handler.sendMessage(msg);
    }

    protected void handleMessage(Message msg) {

    }

    protected void showMessageDialog(String title, String message, MessageDialog.MessageDialogListener listener) {
        messageDialog = new MessageDialog(title, message, listener);
        // Both dialog helpers use the tag "dialog". A new instance is made on every call, and the
        // field keeps only the latest one.
        messageDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    protected void showConfirmDialog(String title, String message, ConfirmDialog.ConfirmDialogListener listener) {
        confirmDialog = new ConfirmDialog(title, message, listener);
        confirmDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    protected void setButtonEnabled(boolean isEnabled) {
        button.setEnabled(isEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    protected void setButtonText(String text) {
        button.setText(text);
    }

    protected void setToolbarIcon(int id) {
        // set icon in action bar
        ((CommonActivity) getActivity()).setToolbarIcon(id);
    }

    protected void setBaseBackground(int id) {
        Drawable background = ((CommonActivity) getActivity()).getApplicationContext().getResources().getDrawable(id);
        baseLayout.setBackground(background);
    }

    /**
     * Sets the background of the content area (contentLayout) from a colour or drawable id.
     */
    protected void setContentBackground(int id) {
        contentLayout.setBackgroundResource(id);
    }

    protected void setButtonBackground(int id) {
        button.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), id, null));
    }

    protected void sendEmptyMessage(int what) {
        sendMessage(what, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCommonButton1: {
                onButtonClicked();
                break;
            }
            default:
                break;
        }
    }

    public BaseButtonFragmentHandler handler;
    static class BaseButtonFragmentHandler extends QueuedHandler
    {
        BaseFragment owner;

        final void setOwner(BaseFragment owner) {
            this.owner = owner;
        }
        /**
         * Every message is marked for queuing, so when it is delivered depends on QueuedHandler's
         * flush and pause.
         */
        @Override
        protected boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected void processMessage(Message msg)
        {
            if (owner != null) {
                owner.handleMessage(msg);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The owner is set before flushing so queued messages reach this fragment's handleMessage.
        handler.setOwner(this);
        handler.flushQueue();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }
}
