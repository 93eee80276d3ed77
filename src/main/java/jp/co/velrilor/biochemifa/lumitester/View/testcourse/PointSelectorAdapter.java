/*
 * Backs a list of measurement points in a selection dialog. Each row inflates a fresh layout,
 * fills read-only number and name fields and a circular icon from an Item, and paints its
 * background from a per-row checked flag. The flags sit in a Boolean list that runs parallel to
 * the point list. The list starts all false, and the owning view switches flags through setChecked
 * and then asks for a redraw.
 */
package jp.co.velrilor.biochemifa.lumitester.View.testcourse;

import android.app.Activity;
import android.content.Context;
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

public class PointSelectorAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Item> points;
    /**
     * Holds one flag per entry of points at the same index. Its size is set once, in the
     * constructor, to points.size().
     */
    private ArrayList<Boolean> checkedStates;
    /**
     * Used here only to crop each row's icon bitmap into a circle.
     */
    private PhotoManager iconRenderer;

    public PointSelectorAdapter(Activity activity, Context context, ArrayList<Item> points) {
        this.context = context;
        this.points = points;
        this.checkedStates = new ArrayList<>();
        this.iconRenderer = new PhotoManager(context, activity);
        for (int i = 0; i < this.points.size(); i++) {
            checkedStates.add(false);
        }
    }

    /**
     * Returns the index in points of the position-th item whose kind is 0, counting from 0 and
     * skipping other kinds. For kinds [1,0,0] and position 1, index 1 raises j to 1 and index 2
     * matches, giving 2. When every item has kind 0, each position maps to itself. When there are
     * too few kind-0 items, it returns their count rather than a matched index.
     */
    public int mapPositionToIndex(int position) {
        int i = 0;
        int j = 0;
        while (i < points.size()) {
            if (points.get(i).getKind() == 0) { // 種別0の項目だけを数える
                if (position <= j) { // position番目の項目が見つかった
                    return i;
                }
                j++;
            }
            i++;
        }
        // 見つからなければ種別0の項目数を返す
        return j;
    }

    /**
     * Only stores the flag, so the caller must call notifyDataSetChanged for the row to repaint.
     * The index must be below the point count.
     */
    public void setChecked(int index, boolean isChecked) {
        checkedStates.set(index, isChecked);
    }

    @Override
    public int getCount() {
        // Counts every item, not just kind-0 ones.
        return points.size();
    }

    @Override
    public Object getItem(int i) {
        return points.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a new row on every call and ignores any recycled view; with a null parent, the
        // root layout params from the XML are not applied.
        view = layoutInflater.inflate(R.layout.list_set_measurement_point, null);

        ((EditText) view.findViewById(R.id.editTextNumber1)).setText(String.valueOf((int) points.get(mapPositionToIndex(i)).getScale()));
        ((EditText) view.findViewById(R.id.editTextNumber2)).setText(String.valueOf((int) points.get(mapPositionToIndex(i)).getOffset()));
        ((EditText) view.findViewById(R.id.editTextPointName)).setText(points.get(mapPositionToIndex(i)).getSubtitle());

        IconResources res = new IconResources(view.getContext());

        ((ImageButton) view.findViewById(R.id.imageButtonMeasurementPointIcon)).setImageBitmap(iconRenderer.circularCrop(res.loadBitmap(points.get(mapPositionToIndex(i)).getIconFile())));

        ((ImageButton) view.findViewById(R.id.imageButtonMeasurementPointTrush)).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.textViewUnderComment1)).setText(view.getResources().getString(R.string.WD_NM_12));
        ((TextView) view.findViewById(R.id.textViewUnderComment2)).setText(view.getResources().getString(R.string.WD_NM_13));

        ((TextView) view.findViewById(R.id.textViewUnderComment1)).setTextColor(ContextCompat.getColor(context, R.color.color142_142_147));
        ((TextView) view.findViewById(R.id.textViewUnderComment2)).setTextColor(ContextCompat.getColor(context, R.color.color142_142_147));

        ((ImageButton) view.findViewById(R.id.imageButtonMeasurementPointIcon)).setFocusable(false);
        ((ImageButton) view.findViewById(R.id.imageButtonMeasurementPointIcon)).setFocusableInTouchMode(false);

        ((EditText) view.findViewById(R.id.editTextNumber1)).setFocusable(false);
        ((EditText) view.findViewById(R.id.editTextNumber1)).setFocusableInTouchMode(false);
        ((EditText) view.findViewById(R.id.editTextNumber2)).setFocusable(false);
        ((EditText) view.findViewById(R.id.editTextNumber2)).setFocusableInTouchMode(false);
        ((EditText) view.findViewById(R.id.editTextPointName)).setFocusable(false);
        ((EditText) view.findViewById(R.id.editTextPointName)).setFocusableInTouchMode(false);

        ((TextView) view.findViewById(R.id.textViewUnderComment1)).setFocusable(false);
        ((TextView) view.findViewById(R.id.textViewUnderComment1)).setFocusableInTouchMode(false);

        ((TextView) view.findViewById(R.id.textViewUnderComment2)).setFocusable(false);
        ((TextView) view.findViewById(R.id.textViewUnderComment2)).setFocusableInTouchMode(false);

        ((ImageButton) view.findViewById(R.id.imageButtonMeasurementPointTrush)).setFocusable(false);
        ((ImageButton) view.findViewById(R.id.imageButtonMeasurementPointTrush)).setFocusableInTouchMode(false);

        // The highlight reads the flag at the raw position i, while the row content above is read
        // through mapPositionToIndex(i).
        if (checkedStates.get(i) == true) {
            ((ConstraintLayout) view.findViewById(R.id.constraintLayoutPointName)).setBackground(ContextCompat.getDrawable(context, R.color.colorLightBlue));
        } else {
            ((ConstraintLayout) view.findViewById(R.id.constraintLayoutPointName)).setBackground(ContextCompat.getDrawable(context, R.color.colorWhiteTwo));
        }

        return view;
    }
}
