/*
 * Shows a multi-select list inside an AlertView and, when the decide button is pressed, hands the
 * caller the list of tapped positions. The list constructor delegates to the shared one, which
 * shows the alert and wires the decide button. It then attaches a MultiChoiceAdapter to the list
 * in the alert's child layout. Each row tap toggles that position in selected, and the same list
 * object is used by the adapter for drawing and passed to the listener on decide.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * 複数対象アラート
 */
public class MultiChoiceDialog {
    /*
     * メンバ宣言
     */

    /**
     * ルートビュー
     */
    private View rootView;

    /**
     * アクティビティ
     */
    private Activity activity;

    /**
     * コンテキスト
     */
    private Context context;

    /**
     * アラートビュー
     */
    private AlertView alertView;

    /**
     * 選択リスト
     */
    private ListView listView;

    /**
     * 選択リストアダプタ
     */
    private MultiChoiceAdapter adapter;

    /**
     * 選択した項目のインデックス一覧
     */
    private ArrayList<Integer> selected = new ArrayList<>();

    /**
     * 決定ボタン
     */
    private Button decideButton;

    /**
     * 選択リスナー
     */
    private MultiChoiceListener listener;

    /**
     * リスナー
     */
    public interface MultiChoiceListener{
        /**
         * Positions arrive in the order they were first tapped, not sorted.
         */
        void onSelected(ArrayList<Integer>selected);
    }

    /**
     * コンストラクタ
     *
     * @param rootView ルートビュー
     * @param context コンテキスト
     * @param activity アクティビティ
     * @param objects アイテム
     * @param listener リスナー
     */
    public MultiChoiceDialog(View rootView, Context context, Activity activity,
                             ArrayList<String> objects, MultiChoiceListener listener){
        // Must run first, because show() inside it creates the child view that is searched next.
        this(rootView, context, activity, listener);

        // 選択リスト参照生成
        adapter = new MultiChoiceAdapter(context, R.layout.list_alert_select, objects);
        listView = alertView.getChildView().findViewById(R.id.listViewAlertSelect);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 選択状態の設定
                if(selected.indexOf(position) == -1){
                    selected.add(position);
                }
                else {
                    // An int argument selects the remove(int index) overload, so the position is
                    // first converted to its index within the list. For example, with selected
                    // holding [3, 1], tapping row 1 finds index 1 and leaves [3].
                    selected.remove(selected.indexOf(position));
                }
                // 選択項目の表示更新
                adapter.setChecked(selected);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
            }
        });
    }

    public MultiChoiceDialog(View rootView, Context context, Activity activity,
                             MultiChoiceListener listener){
        this.context = context;
        this.activity = activity;
        this.rootView = rootView;

        this.listener = listener;

        // アラートビュー生成
        alertView = new AlertView(context, activity);
        alertView.show(rootView, R.layout.layout_app_alert_select, "", 0);

        // 決定ボタンの生成
        decideButton = alertView.getChildView().findViewById(R.id.buttonSelectDecide);
        decideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null){
                    // The listener gets the live selected list, not a copy. Pressing decide with
                    // nothing tapped passes an empty list.
                    listener.onSelected(selected);
                }
                // No AlertView close listener is set, so closing with the alert's close button
                // reports nothing.
                alertView.dismiss();
            }
        });
    }
}
