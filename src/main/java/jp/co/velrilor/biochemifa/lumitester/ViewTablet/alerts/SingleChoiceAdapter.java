/*
 * An ArrayAdapter, built from either an ArrayList or an array, that draws each string row and
 * shows a check icon on the single position passed to setSelected.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * 単一対象アラートの項目表示
 */

public class SingleChoiceAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater = null;

    /**
     * -1 marks no selection; no row position equals it, so every row starts unchecked.
     */
    private int selected;

    public SingleChoiceAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selected = -1;
    }

    public SingleChoiceAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selected = -1;
    }

    public void setSelected(int selected){
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not used, so every row's icon is
        // set from selected each time it is drawn.
        View view = inflater.inflate(R.layout.list_alert_select, parent, false);

        // 選択項目表示
        TextView textView = view.findViewById(R.id.textViewAlertSelectItem);
        textView.setText(getItem(position));

        // チェック状態表示
        if(position == selected){
            ImageView img = view.findViewById(R.id.imageViewAlertCheckStateIcon);
            img.setImageResource(R.drawable.ic_done);
        }
        else {
            ImageView imgEmpty = view.findViewById(R.id.imageViewAlertCheckStateIcon);
            // Resource ID 0 clears the image, leaving unselected rows without an icon.
            imgEmpty.setImageResource(0);
        }

        return view;
    }
}
