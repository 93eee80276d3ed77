/*
 * Builds a modal panel on an AlertView with two buttons and the AlertView's own close control
 * hidden. One button only dismisses the panel. The other hands control to the caller's
 * RestartListener. The panel is displayed while the constructor runs, so creating an instance is
 * what shows it, and close() dismisses it from outside.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.selftest;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;

/**
 * 自己診断(クリーニング終了)ダイアログ.
 */
public class SelfTestCleaningEndDialog {

    /**
     * ダイアログ.
     */
    private AlertView dialog;

    /**
     * クリーニング終了ボタン
     */
    private Button cleaningEndButton;

    /**
     * 自己診断再開ボタン
     */
    private Button restartButton;

    /**
     * 自己診断再開リスナー.
     */
    public interface RestartListener {
        /**
         * 自己診断再開ボタン押下イベント.
         */
        void onRestart();
    }

    /**
     * コンストラクタ.
     * 
     * @param rootView ルートビュー
     * @param context コンテキスト
     * @param activity アクティビティ
     * @param listener 再開リスナー
     */
    public SelfTestCleaningEndDialog(View rootView, Context context, Activity activity, final RestartListener listener) {
        dialog = new AlertView(context, activity);
        dialog.show(rootView, R.layout.layout_self_test_cleaning_end, context.getString(R.string.WD_h6_2_11),
                16);
        dialog.setCloseButtonVisible(false);

        // Both buttons are looked up in the child view that show() inflated, so show() must run
        // before these lookups.
        cleaningEndButton = (Button) dialog.getChildView().findViewById(R.id.buttonCleaningEnd);
        restartButton = (Button) dialog.getChildView().findViewById(R.id.buttonSelfTestRestart);

        cleaningEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The restart button leaves the panel open; SelfTestFragment's listener closes it itself
        // through close() before starting a new run.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRestart();
                }
            }
        });

        dialog.setCloseButtonVisible(false);
    }

    /**
     * ダイアログを閉じる.
     */
    public void close() {
        dialog.dismiss();
    }
}
