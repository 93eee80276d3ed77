/*
 * Base fragment for the tabbed screens hosted by TabCommonActivity: it inflates the shared
 * fragment layout, disables the back arrow, and passes tab-layout access and screen changes
 * through to the activity. Messages sent with sendMessage() travel through a QueuedHandler and
 * reach onMessage() of the instance that last resumed, and onPause() pauses the handler. Unlike
 * NoButtonCommonFragment, sendMessage(), sendEmptyMessage() and onMessage() are public, so other
 * objects can post to a tab fragment directly, while the handler itself is private.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Common;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.util.QueuedHandler;

/**
 * フラグメント共通クラス（タブ画面）
 */
public class TabCommonFragment extends androidx.fragment.app.Fragment {

    // メッセージ処理ハンドラ
    private TabMessageHandler handler = new TabMessageHandler();

    // アラートダイアログ
    protected ConfirmDialog alertDialog;
    // 確認ダイアログ
    protected MessageDialog confirmDialog;

    /**
     * 共通処理(onCreateView)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ナビゲーションを無効にする(戻る矢印)
        ((TabCommonActivity)getActivity()).setLeftButtonEnabled(false);
        // The host must be a TabCommonActivity, or the cast above throws ClassCastException.
        return inflater.inflate(R.layout.fragment_common, container, false);
    }

    /**
     * メッセージ送信
     */
    public void sendMessage(int msgId, Bundle data) {
        // msg.what carries msgId, and data is attached only when a Bundle is given.
        Message m = handler.obtainMessage(msgId);
        if (data != null) {
            m.setData(data);
        }
        handler.sendMessage(m);
    }

    public void onMessage(Message msg) {    }

    // ダイアログを表示
    protected void showAlertDialog(String title, String msg, MessageDialog.MessageDialogListener confirmListener) {
        // Stores a new MessageDialog in confirmDialog and shows it through the activity's
        // framework FragmentManager with the tag "dialog".
        confirmDialog = new MessageDialog(title, msg, confirmListener);
        confirmDialog.show(((TabCommonActivity)getActivity()).getFragmentManager(), "dialog");
    }

    // 確認ダイアログを表示
    protected void showConfirmDialog(String title, String msg, ConfirmDialog.ConfirmDialogListener confirmListener) {
        alertDialog = new ConfirmDialog(title, msg, confirmListener);
        alertDialog.show(getActivity().getFragmentManager(), "dialog");
    }

    protected TabLayout getTabLayout() {
        // Reads the TabLayout from the host TabCommonActivity.
        return ((TabCommonActivity)getActivity()).getTabLayout();
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onSetup() {
    }

    protected void openScreen(int code) {
        ((TabCommonActivity)getActivity()).openScreen(code);
    }

    public void sendEmptyMessage(int msgId) {
        sendMessage(msgId, null);
    }

    // 表示された
    @Override
    public void onResume() {
        super.onResume();
        // The owner is rebound on every onResume() so messages queued while paused go to this instance.
        this.handler.setOwner(this);
        this.handler.flushQueue();
    }

    // 表示をやめた
    @Override
    public void onPause() {
        super.onPause();
        // Messages that arrive after this stay queued until onResume() flushes them.
        this.handler.pause();
    }

    // メッセージ処理ハンドラ
    static class TabMessageHandler extends QueuedHandler {

        TabCommonFragment owner;

        final void setOwner(TabCommonFragment owner) {
            this.owner = owner;
        }

        /**
         * Not final, unlike the other handlers shown, so a subclass of TabMessageHandler could
         * change the queueing rule.
         */
        @Override
        protected boolean shouldQueue(Message msg) {
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            if (owner != null) {
                owner.onMessage(msg);
            }
        }
    }
}
