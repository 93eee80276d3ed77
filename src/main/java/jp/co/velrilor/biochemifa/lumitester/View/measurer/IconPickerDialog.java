/*
 * Shows a popup that holds a grid of person icons and tracks the tapped icon through
 * IconGridAdapter. When the popup's button is pressed, the chosen icon name goes to an
 * IconPickerListener and the popup is then dismissed. The constructor shows the popup first and
 * then looks up the grid inside popup.getChildView(). The addMode flag picks which of the two
 * listener callbacks fires.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;

public class IconPickerDialog {
    public MeasurerListAdapter iconStore;
    private Context context;
    private Activity activity;
    private IconGridAdapter gridAdapter;
    private GridView gridView;
    private AlertView popup;
    private int selectedIndex;
    private IconPickerListener listener;
    private boolean addMode; // trueなら自分用

    /**
     * 作成者コールバックを定義するリスナ
     */
    public interface IconPickerListener {

        //作成者のアイコンが選択されたときに呼ばれるメソッド
        void onIconSelected(String filePath);

        void onMemberIconSelected(String filePath);
    }

    /**
     * ボタンを押した時に呼ばれるリスナ
     */
    private AlertView.ButtonClickListener buttonListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {

            // When nothing was tapped, getSelectedName yields an empty string, and the fragment's
            // callbacks ignore empty names.
            if (addMode) {
                // アイテムの作成元であるフラグメントのコールバックを呼び出す
                if (listener != null) {
                    listener.onIconSelected(gridAdapter.getSelectedName());
                }
            } else {
                if (listener != null) {
                    listener.onMemberIconSelected(gridAdapter.getSelectedName());
                }
            }

            // Dismissal happens whether or not a listener was supplied.
            popup.dismiss();
        }
    };

    public IconPickerDialog(View baseView, Context context, Activity act, IconPickerListener listener, boolean mode) {
        popup = new AlertView(context, act, buttonListener);

        popup.show(
                baseView,
                R.layout.layout_measurer_icon_setting,
                context.getResources().getString(R.string.WD_SEL_03),
                16);

        this.context = context;
        this.activity = act;
        this.listener = listener;
        iconStore = new MeasurerListAdapter(this.context);
        gridView = (GridView)popup.getChildView().findViewById(R.id.gridViewMeasurerIcon);
        gridAdapter = new IconGridAdapter(
                context.getApplicationContext(),
                this.activity,
                R.layout.grid_items_measurer_icon);

        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedIndex = position;
                        gridAdapter.setSelectedPosition(position);
                        // setSelectedPosition alone does not redraw anything. notifyDataSetChanged
                        // rebinds the cells so the check mark moves to the tapped icon.
                        gridAdapter.notifyDataSetChanged();
                        gridAdapter.getItemId(position);
                    }
                }
        );

        // Assigned last, but the button listener only reads it when the button is tapped, which
        // happens after construction has finished.
        this.addMode = mode;
    }
}
