/*
 * Lists editable measurement points in a ListView. Each row shows a point's subtitle, scale and
 * offset as text fields, plus its icon and a delete button. Visible row positions are mapped to
 * indices in the shared points list by findPositionOf, which counts only items of kind 0. Edits
 * are written back into the Item objects by TextWatchers as the user types. The icon and delete
 * buttons are reported to the ListView's item click listener, with the button's resource id as the
 * id. setEnabled switches the fields, buttons and clickability of all rows at once, but rows
 * already built change only when they are rebuilt.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

//測定点編集画面　測点項目リスト アダプタ
public class MeasurementPointAdapter extends BaseAdapter {
    private PointViewHolder holder;
    /**
     * This is the backing list shared with the caller. getPoints returns the same reference that
     * setPoints stores, so edits made in rows change the caller's items.
     */
    private ArrayList<Item> points;
    private LayoutInflater inflater = null;
    private ArrayList<String> names;
    private int selectionMode = 0;
    private boolean enabled = true; //全ての項目で有効･無効を制御
    private Context context;

    public MeasurementPointAdapter(Context c) {
        this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.points = new ArrayList<Item>();
        this.names = new ArrayList<String>();
        this.context = c;
    }

    // kind 0 の項目だけを数えた位置から、全体リスト上の位置を求める
    private int findPositionOf(int section) {
        int count;
        int j = 0;
        // Walks the whole list, counting only kind-0 items in j, and returns the first kind-0 item
        // whose ordinal reaches section. Example: kinds [0,1,0,0] with section 1 give i=0 (j
        // becomes 1), skip i=1, then return 2.
        for (int i=0; i < points.size(); i++) {
            count = points.get(i).getKind();
            if (count == 0) {
                if (section <= j) {
                    return i;
                }
                j++;
            }
        }

        // When section is past the last kind-0 item, this returns the number of kind-0 items
        // rather than an index found in the loop.
        return j;

    }

    public ArrayList<Item> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<Item> points) {
        this.points = points;
    }

    public void setEnabled(boolean state){
        this.enabled = state;
    }

    @Override
    public int getCount() {

        // Counts every item whose kind is not 1; this is the row count the ListView asks for.
        int count = 0;

        for (Item p : points) {
            if (p.getKind() != 1) count++;
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // Maps the visible row to its list index before reading.
        return points.get(findPositionOf(position));
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so rows have no stable identity across changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused, so each row gets
        // its own listeners. holder only serves the current call.
        holder = new PointViewHolder();
        View view = inflater.inflate(R.layout.list_set_measurement_point, parent, false);

        InputFilter[] editFilters = new InputFilter[1];
        // Point names are capped at 18 characters.
        editFilters[0] = new InputFilter.LengthFilter(18);
        //測点名称入力
        holder.nameEdit = (EditText) view.findViewById(R.id.editTextPointName);
        holder.nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        holder.nameEdit.setFilters(editFilters);


        // The scale and offset fields share one filter array: at most 6 characters, with emoji
        // filtered out by InputValidator.
        editFilters = new InputFilter[2];
        editFilters[0] = new InputFilter.LengthFilter(6);
        editFilters[1] = InputValidator.emojiFilter;

        holder.valueEdit = (TextView) view.findViewById(R.id.editTextNumber1);
        holder.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        holder.valueEdit.setFilters(editFilters);

        holder.value2Edit = (TextView) view.findViewById(R.id.editTextNumber2);
        holder.value2Edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        holder.value2Edit.setFilters(editFilters);

        holder.unit1Text = (TextView) view.findViewById(R.id.textViewUnderComment1);
        holder.unit2Text = (TextView) view.findViewById(R.id.textViewUnderComment2);

        holder.trashButton = view.findViewById(R.id.imageButtonMeasurementPointTrush);
        holder.iconButton = view.findViewById(R.id.imageButtonMeasurementPointIcon);

        // Fill in list
        holder.nameEdit.setText(points.get(findPositionOf(position)).getSubtitle());
        // Float scale and offset are shown truncated to int; for example, 12.7 shows as 12.
        holder.valueEdit.setText(String.valueOf((int) points.get(findPositionOf(position)).getScale()));
        holder.value2Edit.setText(String.valueOf((int) points.get(findPositionOf(position)).getOffset()));
        holder.unit1Text.setText(view.getResources().getString(R.string.WD_NM_12));
        holder.unit2Text.setText(view.getResources().getString(R.string.WD_NM_13));

        IconResources iconSet = new IconResources(view.getContext());
        PhotoManager photoManager = new PhotoManager(this.context, null);
        // The icon is loaded by file name and cropped to a circle each time the row is built.
        holder.iconButton.setImageBitmap(photoManager.circularCrop(iconSet.loadBitmap(points.get(findPositionOf(position)).getIconFile())));

        // Forwards the tap to the ListView's OnItemClickListener with this button's resource id as
        // the id argument. This lets the listener tell delete taps apart from icon taps and plain
        // row taps.
        holder.trashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(
                        v,
                        position,
                        R.id.imageButtonMeasurementPointTrush
                );
            }
        });

        holder.iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) parent).performItemClick(
                        v,
                        position,
                        R.id.imageButtonMeasurementPointIcon
                );
            }
        });

        // Each change is written back into the Item at once. position is final and is mapped to a
        // list index again on each change.
        holder.nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() != 0) {
                    points.get(findPositionOf(position)).setSubtitle(s.toString());
                } else {
                    points.get(findPositionOf(position)).setSubtitle("");
                }

            }
        });

        holder.valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    // The number input type keeps the text to digits, so parseFloat gets an
                    // integer string. An emptied field stores 0.
                    float value = Float.parseFloat(s.toString());
                    points.get(findPositionOf(position)).setScale(value);
                } else {
                    points.get(findPositionOf(position)).setScale(0);
                }
            }
        });

        holder.value2Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    float value = Float.parseFloat(s.toString());
                    points.get(findPositionOf(position)).setOffset(value);
                } else {
                    points.get(findPositionOf(position)).setOffset(0);
                }
            }
        });

        // Applies the adapter-wide enabled flag each time a row is built.
        holder.nameEdit.setEnabled(enabled);
        holder.valueEdit.setEnabled(enabled);
        holder.value2Edit.setEnabled(enabled);

        holder.iconButton.setEnabled(enabled);
        holder.trashButton.setEnabled(enabled);

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports the same adapter-wide flag.
        return this.enabled;
    }


    /**
     * Holds the widgets of the row being built in the current getView call.
     */
    class PointViewHolder {
        ImageButton iconButton;        //測点アイコン
        EditText nameEdit;
        TextView valueEdit;
        TextView value2Edit;
        TextView unit1Text;
        TextView unit2Text;
        ImageButton trashButton;        //測点削除
    }
}
