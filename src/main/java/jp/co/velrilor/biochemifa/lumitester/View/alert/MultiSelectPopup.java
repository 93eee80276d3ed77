/*
 * A multi-choice list shown in an AlertView. Tapping rows toggles their positions in
 * selectedPositions, and the confirm button hands those positions to the MultiSelectListener and
 * closes the popup. The shorter constructor only shows the alert. The one taking itemList calls
 * it, then binds the list view and an adapter that shares the selectedPositions list.
 */
package jp.co.velrilor.biochemifa.lumitester.View.alert;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

public class MultiSelectPopup {

    private Context context;
    private Activity activity;
    private View view;

    private ListView listView;
    private CheckableListAdapter adapter;

    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private MultiSelectListener listener;

    private AlertView alertView;

    public MultiSelectPopup(View parent, Context context, Activity activity, MultiSelectListener listener) {

        this.context = context;
        this.activity = activity;
        this.view = parent;
        this.listener = listener;

        // buttonListener is already set here, because field initialisers run before the
        // constructor body.
        alertView = new AlertView(context, activity, buttonListener);
        alertView.show(parent, R.layout.layout_app_alert_select, context.getResources().getString(R.string.WD_SEL_03),16);
    }

    public MultiSelectPopup(View parent, Context context, Activity activity, ArrayList<String> itemList, MultiSelectListener listener) {
        this(parent, context, activity, listener);

        adapter = new CheckableListAdapter(context, R.layout.list_alert_select, itemList);
        listView = (ListView) alertView.getChildView().findViewById(R.id.listViewAlertSelect);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are kept in tap order: tapping 2, then 0, then 2 leaves [0].
                if(selectedPositions.indexOf(position) == -1) {
                    selectedPositions.add(position);
                }else {
                    // Removing by the index that indexOf found deletes the entry holding this
                    // position. Passing position itself would select remove(int) and drop whatever
                    // element sits at that index.
                    selectedPositions.remove(selectedPositions.indexOf(position));
                }
                adapter.setCheckedItems(selectedPositions);
                adapter.notifyDataSetChanged();
                listView.invalidateViews();
            }
        });
    }

    private AlertView.ButtonClickListener buttonListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            if (listener != null) {
                // The listener receives selectedPositions itself, which may be empty.
                listener.onSelected(selectedPositions);
            }
            alertView.dismiss();
        }
    };

    public interface MultiSelectListener {
        void onSelected(ArrayList<Integer> selectedIndexes);
    }
}
