/*
 * A full-screen popup that hosts a caller-chosen content layout, an optional confirm button and a
 * close button. show must be called first: it creates the PopupWindow, inflates the shared alert
 * layout and wires the buttons, and dismiss, setCloseButtonVisible and getChildView rely on what
 * it sets. The confirm button forwards to the listener given at construction. The close button and
 * any other dismissal of the popup go to the listener set through setAlertViewCloseEvent. dismiss
 * clears that listener before closing, so a dismiss from code does not report a close.
 */
package jp.co.velrilor.biochemifa.lumitester.View.alert;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import jp.co.velrilor.biochemifa.lumitester.R;

public class AlertView extends FrameLayout implements View.OnClickListener {

    private Context context;
    private Activity activity;
    private PopupWindow popupWindow;
    private View layout;
    private ConstraintLayout contentLayout;
    private View childView;
    private ImageButton closeButton;
    private Button confirmButton;
    /**
     * Bound to the constructing thread's looper and used by setCloseButtonVisible.
     */
    private Handler handler;

    private AlertView.ButtonClickListener buttonListener = null;
    private AlertView.ButtonClickListener closeListener = null;

    public AlertView(Context context, Activity activity, AlertView.ButtonClickListener buttonListener) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.buttonListener = buttonListener;
        handler = new Handler();
    }

    public void dismiss() {
        // Cleared first so that the popup's dismiss listener, which runs during dismiss, finds
        // nothing to call.
        closeListener = null;
        popupWindow.dismiss();
    }

    public void show(View parent, int childResourceId, String buttonText, int buttonIconVisible) {

        popupWindow = new PopupWindow(parent);

        layout = activity.getLayoutInflater().inflate(R.layout.layout_app_alert, null);

        popupWindow.setContentView(layout);
        popupWindow.setOutsideTouchable(false);
        // Focusable lets the popup take key events, so the back key can dismiss it and reach the
        // close listener through the dismiss listener below.
        popupWindow.setFocusable(true);
        popupWindow.setHeight(ConstraintLayout.LayoutParams.MATCH_PARENT);
        popupWindow.setWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        closeButton = layout.findViewById(R.id.imageButtonAlertClose);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(this);

        contentLayout = (ConstraintLayout) layout.findViewById(R.id.constraintLayoutAlertCommon);
        // With a non-null root and no attach flag, inflate attaches the child to contentLayout and
        // returns contentLayout itself. childView is therefore the container, and lookups on it
        // still find the child's views.
        childView = activity.getLayoutInflater().inflate(childResourceId, contentLayout);

        confirmButton = layout.findViewById(R.id.buttonAlertCommon);
        // A null text hides the confirm button and leaves it without listeners.
        if (buttonText != null) {
            confirmButton.setText(buttonText);
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListener != null) {
                        buttonListener.onButtonClick();
                    }
                }
            });
            confirmButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int eventType = event.getAction() & MotionEvent.ACTION_MASK;
                    switch (eventType) {
                        case MotionEvent.ACTION_DOWN:
                            confirmButton.setTextColor(ContextCompat.getColor(context, R.color.colorButtonClickText));
                            break;
                        case MotionEvent.ACTION_UP:
                            confirmButton.setTextColor(ContextCompat.getColor(context, R.color.colorWhiteTwo));
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires after the colour change.
                    return false;
                }
            });
        } else {
            confirmButton.setVisibility(GONE);
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (closeListener != null) {
                    closeListener.onButtonClick();
                }
            }
        });
    }
    public void setCloseButtonVisible(final boolean value) {
        // Posted, so closeButton is read only when the post runs, and show must have run by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (value) {
                    closeButton.setVisibility(VISIBLE);
                }else {
                    closeButton.setVisibility(INVISIBLE);
                }
            }
        });
    }

    public View getChildView() {
        return childView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // close button pressed
            case R.id.imageButtonAlertClose:
                // The listener runs here, then dismiss clears it, so the dismiss listener does not
                // call it a second time.
                if (closeListener != null) {
                    closeListener.onButtonClick();
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    public void setAlertViewCloseEvent(ButtonClickListener listener) {
        this.closeListener = listener;
    }

    public interface ButtonClickListener {
        void onButtonClick();
    }
}
