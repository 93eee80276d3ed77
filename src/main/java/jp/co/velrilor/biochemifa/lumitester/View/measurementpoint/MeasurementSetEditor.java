/*
 * Shows a dialog for adding, renaming and deleting measurement sets while keeping two lists in
 * step. originalSets holds a copy of every set passed in, deleted ones included, and editedSets
 * holds copies of only the non-deleted ones, which is what the list shows. toSetIndex maps a row
 * position in editedSets to its index in originalSets by skipping sets flagged deleted. Deleting
 * removes the row from editedSets and only flags the matching original, so originalSets keeps its
 * length. Pressing the dialog button writes each edited set back over its original slot and sends
 * a copy of originalSets to SetListener.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

/**
 * 測定ポイント編集用ダイアログ表示用クラス。
 */
@SuppressWarnings("all")
public class MeasurementSetEditor {
    /**
     * Add is ignored once editedSets holds this many sets.
     */
    private int maxCount = 100;
    private SetListener listener;
    private AlertView contentDialog;
    private MeasurementSetAdapter adapter;
    private ConfirmDialog confirmDialog;
    private ArrayList<MeasurementSet> originalSets;
    private ArrayList<MeasurementSet> editedSets;
    private Activity activity;
    private Context context;
    private ImageButton addButton;
    private ListView listView;
    private AlertView.ButtonClickListener contentListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            // Each shown row replaces the original at its mapped index, so renamed sets reach
            // originalSets before it is reported.
            for (int i = 0; i < editedSets.size(); i++) {
                originalSets.set(toSetIndex(i), editedSets.get(i));
            }

            if (listener != null) {
                // A shallow copy of the list is sent; the set objects themselves are shared.
                listener.onSetsChanged((ArrayList<MeasurementSet>) originalSets.clone());
            }
            contentDialog.dismiss();
        }
    };

    /**
     * コンストラクタ。
     *
     * @param view Viewオブジェクト。
     * @param context Contextオブジェクト。
     * @param activity Activityオブジェクト。
     * @param sets セット名リスト。
     * @param listener SetListener実装オブジェクト。
     */
    public MeasurementSetEditor(final View view , final Context context, final Activity activity,
                                ArrayList<MeasurementSet> sets, SetListener listener) {
        contentDialog = new AlertView(context, activity, contentListener);
        contentDialog.show(view, R.layout.layout_measurement_set_edit, context.getResources().getString(R.string.WD_BTN_27), 16);

        this.context = context;
        this.activity = activity;
        this.listener = listener;

        adapter = new MeasurementSetAdapter(this.context);
        listView = contentDialog.getChildView().findViewById(R.id.listViewSetList);
        listView.setAdapter(adapter);

        // Copies share their points lists with the caller's sets, as MeasurementSet.copy is
        // shallow, so only names and deleted flags are kept apart.
        originalSets = new ArrayList<>();
        for (MeasurementSet setName : sets) {
            originalSets.add(setName.copy());
        }

        editedSets = new ArrayList<>();
        for (int i = 0; i < sets.size(); i++) {
            if (!sets.get(i).isDeleted()) {
                editedSets.add(sets.get(i).copy());
            }
        }

        adapter.setSets(editedSets);

        addButton = contentDialog.getChildView().findViewById(R.id.imageButtonAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editedSets.size() < maxCount) {
                    MeasurementSet set = new MeasurementSet();
                    set.setName("");
                    // The same new object goes into both lists, appended after every existing
                    // entry, so toSetIndex maps its row, the last one shown, to the last slot of
                    // originalSets.
                    editedSets.add(set);
                    originalSets.add(set);

                    adapter.setSets(editedSets);
                    adapter.notifyDataSetChanged();

                    if (listener != null) {
                        listener.onSetAdded();
                    }
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View listView, final int position, long l) {
                // The adapter forwards trash taps with the button as the clicked view, so its id
                // identifies them.
                switch(listView.getId()) {
                    case R.id.imageButtonSetListTrash:
                        // The confirmation only appears when a listener is set.
                        if (listener != null) {
                            confirmDialog = new ConfirmDialog("" , context.getResources().getString(R.string.WD_CHK_02) , new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onNegative() {}
                                @Override
                                public void onPositive() {
                                    editedSets.remove(position);
                                    // toSetIndex runs before setDeleted and reads only
                                    // originalSets, whose flags are still unchanged, so it maps
                                    // position to the set just removed from editedSets.
                                    originalSets.get(toSetIndex(position)).setDeleted(true);

                                    adapter.setSets(editedSets);
                                    adapter.notifyDataSetChanged();

                                    if (listener != null) {
                                        // position is the row index in the shown list, not the
                                        // index in originalSets.
                                        listener.onSetDeleted(position);
                                    }
                                }

                                @Override
                                public void onDismissed() {
                                }
                            });
                            confirmDialog.show(MeasurementSetEditor.this.activity.getFragmentManager(), "dialog");

                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns the index in originalSets of the position-th set not flagged deleted. With A, B
     * (deleted), C and position 1, A raises visible to 1, B is skipped and C matches at index 2.
     * If position lies past the last shown set the loop ends and returns the number of shown sets;
     * an empty list gives 0.
     */
    private int toSetIndex(int position) {
        int count = 0;
        int visible = 0;
        for(int i = 0 ; i < originalSets.size() ; i++) {
            if (!originalSets.get(i).isDeleted()) {
                if (position <= visible) {
                    count = i;
                    break;
                }

                visible++;
                count = visible;
            }
        }
        return count;
    }

    /**
     * onSetAdded fires after each accepted add, onSetDeleted after a confirmed delete with the row
     * position, and onSetsChanged when the dialog button is pressed.
     */
    public static interface SetListener {
        public void onSetAdded();
        public void onSetDeleted(int position);
        public void onSetsChanged(ArrayList<MeasurementSet> sets);
    }
}
