/*
 * Shows a full-screen, focusable PopupWindow over the activity's decor view. The popup is built
 * from a shared alert frame with a title and a close button, and a caller-chosen layout is
 * inflated into it. A caller constructs the view, calls show() once, and can then use
 * getChildView() to find its own widgets. After that it may set the title color, the close
 * button's visibility and a close listener. show() must run before the other methods, because it
 * creates the popup and every widget reference they use.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * アラート
 */

public class AlertView extends FrameLayout implements View.OnClickListener {

    // メンバ一覧

    /**
     * コンテキスト
     */
    private Context context;

    /**
     * アクティビティ
     */
    private Activity activity;

    /**
     * 描画ハンドラ
     */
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
     * アラートクローズユーザーイベントリスナー変数
     */
    private AlertViewCloseListener closeListener = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public AlertView(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;

        // A Handler built with no argument binds to the looper of the thread running this
        // constructor, and setCloseButtonVisible later posts its work there.
        handler = new Handler();
    }

    /**
     * ポップアップ閉じる
     */
    public void dismiss(){
        // The listener is cleared before the popup is dismissed so the OnDismissListener set in
        // show() does not call it. A close made from code therefore stays silent, and a
        // close-button press, which already called the listener in onClick, does not call it
        // twice.
        closeListener = null;
        popupWindow.dismiss();
    }

    /**
     * タイトル表示色設定
     * @param color 色
     */
    public void setTitleColor(int color){
        // titleView is assigned only in show(), so this throws NullPointerException if called
        // before show().
        titleView.setTextColor(color);
    }

    /**
     * アラート表示
     * @param rootView ルートビュー
     * @param childId 子ビューID
     * @param titleText タイトル文字列
     * @param textSize タイトルフォントサイズ
     */
    public void show(View rootView, int childId, String titleText, int textSize){

        // ビューから、ポップアップウィンドウ生成
        popupWindow = new PopupWindow(rootView);

        // 設定された画面にポップアップウィンドウを関連づけ
        contentView = activity.getLayoutInflater().inflate(
                        R.layout.layout_app_alert,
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
        // MATCH_PARENT in both directions, together with a focusable window that ignores outside
        // touches, makes the alert cover the whole screen and take input from what lies beneath.
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // ポップアップウィンドウの表示
        popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.CENTER, 0,0);

        // 閉じるボタンの参照生成
        closeButton = contentView.findViewById(R.id.imageButtonAlertClose);

        // 設定ダイアログ閉じるボタンのクリックイベント処理
        closeButton.setClickable(true);
        // The view itself is the click listener; onClick below matches the close button by its ID.
        closeButton.setOnClickListener(this);

        // コンテントレイアウト参照生成
        contentLayout = contentView.findViewById(R.id.constraintLayoutAlertCommon);

        // 後から子供のレイアウトをContentsLayoutに追加する。
        childView = activity.getLayoutInflater().inflate(childId, contentLayout);

        // タイトルの参照設定
        titleView = contentView.findViewById(R.id.textViewAlertTitle);
        titleView.setText(titleText);
        titleView.setTextSize(textSize);

        // Fires the close listener for any dismissal that does not go through dismiss(), because
        // dismiss() nulls the listener before closing.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(closeListener != null){
                    closeListener.onButtonClick();
                }
            }
        });
    }

    /**
     * 閉じるボタン表示設定
     * @param visible 表示非表示
     */
    public void setCloseButtonVisible(boolean visible){
        // The change is posted to the constructor's handler rather than applied directly, so it
        // runs on that thread. closeButton must already have been set by show() when the runnable
        // runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(visible){
                    closeButton.setVisibility(VISIBLE);
                }
                else {
                    // INVISIBLE, unlike GONE, keeps the button's space in the layout, so the title
                    // and content do not shift.
                    closeButton.setVisibility(INVISIBLE);
                }
            }
        });
    }

    /**
     * Viewのレイアウトを取得する
     * @return Viewのレイアウト
     */
    public View getChildView() {
        // Null until show() runs. Because inflate with a non-null root attaches the child and
        // returns that root, this is contentLayout, and findViewById on it still reaches the
        // child's widgets.
        return childView;
    }


    @Override
    public void onClick(View view) {
        // 閉じるボタン
        if(view.getId() == R.id.imageButtonAlertClose) {
            // The listener is notified before dismiss() clears it; swapping these two calls would
            // lose the notification.
            if(closeListener != null){
                closeListener.onButtonClick();
            }
            // アラートを閉じる。
            dismiss();
        }
    }

    // ユーザーイベント

    /**
     * ボタンイベントインターフェース
     */
    public interface AlertViewCloseListener {
        void onButtonClick();
    }

    /**
     * ボタンイベントインターフェースのセット。
     * @param listener リスナー
     */
    public void setAlertViewCloseEvent(AlertViewCloseListener listener) {
        // show() does not touch this field, so the listener can be set before or after it.
        // dismiss() clears it, so it lasts for one showing only.
        closeListener = listener;
    }
}
