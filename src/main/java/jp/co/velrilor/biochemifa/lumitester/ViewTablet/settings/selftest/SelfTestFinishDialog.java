/*
 * Shows the end-of-self-test panel and switches its contents on the boolean result. A true result
 * gets a single button. A false result also shows a second button wired to the caller's
 * RetryListener and uses a different end-button label and result text. The panel appears during
 * construction; the end button and close() both dismiss it. Context, activity and listener are
 * kept in fields for the constructor and the retry click handler.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.selftest;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

/**
 * 自己診断(完了)ダイアログ.
 */
public class SelfTestFinishDialog {

    /**
     * ダイアログ.
     */
    private AlertView dialog;

    /**
     * コンテキスト.
     */
    private Context context;

    /**
     * アクティビティ.
     */
    private Activity activity;

    /**
     * 終了ボタン.
     */
    private Button endButton;

    /**
     * クリーニング開始ボタン.
     */
    private Button retryButton;

    /**
     * リトライ確認リスナー.
     */
    private RetryListener retryListener;

    /**
     * 自己診断結果.
     */
    private TextView resultText;

    /**
     * リトライ確認リスナーインターフェース.
     */
    public interface RetryListener {

        /**
         * リトライ処理.
         */
        void onRetry();
    }

    /**
     * リスナー.
     */
    private AlertView.AlertViewCloseListener alertCloseListener = new AlertView.AlertViewCloseListener() {
        /**
         * ボタン押下.
         */
        @Override
        public void onButtonClick() {
            dialog.dismiss();
        }
    };

    /**
     * コンストラクタ.
     * 
     * @param rootView ルートビュー
     * @param context コンテキスト
     * @param activity アクティビティ
     * @param result 自己診断結果
     * @param listener リトライ確認リスナー
     */
    public SelfTestFinishDialog(View rootView, Context context, Activity activity, boolean result,
            final RetryListener listener) {

        this.context = context;
        this.activity = activity;
        this.retryListener = listener;
        dialog = new AlertView(this.context, this.activity);

        // Viewの表示
        dialog.show(rootView, R.layout.layout_self_test_finish, context.getResources().getString(R.string.WD_h6_2_04),
                16);
        // Both buttons are looked up before branching because both branches, and the end-button
        // handler set after them, need them.
        endButton = (Button) dialog.getChildView().findViewById(R.id.buttonSelfTestEnd);
        retryButton = (Button) dialog.getChildView().findViewById(R.id.buttonCleaningStart);

        // true hides the retry button with GONE so it takes no space and relabels the end button;
        // false keeps both buttons visible.
        if (result) {

            // Only the success path registers this close-event listener; the failure path leaves
            // the AlertView's close event unset.
            dialog.setAlertViewCloseEvent(alertCloseListener);
            dialog.setCloseButtonVisible(false);
            resultText = (TextView) dialog.getChildView().findViewById(R.id.textViewSelfTestResult);
            resultText.setText(this.context.getString(R.string.WD_h6_2_16));
            endButton.setText(this.context.getResources().getString(R.string.WD_h6_2_04));
            endButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);

        } else {

            endButton.setText(this.context.getResources().getString(R.string.WD_h6_2_06));
            endButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            dialog.setCloseButtonVisible(false);
            resultText = (TextView) dialog.getChildView().findViewById(R.id.textViewSelfTestResult);
            resultText.setText(this.context.getString(R.string.WD_h6_2_17));
            // The retry handler does not dismiss the panel; SelfTestFragment's onRetry calls
            // close() on it before opening the countdown dialog.
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (retryListener != null) {
                        retryListener.onRetry();
                    }
                }
            });

        }

        // Set after the branch so the end button dismisses the panel in both outcomes.
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * ダイアログを閉じる.
     */
    public void close() {
        dialog.dismiss();
    }
}
