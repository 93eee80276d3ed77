/*
 * Shows firmware update progress in a full-screen popup window. The constructor immediately opens
 * a PopupDialog, finds the progress number, bar and status views in the inflated layout, and hides
 * the close button. The public methods post their view changes through a handler, so callers may
 * report progress from other threads. The close button appears on completion or failure. Tapping
 * it calls ProgressCallback.onCancel and then dismisses the popup.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.FirmwareUpdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.velrilor.biochemifa.lumitester.R;

public class FirmwareUpdateProgress {
    private PopupDialog popupDialog;
    /**
     * Forwards the popup's close tap to the caller's ProgressCallback, if one was given.
     */
    private PopupDialog.ButtonClickListener buttonListener = new PopupDialog.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            if (callback != null) callback.onCancel();
        }
    };
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    private Handler handler;
    private Context context;
    private ProgressCallback callback;
    private Activity activity;

    /**
     * showPopup must run before the view lookups, because getContentView returns null until the
     * layout is inflated. The PopupDialog gets no constructor listener; close taps reach it only
     * through setButtonClickListener.
     */
    public FirmwareUpdateProgress(View view, Context context, Activity activity, ProgressCallback listener) {
        popupDialog = new PopupDialog(context, activity, null);
        popupDialog.showPopup(view, R.layout.layout_fw_update_progress, null);
        popupDialog.setButtonClickListener(buttonListener);
        this.progressText = popupDialog.getContentView().findViewById(R.id.textViewProgress);
        this.progressBar = popupDialog.getContentView().findViewById(R.id.progressBarFwUpdate);
        this.statusText = popupDialog.getContentView().findViewById(R.id.textViewUpdate);
        // The no-argument Handler binds to the constructing thread's looper, so posted view
        // updates run on that thread.
        this.handler = new Handler();
        this.popupDialog.setCloseButtonVisible(false);
        this.context = context;
        this.callback = listener;
        this.activity = activity;
    }

    /**
     * Failure end state: shows the WD_h6_9_06 text, reveals the close button and lets the screen
     * sleep again.
     */
    public void onComplete() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(context.getResources().getString(R.string.WD_h6_9_06));
                popupDialog.setCloseButtonVisible(true);
                activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * For example, 37 sets the text "37", moves the bar to 37 and shows WD_h6_9_04. At 50 the
     * status is left unchanged so showStateEnded's text survives. At 100 the finished text
     * appears, the close button shows and keep-screen-on is cleared.
     */
    public void setProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressText.setText(String.valueOf(progress));
                progressBar.setProgress(progress);
                if (progress == 100) {
                    statusText.setText(context.getResources().getString(R.string.WD_h6_9_05));
                    popupDialog.setCloseButtonVisible(true);
                    activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (progress != 50) {
                    statusText.setText(context.getResources().getString(R.string.WD_h6_9_04));
                }
            }
        });
    }

    public void showStateEnded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                statusText.setText(context.getResources().getString(R.string.WD_h6_9_08));
            }
        });
    }

    /**
     * Not posted, so it must be called on the thread that owns the popup window.
     */
    public void dismiss() {
        popupDialog.dismiss();
    }

    public interface ProgressCallback {
        void onCancel();
    }

    /**
     * Extends FrameLayout only to hold a Context. All visible content lives in the PopupWindow it
     * creates.
     */
    private static class PopupDialog extends FrameLayout implements View.OnClickListener {
        private Context context;
        private Activity activity; // 呼び出し元のActivity
        public PopupWindow popupWindow;
        private View alertView;
        private ConstraintLayout commonLayout;
        private ImageButton closeButton;
        private PopupDialog.ButtonClickListener clickListener;
        private View contentView;
        private ButtonClickListener buttonClickListener = null;
        private Handler handler;

        public PopupDialog(Context context, Activity activity, PopupDialog.ButtonClickListener listener) {
            super(context);
            this.context = context;
            this.activity = activity;
            this.clickListener = listener;
            this.handler = new Handler();
        }

        @SuppressLint("ClickableViewAccessibility")
        private void showPopup(View rootView, int layout, String title) {
            popupWindow = new PopupWindow(rootView);
            // ポップアップウィンドウの枠を作成
            alertView = (View) activity.getLayoutInflater().inflate(R.layout.layout_app_alert, null);
            popupWindow.setContentView(alertView);
            // ポップアップウィンドウの外タップは無効にする
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
            // ポップアップウィンドウのサイズを画面サイズと同じにする
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

            // ポップアップウィンドウの表示位置を指定
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // 閉じるボタンのリスナ設定
            closeButton = alertView.findViewById(R.id.imageButtonAlertClose);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(this);

            TextView titleTextView = alertView.findViewById(R.id.textViewAlertTitle);
            titleTextView.setText("");

            commonLayout = alertView.findViewById(R.id.constraintLayoutAlertCommon);
            contentView = activity.getLayoutInflater().inflate(layout, commonLayout);
        }

        public View getContentView() {
            return contentView;
        }

        public void setButtonClickListener(PopupDialog.ButtonClickListener listener) {
            this.buttonClickListener = listener;
        }

        /**
         * Posted so it can be called from any thread. INVISIBLE keeps the button's space in the
         * layout.
         */
        public void setCloseButtonVisible(final boolean visible) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }

        public void dismiss() {
            popupWindow.dismiss();
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.imageButtonAlertClose) {
                if (buttonClickListener != null) buttonClickListener.onButtonClick();
                dismiss();
            }
        }

        public interface ButtonClickListener {
            void onButtonClick();
        }
    }
}
