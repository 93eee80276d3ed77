/*
 * Shows a non-closable AlertView panel with a countdown field and a fixed caption. The owner
 * updates the number through showCount and removes the panel with close(). The panel appears as
 * soon as the object is constructed. It uses the same layout as SelfTestProgressDialog but a
 * different title, and it also sets the caption text.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.selftest;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

/**
 * 自己診断（カウントダウン）ダイアログ.
 */
public class SelfTestCountDownDialog {

    /**
     * ダイアログ.
     */
    private AlertView dialog;

    /**
     * テキスト（あと〇〇秒）.
     */
    private TextView countDownText;

    /**
     * コンストラクタ.
     * 
     * @param rootView ルートビュー
     * @param context コンテキスト
     * @param activity アクティビティ
     */
    public SelfTestCountDownDialog(View rootView, Context context, Activity activity) {

        dialog = new AlertView(context, activity);
        dialog.show(rootView, R.layout.layout_self_test_now, context.getResources().getString(R.string.WD_h6_2_08),
                14);

        dialog.setCloseButtonVisible(false);
        countDownText = (TextView) dialog.getChildView().findViewById(R.id.textViewSelfTestCountDown);
        TextView tvSelfTestCountDown =
                (TextView) dialog.getChildView().findViewById(R.id.textViewSelfTestText);
        tvSelfTestCountDown.setText(R.string.WD_h6_2_10);
    }

    /**
     * ダイアログを閉じる.
     */
    public void close() {
        dialog.dismiss();
    }

    /**
     * カウント表示.
     * 
     * @param count カウント
     */
    public void showCount(int count) {
        // Writes the integer as plain decimal text with no unit or padding, e.g. 7 shows "7"; a
        // negative value such as -1 is shown as "-1".
        countDownText.setText(String.valueOf(count));
    }
}
