/*
 * Base fragment for screens without a button bar: it inflates a shared layout, exposes its
 * ConstraintLayout to subclasses, and routes work through a QueuedHandler so that subclasses
 * receive posted messages in onMessage(). onResume() binds the handler to this fragment and then
 * flushes it, and onPause() pauses it. The host activity must be a CommonActivity, since
 * onCreateView(), showAlertDialog() and openScreen() cast getActivity() to it.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * フラグメント共通クラス（ボタン無し）
 */
public class NoButtonCommonFragment extends androidx.fragment.app.Fragment {

    // メッセージ処理ハンドラ
    public NoButtonCommonFragment.NoButtonMessageHandler handler = new NoButtonCommonFragment.NoButtonMessageHandler();
    /**
     * ConstraintLayoutを定義する
     */
    protected ConstraintLayout constraintLayout;

    // アラートダイアログ
    protected ConfirmDialog alertDialog;
    // 確認ダイアログ
    protected MessageDialog confirmDialog;

    /**
     * NoButton共通処理(onCreateView)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager, not the inflater, adds the view to
        // container.
        View view = inflater.inflate(R.layout.fragment_common_no_button, container, false);
        // ConstraintLayoutを取得する
        constraintLayout = view.findViewById(R.id.constraintLayoutCommonNoButton);
        // ナビゲーションを無効にする(戻る矢印)
        ((CommonActivity)getActivity()).setLeftButtonEnabled(false);

        return view;
    }

    /**
     * obtainMessage sets msg.what to msgId, and the Bundle is attached only when it is non-null.
     * Example: sendEmptyMessage(4) posts a message with what 4 and no data, which ends up in
     * onMessage() of the owning fragment.
     */
    protected void sendMessage(int msgId, Bundle data) {
        Message m = handler.obtainMessage(msgId);
        if (data != null) {
            m.setData(data);
        }
        handler.sendMessage(m);
    }

    /**
     * Empty by default; subclasses override it to act on msg.what.
     */
    protected void onMessage(Message msg) {    }

    // ダイアログを表示
    protected void showAlertDialog(String title, String msg, MessageDialog.MessageDialogListener confirmListener) {
        // The MessageDialog goes into the confirmDialog field and is shown through the activity's
        // framework FragmentManager under the tag "dialog".
        confirmDialog = new MessageDialog(title, msg, confirmListener);
        confirmDialog.show(((CommonActivity)getActivity()).getFragmentManager(), "dialog");
    }

    // 確認ダイアログを表示
    protected void showConfirmDialog(String title, String msg, ConfirmDialog.ConfirmDialogListener confirmListener) {
        // The ConfirmDialog goes into the alertDialog field and uses the same "dialog" tag as
        // showAlertDialog().
        alertDialog = new ConfirmDialog(title, msg, confirmListener);
        alertDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void openScreen(int code) {
        ((CommonActivity)getActivity()).openScreen(code);
    }

    protected void sendEmptyMessage(int msgId) {
        sendMessage(msgId, null);
    }

    // 表示された
    @Override
    public void onResume() {
        super.onResume();
        // The owner is set before flushQueue(), so any message delivered during the flush reaches
        // this instance's onMessage().
        this.handler.setOwner(this);
        this.handler.flushQueue();
    }

    // 表示をやめた
    @Override
    public void onPause() {
        // While paused, shouldQueue returns true, so every message is held until the next onResume() and
        // none is dropped.
        super.onPause();
        this.handler.pause();
    }

    // メッセージ処理ハンドラ
    static class NoButtonMessageHandler extends QueuedHandler {

        NoButtonCommonFragment owner;

        final void setOwner(NoButtonCommonFragment owner) {
            this.owner = owner;
        }

        @Override
        protected final boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            // Before the first onResume() the owner is null and a message that reaches here is discarded
            // without error.
            if (owner != null) {
                owner.onMessage(msg);
            }
        }
    }
}
