/*
 * Shows Item entries as read-only rows with two numbers, a name and a round icon, shading rows
 * that are marked selected. selectedFlags holds one flag per position, written by the caller
 * through setSelected and read by getView. getView looks up row data through getVisibleIndex,
 * which skips entries whose kind is not 0. getCount and getItem use positions in points directly,
 * so the two agree only when every entry has kind 0.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

// <editor-fold desc="カスタムアダプタ">

public class MeasurementPointAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference; the caller's list is what rows read.
     */
    private ArrayList<Item> points;
    private PhotoManager bitmapHelper;

    /**
     * Sized to points at construction and never resized, so entries added to points later have no
     * flag, and get throws IndexOutOfBoundsException for them.
     */
    private ArrayList<Boolean> selectedFlags;

    // Maps a position among kind-0 items to its index in points
    public int getVisibleIndex(int index) {
        // Example: kinds [2, 0, 0] with index 1 skip entry 0, count entry 1 and return 2. When
        // index is not below the number of kind-0 entries, that number is returned instead of an
        // index.
        int i = 0;
        int count = 0;
        for (; i < points.size(); i++) {
            if (points.get(i).getKind() != 0) continue;
            if (index <= count) {
                return i;
            }
            count++;
        }
        return count;
    }

    /**
     * i is a position in points; set throws IndexOutOfBoundsException when i is outside the flag
     * list.
     */
    public void setSelected(int i, boolean b) {
        selectedFlags.set(i, b);
    }

    public MeasurementPointAdapter(Activity activity, Context context, ArrayList<Item> points) {
        this.context = context;
        this.points = points;
        // Every flag starts false, so a new adapter shows nothing selected until setSelected is
        // called.
        selectedFlags = new ArrayList<>();
        // Built once and reused for the circular crop of each row's icon.
        bitmapHelper = new PhotoManager(context, activity);
        for (int i = 0; i < this.points.size(); i++) {
            selectedFlags.add(false);
        }
    }

    @Override
    public int getCount() {
        // Counts every entry, whatever its kind.
        return points.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns points.get(i) without the kind-0 mapping that getView uses.
        return points.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates a new row on every call, ignoring the recycled view, and fills it from the entry at
     * getVisibleIndex(i). Scale and offset pass through an int cast, so a fractional value such as
     * 3.9 shows as 3. The trash button is hidden and every field is made non-focusable, so touches
     * reach the row and the list's item click fires.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        //LayoutInflaterの作成
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //res/layout/list_set_measurement_point.xmlをViewオブジェクトに変換
        View rowView = layoutInflater.inflate(R.layout.list_set_measurement_point, null);

        // 便宜上編集専用レイアウトを使用（trushは非表示設定に変更）
        // 値のセット
        ((EditText)rowView.findViewById(R.id.editTextNumber1)).setText(String.valueOf((int)points.get(getVisibleIndex(i)).getScale()));
        ((EditText)rowView.findViewById(R.id.editTextNumber2)).setText(String.valueOf((int)points.get(getVisibleIndex(i)).getOffset()));
        ((EditText)rowView.findViewById(R.id.editTextPointName)).setText(points.get(getVisibleIndex(i)).getSubtitle());
        // Icons load with the row's context, while colors use the adapter's context.
        IconResources iconResources = new IconResources(rowView.getContext());

        // region icon image
        Bitmap icon = iconResources.loadBitmap(points.get(getVisibleIndex(i)).getIconFile());
        ((ImageButton)rowView.findViewById(R.id.imageButtonMeasurementPointIcon)).setImageBitmap(bitmapHelper.circularCrop(icon));
        // endregion

        ((ImageButton)rowView.findViewById(R.id.imageButtonMeasurementPointTrush)).setVisibility(View.GONE);
        ((TextView)rowView.findViewById(R.id.textViewUnderComment1)).setText(rowView.getResources().getString(R.string.WD_NM_12));
        ((TextView)rowView.findViewById(R.id.textViewUnderComment2)).setText(rowView.getResources().getString(R.string.WD_NM_13));

        ((TextView)rowView.findViewById(R.id.textViewUnderComment1)).setTextColor(ContextCompat.getColor(context, R.color.color142_142_147));
        ((TextView)rowView.findViewById(R.id.textViewUnderComment2)).setTextColor(ContextCompat.getColor(context, R.color.color142_142_147));

        ((ImageButton)rowView.findViewById(R.id.imageButtonMeasurementPointIcon)).setFocusable(false);
        ((ImageButton)rowView.findViewById(R.id.imageButtonMeasurementPointIcon)).setFocusableInTouchMode(false);
        ((EditText)rowView.findViewById(R.id.editTextNumber1)).setFocusable(false);
        ((EditText)rowView.findViewById(R.id.editTextNumber1)).setFocusableInTouchMode(false);
        ((EditText)rowView.findViewById(R.id.editTextNumber2)).setFocusable(false);
        ((EditText)rowView.findViewById(R.id.editTextNumber2)).setFocusableInTouchMode(false);
        ((EditText)rowView.findViewById(R.id.editTextPointName)).setFocusable(false);
        ((EditText)rowView.findViewById(R.id.editTextPointName)).setFocusableInTouchMode(false);
        ((TextView)rowView.findViewById(R.id.textViewUnderComment1)).setFocusable(false);
        ((TextView)rowView.findViewById(R.id.textViewUnderComment1)).setFocusableInTouchMode(false);
        ((TextView)rowView.findViewById(R.id.textViewUnderComment2)).setFocusable(false);
        ((TextView)rowView.findViewById(R.id.textViewUnderComment2)).setFocusableInTouchMode(false);
        ((ImageButton)rowView.findViewById(R.id.imageButtonMeasurementPointTrush)).setFocusable(false);
        ((ImageButton)rowView.findViewById(R.id.imageButtonMeasurementPointTrush)).setFocusableInTouchMode(false);

        // Shading reads the flag at list position i, not at the mapped index.
        if (selectedFlags.get(i)) {
            ((ConstraintLayout)rowView.findViewById(R.id.constraintLayoutPointName)).setBackground(ContextCompat.getDrawable(context, R.color.colorLightBlue));
        } else {
            ((ConstraintLayout)rowView.findViewById(R.id.constraintLayoutPointName)).setBackground(ContextCompat.getDrawable(context, R.color.colorWhiteTwo));
        }
        return rowView;
    }
}

// </editor-fold>
