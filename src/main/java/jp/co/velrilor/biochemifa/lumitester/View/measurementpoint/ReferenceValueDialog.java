/*
 * Displays the layout_referencevalue content in an AlertView as soon as an instance is
 * constructed, with no title and no button listener, and turns the close button on after showing
 * it.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

/**
 * 閾値チェック用ダイアログ表示用クラス。
 */
public class ReferenceValueDialog {
    private AlertView dialog;
    private Context context;
    private Activity activity;

    /**
     * コンストラクタ。
     *
     * @param view Viewオブジェクト。
     * @param context Contextオブジェクト。
     * @param activity Activityオブジェクト。
     */
    public ReferenceValueDialog(View view, Context context, Activity activity) {
        dialog = new AlertView(context, activity, null);
        dialog.show(view, R.layout.layout_referencevalue, null, 1);
        dialog.setCloseButtonVisible(true);

        this.context = context;
        this.activity = activity;
    }
}
