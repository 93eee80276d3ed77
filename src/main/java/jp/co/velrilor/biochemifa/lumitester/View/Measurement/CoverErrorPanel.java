/*
 * Shows a cover error panel as an AlertView built from layout_cover_error, fills it with the given
 * text, and picks its image from that text. The close button is hidden, and dismiss() closes the
 * panel.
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
 * カバー開放エラーのパネル表示
 *
 */
public class CoverErrorPanel {

    // カバー開放エラー
    private AlertView cover;

    /**
     * Passed to AlertView as its button listener; it does nothing on click.
     */
    private AlertView.ButtonClickListener dismissListener = new AlertView.ButtonClickListener() {

        @Override
        public void onButtonClick() {
            // 処理なし
        }
    };

    /**
     * コンストラクタ
     */
    public CoverErrorPanel(View view, Context context, Activity activity, String text) {

        // カバー開放エラーパネルを表示する
        cover = new AlertView(context, activity, dismissListener);
        cover.show(view, R.layout.layout_cover_error, null, 0);

        ((TextView)cover.getChildView().findViewById(R.id.textViewCoverError)).setText(text);

        // エラーテキストにより、画像を変更する
        int resId = R.drawable.ic_open_cover;
        // Only text equal to the WD_NOTIFY_01 string swaps the image to ic_close_cover; any other
        // text keeps ic_open_cover. text must not be null, or equals throws NullPointerException.
        if(text.equals(context.getString(R.string.WD_NOTIFY_01))) {
            resId = R.drawable.ic_close_cover;
        }

        ((ImageView)cover.getChildView().findViewById(R.id.imageViewCoverError)).setImageResource(resId);

        cover.setCloseButtonVisible(false);
    }

    public void dismiss() {

        // カバー開放エラーパネルを閉じる
        cover.dismiss();
    }
}
