/*
 * Presents a single-choice list inside an AlertView and, when the decide button is pressed, writes
 * the chosen string into a TextView found by ID and reports the chosen index. The list
 * constructors first delegate to the shared constructor, which shows the alert and wires the
 * decide button. They then build a SingleChoiceAdapter over the items and attach it to the list
 * view in the alert's child layout. Tapping a row only records and marks it; nothing is reported
 * until decide is pressed. selectedIndex is the state shared between the tap handler and the
 * decide handler.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 *  単一対象アラート
 */
public class ChoiceDialog {

    /*
    メンバ変数
     */

    /**
     * コンテキスト変数
     */
    private Context context;

    private Activity activity;

    /**
     * アラートビュー
     */
    private AlertView alertView;

    /**
     * リストビュー選択リストデータアダプタ
     */
    private SingleChoiceAdapter adapter;

    /**
     * 選択されたインデックス番号
     */
    int selectedIndex;

    /**
     * リストビュー
     */
    private ListView listView;

    /**
     * 決定ボタン
     */
    private Button decideButton;

    /**
     * ルートビュー
     */
    private View rootView;


    /**
     * 選択リスナー
     */
    private OnChoiceListener listener;

    /**
     * 選択した項目を設定するTextViewのID
     */
    private int textViewId;

    /**
     * 選択リスナー
     */
    public interface OnChoiceListener{
        void onChoice(int position);
    }

    /**
     * コンストラクタ
     *
     * @param view_ ルートビュー
     * @param context_ コンテキスト
     * @param activity_ アクティビティ
     * @param list 選択項目一覧
     * @param textView_ 選択項目を表示するTextViewのID
     */
    public ChoiceDialog(View view_,
                        Context context_,
                        Activity activity_,
                        ArrayList<String> list,
                        int textView_,
                        OnChoiceListener listener) {

        // The shared constructor must run first: it calls show(), and getChildView() returns null
        // until then.
        this(view_, context_, activity_, textView_, listener);

        // 選択リストの表示
        adapter = new SingleChoiceAdapter(context_, R.layout.list_alert_select,
                list);
        listView = alertView.getChildView().findViewById(R.id.listViewAlertSelect);
        listView.setAdapter(adapter);
        // -1 means nothing has been chosen yet. It replaces the int field's default of 0, which
        // the decide handler would otherwise read as the first item.
        selectedIndex = -1;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 選択項目の設定
                selectedIndex = position;
                adapter.setSelected(selectedIndex);
                // The adapter then redraws its rows, so only the newly selected position shows the
                // check icon.
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
            }
        });
    }

    /**
     * コンストラクタ
     *
     * @param view_ ルートビュー
     * @param context_ コンテキスト
     * @param activity_ アクティビティ
     * @param objects 選択項目一覧
     * @param textView_ 選択項目を表示するTextViewのID
     */
    public ChoiceDialog(View view_,
                        Context context_,
                        Activity activity_,
                        String[] objects,
                        int textView_,
                        OnChoiceListener listener) {

        this(view_, context_, activity_, textView_, listener);

        // 選択リストの表示
        adapter = new SingleChoiceAdapter(context_, R.layout.list_alert_select,
                objects);
        // Same wiring as the ArrayList constructor, over an array of items.
        listView = alertView.getChildView().findViewById(R.id.listViewAlertSelect);
        listView.setAdapter(adapter);
        selectedIndex = -1;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 選択項目の設定
                selectedIndex = position;
                adapter.setSelected(selectedIndex);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
            }
        });
    }

    /**
     * コンストラクタ
     *
     * @param view_ ルートビュー
     * @param context_ コンテキスト
     * @param activity_ アクティビティ
     * @param textView_ 選択項目を表示するTextViewのID
     */
    public ChoiceDialog(View view_,
                            Context context_,
                            Activity activity_,
                            int textView_,
                            OnChoiceListener listener) {
        this.context = context_;
        this.activity = activity_;
        this.rootView = view_;
        this.textViewId = textView_;
        this.listener = listener;

        // アラートビュー生成
        alertView = new AlertView(context, activity);
        // The title is empty and its size is 0; the select layout inflated into the alert supplies
        // the visible content.
        alertView.show(rootView,
                R.layout.layout_app_alert_select, "", 0);

        // 決定ボタンの生成
        decideButton = alertView.getChildView().findViewById(R.id.buttonSelectDecide);
        decideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getRootView() climbs to the top of rootView's hierarchy, so the target TextView
                // can sit anywhere in that window, not only under rootView.
                TextView tv = rootView.getRootView().findViewById(textViewId);
                // With no row chosen, the TextView is left unchanged, but the listener below still
                // runs and receives -1.
                if(tv != null && selectedIndex >= 0){
                    tv.setText(adapter.getItem(selectedIndex));
                }
                if(listener != null){
                    listener.onChoice(selectedIndex);
                }
                // ChoiceDialog never sets an AlertView close listener, so closing with the alert's
                // own close button reports nothing to the caller.
                alertView.dismiss();
            }
        });
    }
}
