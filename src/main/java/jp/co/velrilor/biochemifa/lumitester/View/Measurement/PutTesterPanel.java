/*
 * Shows a panel from layout_put_tester that tells the user to put in or take out a tester:
 * isDelete true sets ic_remove_tester with WD_NOTIFY_03, and false sets ic_put_tester with
 * WD_NOTIFY_02. The AlertView is built and shown in the constructor, so creating the object
 * displays the panel, and dismiss() closes it.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

/**
 * 検体の追加・除去表示のパネル表示
 *
 */
public class PutTesterPanel {

    // 検体追加・除去パネル
    private AlertView cover;

    /**
     * Passed to AlertView as its button listener; it does nothing on click.
     */
    private AlertView.ButtonClickListener listener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {

            // 処理なし
        }
    };

    /**
     * コンストラクタ
     */
    public PutTesterPanel(View view, Context context, Activity activity, boolean isDelete) {

        // 検体追加・除去パネルを表示する
        cover = new AlertView(context, activity, listener);
        // The image and text are set after show(), on views found inside cover.getChildView().
        cover.show(view, R.layout.layout_put_tester, null, 0);

        // Hides the panel's close button; dismiss() closes the panel from code.
        cover.setCloseButtonVisible(false);

        // 検体の追加・除去を設定する
        if(isDelete) {
            ((ImageView)cover.getChildView().findViewById(R.id.imageViewPutTester)).setImageResource(R.drawable.ic_remove_tester);
            ((TextView)cover.getChildView().findViewById(R.id.textViewPutTester)).setText(R.string.WD_NOTIFY_03);
        } else {
            ((ImageView)cover.getChildView().findViewById(R.id.imageViewPutTester)).setImageResource(R.drawable.ic_put_tester);
            ((TextView)cover.getChildView().findViewById(R.id.textViewPutTester)).setText(R.string.WD_NOTIFY_02);
        }
    }

    /**
     * Closes the same AlertView created in the constructor; this object has no method that shows
     * it again.
     */
    public void dismiss() {

        // 検体追加・除去パネルを閉じる
        cover.dismiss();
    }
}
