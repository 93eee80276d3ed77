/*
 * A single-choice list shown in an AlertView. Tapping a row records its position and marks it
 * through SingleChoiceAdapter. The confirm button copies the chosen item's text into the TextView
 * with targetViewId, found from the parent's root view, reports the index to the
 * SelectionListener, and closes the popup. The shortest constructor only shows the alert; the list
 * and array constructors call it, then bind the adapter and the tap handler.
 */
package jp.co.velrilor.biochemifa.lumitester.View.alert;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

public class SelectionPopup {

    private Context context;
    private Activity activity;
    private View view;
    /**
     * Looked up from the parent's root view on confirm, so the target may sit anywhere in that
     * view tree.
     */
    private int targetViewId;

    private ListView listView;
    private SingleChoiceAdapter adapter;

    private SelectionListener listener;

    private AlertView alertView;
    /**
     * Set to -1 by the list and array constructors and stays there until a row is tapped.
     */
    int selectedIndex;

    public SelectionPopup(View parent, Context context, Activity activity, int targetViewId, SelectionListener listener) {

        this.context = context;
        this.activity = activity;
        this.view = parent;
        this.targetViewId = targetViewId;
        this.listener = listener;

        alertView = new AlertView(context, activity, buttonListener);
        alertView.show(parent, R.layout.layout_app_alert_select, context.getResources().getString(R.string.WD_SEL_03), 16);
    }

    public SelectionPopup(View parent, Context context, Activity activity, ArrayList<String> itemList, int targetViewId, SelectionListener listener) {

        // buttonListener is already set when the shorter constructor passes it on, because field
        // initialisers run before constructor bodies.
        this(parent, context, activity, targetViewId, listener);

        adapter = new SingleChoiceAdapter(context, R.layout.list_alert_select, itemList);
        listView = alertView.getChildView().findViewById(R.id.listViewAlertSelect);
        listView.setAdapter(adapter);
        selectedIndex = -1;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new tap replaces the previous choice, and tapping the same row again keeps it
                // selected.
                selectedIndex = position;
                adapter.setCheckedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
            }
        });
    }
    public SelectionPopup(View parent, Context context, Activity activity, String[] itemList, int targetViewId, SelectionListener listener) {

        this(parent, context, activity, targetViewId, listener);

        adapter = new SingleChoiceAdapter(context, R.layout.list_alert_select, itemList);
        listView = alertView.getChildView().findViewById(R.id.listViewAlertSelect);
        listView.setAdapter(adapter);
        selectedIndex = -1;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                adapter.setCheckedPosition(selectedIndex);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
            }
        });
    }



    private AlertView.ButtonClickListener buttonListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {

            TextView targetView = view.getRootView().findViewById(targetViewId);
            // The text is written only when the target exists and a row was chosen. The listener
            // below is still called, with -1 when nothing was picked.
            if (targetView != null && selectedIndex >= 0) {
                targetView.setText(adapter.getItem(selectedIndex));
            }
            if (listener != null) {
                listener.onSelected(selectedIndex);
            }
            alertView.dismiss();
        }
    };

    public interface SelectionListener {
        void onSelected(int selectedIndex);
    }

}
