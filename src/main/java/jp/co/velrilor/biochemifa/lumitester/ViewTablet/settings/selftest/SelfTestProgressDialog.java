/*
 * Shows a non-closable AlertView panel during a self-test run, with a countdown field that the
 * owner refreshes through showCount. The panel is displayed on construction and removed with
 * close(). It shares its layout with SelfTestCountDownDialog but uses another title and leaves the
 * caption text as the layout has it.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.selftest;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

/**
 * 自己診断（進捗）ダイアログ.
 */
public class SelfTestProgressDialog {

    /**
     * ダイアログ.
     */
    private AlertView dialog;

    /**
     * (あと〇〇秒).
     */
    private TextView countDownText;

    /**
     * コンストラクタ.
     * 
     * @param rootView ルートビュー
     * @param context コンテキスト
     * @param activity アクティビティ
     */
    public SelfTestProgressDialog(View rootView, Context context, Activity activity) {
        dialog = new AlertView(context, activity);
        dialog.show(rootView, R.layout.layout_self_test_now, context.getResources().getString(R.string.WD_h6_2_02),
                14);

        dialog.setCloseButtonVisible(false);
        countDownText = (TextView) dialog.getChildView().findViewById(R.id.textViewSelfTestCountDown);
    }

    /**
     * ダイアログを閉じる.
     */
    public void close() {
        dialog.dismiss();
    }

    /**
     * カウント設定.
     * 
     * @param count カウント
     */
    public void showCount(int count) {
        // Shows the number as decimal text, e.g. 12 becomes "12".
        countDownText.setText(String.valueOf(count));
    }
}
