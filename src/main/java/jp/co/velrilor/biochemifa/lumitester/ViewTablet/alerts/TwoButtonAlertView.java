/*
 * Shows a full-screen, focusable PopupWindow holding a title, a close button, a caller-chosen
 * child layout and two configurable buttons, and routes their presses to a TwoButtonAlertListener.
 * Construction only stores the listeners; show() builds the popup and every widget, so
 * getChildView() and dismiss() depend on it having run. The two buttons call onYes or onNo and
 * leave the popup open, while the close button closes it through dismiss(). The dismiss listener
 * hears only closes that bypass dismiss(), because dismiss() clears it first. Touch listeners
 * change each button's text color while it is pressed.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * 二つボタンアラート
 */

public class TwoButtonAlertView extends FrameLayout implements View.OnClickListener{

    // メンバ一覧

    /**
     * コンテキスト
     */
    private Context context;

    /**
     * アクティビティ
     */
    private Activity activity;

    // ハンドラ
    private Handler handler;


    // コンポーネント一覧

    /**
     * ポップアップウィンドウ
     */
    private PopupWindow popupWindow;

    /**
     * コンテント画面
     */
    private View contentView;

    /**
     * コンテントレイアウト
     */
    private ConstraintLayout contentLayout;

    /**
     * 閉じるボタン
     */
    private ImageButton closeButton;

    /**
     * 子ビュー
     */
    private View childView;

    /**
     * タイトル
     */
    private TextView titleView;

    /**
     * 一つ目のボタン
     */
    private Button yesButton;

    /**
     * 二つ目のボタン
     */
    private Button noButton;

    /**
     * 二つボタンアラートクローズユーザーイベントリスナー変数
     */
    private TwoButtonAlertListener listener = null;

    /**
     * ダイアログが閉じられたときのリスナー
     */
    private TwoButtonAlertDismissListener dismissListener;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param activity アクティビティ
     * @param listener リスナー
     */
    public TwoButtonAlertView(Context context, Activity activity,
                              TwoButtonAlertListener listener,
                              TwoButtonAlertDismissListener dismissListener) {
        super(context);
        this.context = context;
        this.activity = activity;
        this.listener = listener;
        this.dismissListener = dismissListener;

        // A Handler built with no argument binds to the constructing thread's looper.
        handler = new Handler();
    }

    /**
     * ポップアップ閉じる
     */
    public void dismiss(){
        // Nulling the dismiss listener first means a close started here, including one from the
        // close button, does not reach it; only other dismissals of the popup do.
        dismissListener = null;
        popupWindow.dismiss();
    }

    /**
     * @param rootView ルートビュー
     * @param childId 子ビューID
     * @param yesButtonText 一つ目のボタンテキスト
     * @param yesButtonTextSize 一つ目のボタンフォントサイズ
     * @param yesButtonBackground 一つ目のボタン背景ID
     * @param yesTextColor 一つ目のボタンテキスト色ID
     * @param yesTouchColor 一つ目のボタンタッチ色ID
     * @param noButtonText 二つ目のボタンテキスト
     * @param noButtonTextSize 二つ目のボタン文字サイズ
     * @param noButtonBackground 二つ目のボタン背景ID
     * @param noTouchColor 二つ目のボタンタッチ色ID
     * @param titleText タイトル文字列
     * @param textSize タイトルフォントサイズ
     */
    public void show(View rootView, int childId, String yesButtonText, int yesButtonTextSize,
                     int yesButtonBackground, int yesTextColor, int yesTouchColor,
                     String noButtonText, int noButtonTextSize, int noButtonBackground, int noTouchColor,
                     String titleText, int textSize) {

        // ビューから、ポップアップウィンドウ生成
        this.popupWindow = new PopupWindow(rootView);

        // 設定された画面にポップアップウィンドウを関連づけ
        contentView = activity.getLayoutInflater().inflate(
                R.layout.layout_app_alert_two,
                null);

        // コンテントビューの設定
        // コンテントビューはポップアップウィンドウに関連づけられるので、
        // popupWindow.setContentsViewと文中のViewのサイズ（MATCH_PARENT）
        // の設定はセットで行う。レイアウトのルートViewでサイズ指定しても
        // 無視される。
        popupWindow.setContentView(contentView);

        // ポップアップウィンドウ外の通知。
        // アラートビューを画面いっぱいの大きさにするが、このフラグは使用できない。
        popupWindow.setOutsideTouchable(false);

        // ポップアップウィンドウにフォーカスを設定。
        popupWindow.setFocusable(true);

        // ポップアップウィンドウのサイズを画面いっぱいにして、全面を覆う。
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Full-screen width and height, together with a focusable window that ignores outside
        // touches, make the alert cover the screen beneath it.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // ポップアップウィンドウの表示
        popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.CENTER, 0,0);

        // 閉じるボタンの参照生成
        closeButton = contentView.findViewById(R.id.imageButtonAlertTwoClose);

        // 設定ダイアログ閉じるボタンのクリックイベント処理
        closeButton.setClickable(true);
        // This view handles the close button's click in onClick below, which matches it by ID.
        closeButton.setOnClickListener(this);
        // ViewのLayoutを生成
        contentLayout = (ConstraintLayout)contentView.findViewById(R.id.constraintLayoutAlertTwoCommon);

        // 後から子供のレイアウトをContentsLayoutに追加する。
        childView = activity.getLayoutInflater().inflate(childId, contentLayout);

        // タイトルの参照設定
        titleView = contentView.findViewById(R.id.textViewAlertTitle);
        titleView.setText(titleText);
        titleView.setTextSize(textSize);

        // 二つボタンの設定
        yesButton = contentView.findViewById(R.id.buttonAlertTwoCommonYes);
        noButton = contentView.findViewById(R.id.buttonAlertTwoCommonNo);
        // setBackgroundResource takes a resource ID; passing 0 removes the background.
        yesButton.setBackgroundResource(yesButtonBackground);
        yesButton.setText(yesButtonText);
        yesButton.setTextSize(yesButtonTextSize);
        // ContextCompat.getColor takes a color resource ID, so yesTextColor must be an R.color
        // entry rather than a color value.
        yesButton.setTextColor(ContextCompat.getColor(context, yesTextColor));
        noButton.setBackgroundResource(noButtonBackground);
        noButton.setText(noButtonText);
        noButton.setTextSize(noButtonTextSize);
        // The second button's text color is fixed here and does not depend on the arguments.
        noButton.setTextColor(ContextCompat.getColor(context, R.color.colorWhiteTwo));

        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // The popup stays open after onYes; closing it is left to the listener, for
                    // example by calling dismiss().
                    listener.onYes();
                }
            }
        });
        yesButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // ACTION_MASK strips the pointer-index bits from the action so it can be compared
                // with the plain action constants.
                switch (ev.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                        // 設定値で上書き
                        yesButton.setTextColor(ContextCompat.getColor(context, R.color.colorButtonClickText));
                        break;
                    case MotionEvent.ACTION_UP:
                        // 設定値へ戻す
                        yesButton.setTextColor(ContextCompat.getColor(context, yesTouchColor));
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own handling still
                // runs and its click listener fires.
                return false;
            }
        });
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // As with the first button, the popup remains showing after onNo.
                    listener.onNo();
                }
            }
        });
        noButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_DOWN:
                        // 設定値で上書き
                        noButton.setTextColor(ContextCompat.getColor(context, R.color.colorButtonClickText));
                        break;
                    case MotionEvent.ACTION_UP:
                        // 設定値へ戻す
                        noButton.setTextColor(ContextCompat.getColor(context, R.color.colorWhiteTwo));
                        break;
                }
                return false;
            }
        });

        // Runs for every dismissal of the popup, but a dismissal made through dismiss() has
        // already cleared dismissListener, so only closes from elsewhere reach it.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null){
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Viewのレイアウトを取得する
     * @return Viewのレイアウト
     */
    public View getChildView() {
        // Null until show() has run; after that it is the content layout that holds the child
        // widgets.
        return childView;
    }

    /**
     * Only the close button is registered with this listener, and any other ID is ignored.
     */
    @Override
    public void onClick(View view) {
        // 閉じるボタン
        if(view.getId() == R.id.imageButtonAlertTwoClose) {
            // アラートを閉じる。
            dismiss();
        }
    }

    // ユーザーイベント

    /**
     * ボタンイベントインターフェース
     */
    public interface TwoButtonAlertListener {
        // 一つ目のボタン
        void onYes();

        // 二つ目のボタン
        void onNo();
    }

    /**
     * ダイアログが閉じられたときのイベントインターフェース
     */
    public interface TwoButtonAlertDismissListener{
        void onDismiss();
    }
}
