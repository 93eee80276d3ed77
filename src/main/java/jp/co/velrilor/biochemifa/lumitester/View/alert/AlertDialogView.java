/*
 * Shows a full-screen popup with a close button and a yes/no button pair, hosting a
 * caller-supplied layout in its content area. Callers construct it with the listeners and then
 * call show, which creates the PopupWindow, inflates the frame and the child layout and styles
 * both buttons. getChildView, setCloseButtonVisible and dismiss depend on show having run. The yes
 * and no buttons only notify the ChoiceListener; the popup closes through dismiss or the close
 * button.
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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * アラートダイアログ
 */
public class AlertDialogView extends FrameLayout implements View.OnClickListener {
    /**
     * Neither callback closes the popup; the receiver has to call dismiss itself.
     */
    public interface ChoiceListener {
        /**
         * はい押下
         */
        void onYes();
        /**
         * いいえ押下
         */
        void onNo();
    }

    public interface DismissListener {
        void onDismiss();
    }
    private ChoiceListener choiceListener = null;

    private Context context;
    private Activity activity;
    private PopupWindow popupWindow;
    private View layoutView;
    private ConstraintLayout contentLayout;
    private View childView;
    private ImageButton closeButton;
    private Button yesButton;
    private Button noButton;
    private TextView separator;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this view.
     */
    private Handler handler;
    private DismissListener dismissListener;


    /**
     * コンストラクタ
     * @param activity アクティビティ
     * @param choiceListener 選択後の処理
     */
    public AlertDialogView(Context context, Activity activity, ChoiceListener choiceListener, DismissListener listener){
        // Only stores the arguments; no window or view is created until show.
        super(context);
        this.context = context;
        this.activity = activity;
        this.choiceListener = choiceListener;
        dismissListener = listener;
        handler = new Handler();
    }
    /**
     * Clearing the listener before dismissing means a close by code or by the close button never
     * calls onDismiss; only a dismissal that does not come through here reaches it. Calling this
     * before show() fails because popupWindow is still null.
     */
    public void dismiss(){
        dismissListener = null;
        popupWindow.dismiss();
    }

    /**
     * Builds a new PopupWindow on each call and shows it centred over the activity's decor view at
     * full width and height, not anchored to targetView. Colour arguments are colour resource ids
     * resolved through ContextCompat, and the background arguments are drawable resource ids.
     * Touches outside do not close it.
     */
    public void show(View targetView, int layoutId, String yesText,int yesTextSize, int yesBackGround, int yesNormalColor,int textClickColor, String noText, int noTextSize, int noBackGround, int lineColor){
        this.popupWindow = new PopupWindow(targetView);
        this.layoutView = activity.getLayoutInflater().inflate(R.layout.layout_app_alert_two,null);

        this.popupWindow.setContentView(layoutView);
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setHeight(ConstraintLayout.LayoutParams.MATCH_PARENT);
        this.popupWindow.setWidth(ConstraintLayout.LayoutParams.MATCH_PARENT);

        this.popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        closeButton = layoutView.findViewById(R.id.imageButtonAlertTwoClose);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(this);

        contentLayout = (ConstraintLayout) layoutView.findViewById(R.id.constraintLayoutAlertTwoCommon);
        // inflate with a root attaches the child layout to contentLayout and returns that root, so
        // childView is contentLayout itself rather than the child layout's top view.
        childView = activity.getLayoutInflater().inflate(layoutId,contentLayout);

        yesButton = layoutView.findViewById(R.id.buttonAlertTwoCommonYes);
        noButton = layoutView.findViewById(R.id.buttonAlertTwoCommonNo);

        yesButton.setBackgroundResource(yesBackGround);
        yesButton.setText(yesText);
        yesButton.setTextSize(yesTextSize);
        yesButton.setTextColor(ContextCompat.getColor(context,yesNormalColor));

        noButton.setBackgroundResource(noBackGround);
        noButton.setText(noText);
        noButton.setTextSize(noTextSize);
        // The no button's text colour is fixed to colorWhiteTwo instead of coming from a
        // parameter, and its touch handler restores the same colour on release.
        noButton.setTextColor(ContextCompat.getColor(context,R.color.colorWhiteTwo));

        separator = layoutView.findViewById(R.id.textViewBetweenButton);
        separator.setBackgroundColor(ContextCompat.getColor(context,lineColor));

        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(choiceListener != null){
                    choiceListener.onYes();
                }
            }
        });

        // The touch handlers only change the text colour on press and release and return false, so
        // the click listeners still fire. On release the yes text takes textClickColor, not
        // yesNormalColor.
        yesButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                        yesButton.setTextColor(ContextCompat.getColor(context, R.color.colorButtonClickText));
                        break;
                    case MotionEvent.ACTION_UP:
                        yesButton.setTextColor(ContextCompat.getColor(context, textClickColor));
                        break;
                }
                return false;
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(choiceListener != null){
                    choiceListener.onNo();
                }
            }
        });
        noButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                        noButton.setTextColor(ContextCompat.getColor(context, R.color.colorButtonClickText));
                        break;
                    case MotionEvent.ACTION_UP:
                        noButton.setTextColor(ContextCompat.getColor(context, R.color.colorWhiteTwo));
                        break;
                }
                return false;
            }
        });
        // Forwards a dismissal to dismissListener only while it is still set.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(dismissListener != null){
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Runs through the handler instead of directly, so callers on other threads can use it. Hiding
     * uses INVISIBLE, so the button keeps its space in the layout.
     */
    public void setCloseButtonVisible(boolean visible){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(visible){
                    closeButton.setVisibility(VISIBLE);
                }else{
                    closeButton.setVisibility(INVISIBLE);
                }
            }
        });
    }

    /**
     *
     * @return すでにセットされたChildView
     */
    public View getChildView(){
        return childView;
    }

    @Override
    public void onClick(View v) {
        // Only the close button uses this listener; it closes the popup without calling either
        // choice callback.
        if(v.getId() == R.id.imageButtonAlertTwoClose) {
            dismiss();
        }
    }
}
