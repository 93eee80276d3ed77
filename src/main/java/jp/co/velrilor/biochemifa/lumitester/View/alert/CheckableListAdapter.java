/*
 * An ArrayAdapter of strings that draws each row with a check icon when its position appears in
 * the list given to setCheckedItems. Each getView call inflates a new row rather than reusing
 * convertView.
 */
package jp.co.velrilor.biochemifa.lumitester.View.alert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

public class CheckableListAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater = null;

    private ArrayList<Integer> checkedItems = new ArrayList<Integer>();

    public CheckableListAdapter(Context context, int resource, ArrayList<String> list) {
        super(context, resource, list);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCheckedItems(ArrayList<Integer> checked) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show after the
        // next redraw.
        this.checkedItems = checked;
    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_alert_select, parent, false);
        ((TextView) view.findViewById(R.id.textViewAlertSelectItem)).setText(getItem(position));
        // indexOf with a boxed Integer compares by value, so the check depends only on the
        // position number. Resource 0 below clears the icon.
        if (checkedItems.indexOf(Integer.valueOf(position)) != -1) {
            ((ImageView) view.findViewById(R.id.imageViewAlertCheckStateIcon)).setImageResource(R.drawable.ic_done);
        }else {
            ((ImageView) view.findViewById(R.id.imageViewAlertCheckStateIcon)).setImageResource(0);
        }
        return view;
    }
}
