/*
 * Shows firmware update progress in a full-screen popup over the activity and turns updater events
 * into text, bar and close-button changes. Every change is posted to a Handler made at
 * construction, so the changes run on that thread's looper in posting order. The close button
 * starts hidden and appears only at 100 or on failure. Pressing it first calls the FinishListener
 * and then dismisses the popup, while dismiss() closes the popup without calling the listener.
 */
package jp.co.velrilor.biochemifa.lumitester.View.FwUpdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.velrilor.biochemifa.lumitester.R;

public class FwUpdateProgressDialog {
    private AlertPopup dialog;

    private TextView progressText;
    private ProgressBar progressBar;
    private TextView updateStatusText;

    /**
     * Bound to the looper of the thread that built this object.
     */
    private Handler handler;
    private Context context;
    private FinishListener callback;
    private Activity activity;

    private AlertPopup.ButtonClickListener buttonListener = new AlertPopup.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            if(callback != null) {
                callback.onFinish();
            }
        }
    };

    /**
     * The popup is shown inside setUp, so building this object displays it. No button text is
     * passed, so the message button is hidden and the close button is the only way out.
     */
    public FwUpdateProgressDialog(View root, Context context, Activity activity, FinishListener listener) {
        dialog = new AlertPopup(context, activity, null);
        dialog.setUp(root, R.layout.layout_fw_update_progress, null);
        dialog.setButtonClickListener(buttonListener);

        progressText = dialog.getInnerView().findViewById(R.id.textViewProgress);
        progressBar = dialog.getInnerView().findViewById(R.id.progressBarFwUpdate);
        updateStatusText = dialog.getInnerView().findViewById(R.id.textViewUpdate);

        handler = new Handler();

        // Stays hidden until showFailure or setProgress(100) reveals it.
        dialog.setCloseVisible(false);

        this.context = context;
        this.callback = listener;
        this.activity = activity;
    }

    /**
     * Ends in the failure state: it sets the failure text, reveals close and drops the
     * keep-screen-on flag.
     */
    public void showFailure() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateStatusText.setText(context.getResources().getString(R.string.WD_h6_9_06));

                dialog.setCloseVisible(true);

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * At 100 it shows the done text, reveals close and clears keep-screen-on. At 50 it keeps the
     * current status, leaving room for showBleUpdating. Any other value shows the in-progress
     * text. For example, 50 followed by showBleUpdating ends on WD_h6_9_08.
     */
    public void setProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressText.setText(String.valueOf(progress));
                progressBar.setProgress(progress);

                if (progress == 100) {
                    updateStatusText.setText(context.getResources().getString(R.string.WD_h6_9_05));

                    dialog.setCloseVisible(true);

                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else if (progress != 50) {
                    updateStatusText.setText(context.getResources().getString(R.string.WD_h6_9_04));
                }
            }
        });
    }

    public void showBleUpdating() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateStatusText.setText(context.getResources().getString(R.string.WD_h6_9_08));
            }
        });
    }

    /**
     * Closes the popup directly; unlike the close button, this does not call the FinishListener.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public interface FinishListener {
        void onFinish();
    }

    /**
     * A FrameLayout subclass that owns the PopupWindow; only its close-button click path is wired
     * to a listener here.
     */
    private static class AlertPopup extends FrameLayout implements View.OnClickListener {
        public PopupWindow popupWindow;

        private View contentView;
        private View innerView;
        private ImageButton closeButton;
        private Button messageButton;

        private ButtonClickListener buttonClickListener = null;

        private ConstraintLayout container;

        private Handler handler;

        private Context context;
        private Activity activity;

        /**
         * Called by the message button, which is wired only when button text is given.
         */
        private ButtonClickListener pendingButtonListener;

        public interface ButtonClickListener {
            void onButtonClick();
        }

        public AlertPopup(Context context, Activity activity, ButtonClickListener pendingButtonListener) {
            super(context);

            this.context = context;
            this.activity = activity;

            this.pendingButtonListener = pendingButtonListener;

            handler = new Handler();
        }

        @SuppressLint("ClickableViewAccessibility")
        private void setUp(View root, int contentViewId, String buttonText) {
            // The popup is not focusable and ignores outside touches; it is sized to the whole
            // window and centered on the decor view.
            popupWindow = new PopupWindow(root);
            contentView  = activity.getLayoutInflater().inflate(R.layout.layout_app_alert, null);

            popupWindow.setContentView(contentView);

            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);

            popupWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            popupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);

            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            closeButton = contentView.findViewById(R.id.imageButtonAlertClose);
            closeButton.setClickable(true);
            closeButton.setOnClickListener(this);

            container = contentView.findViewById(R.id.constraintLayoutAlertCommon);
            // With a non-null parent, inflate attaches the layout and returns the parent, so
            // innerView is the container and lookups search the inserted layout.
            innerView = activity.getLayoutInflater().inflate(contentViewId, container);

            messageButton = contentView.findViewById(R.id.buttonAlertCommon);

            if (buttonText != null) {
                messageButton.setText(buttonText);
                messageButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pendingButtonListener != null) {
                            pendingButtonListener.onButtonClick();
                        }
                    }
                });

                // Only recolors the text on press and release; returning false lets the click
                // listener still fire.
                messageButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                messageButton.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorButtonClickText));
                                break;
                            case MotionEvent.ACTION_UP:
                                messageButton.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.colorWhiteTwo));
                                break;
                        }

                        return false;
                    }
                });
            } else {
                messageButton.setVisibility(GONE);
            }
        }

        public View getInnerView() {
            return innerView;
        }

        public void setButtonClickListener(ButtonClickListener listener) {
            buttonClickListener = listener;
        }

        /**
         * Posted to the handler's looper; INVISIBLE keeps the button's layout space so the popup
         * does not reflow.
         */
        public void setCloseVisible(final boolean val) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (val) {
                        closeButton.setVisibility(VISIBLE);
                    } else {
                        closeButton.setVisibility(INVISIBLE);
                    }
                }
            });
        }

        public void dismiss() {
            popupWindow.dismiss();
        }

        @Override
        public void onClick(View v) {
            int id =  v.getId();

            // The listener runs before the popup is dismissed, so FinishListener code sees the
            // popup still showing.
            if (id == R.id.imageButtonAlertClose) {
                if (buttonClickListener != null) {
                    buttonClickListener.onButtonClick();
                }

                dismiss();
            }
        }
    }
}
