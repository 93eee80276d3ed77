/*
 * An ArrayAdapter that draws each string row with a check icon when its position appears in a list
 * of checked positions supplied by the caller.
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
 * 複数対象アラートの項目表示
 */

public class MultiChoiceAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater = null;

    /**
     * setChecked stores the caller's list by reference, so later edits to that list show on the
     * next redraw.
     */
    private ArrayList<Integer> checked = new ArrayList<Integer>();

    public MultiChoiceAdapter(Context context, int resource, ArrayList<String> objects) {
        super(context, resource, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setChecked(ArrayList<Integer> checked){
        this.checked = checked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not used, so each row's icon is
        // always set from the current checked list.
        View view = inflater.inflate(R.layout.list_alert_select, parent, false);

        // 選択項目表示
        TextView textView = view.findViewById(R.id.textViewAlertSelectItem);
        textView.setText(getItem(position));

        // チェック状態表示
        if(checked.indexOf(position) != -1){
            ImageView img = view.findViewById(R.id.imageViewAlertCheckStateIcon);
            img.setImageResource(R.drawable.ic_done);
        }
        else {
            ImageView imgEmpty = view.findViewById(R.id.imageViewAlertCheckStateIcon);
            // Resource ID 0 clears the image, so unchecked rows show no icon.
            imgEmpty.setImageResource(0);
        }

        return view;
    }
}
