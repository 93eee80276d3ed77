/*
 * An ArrayAdapter of strings that shows a check icon on at most one row: the position last given
 * to setCheckedPosition, with -1 meaning none. The two constructors differ only in taking a list
 * or an array. getView inflates a fresh row on every call.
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

public class SingleChoiceAdapter extends ArrayAdapter<String> {

    private LayoutInflater inflater = null;
    private int checkedPosition;

    public SingleChoiceAdapter(Context context, int resource, ArrayList<String> array) {
        super(context, resource, array);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedPosition = -1;
    }
    public SingleChoiceAdapter(Context context, int resource, String[] array) {
        super(context, resource, array);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkedPosition = -1;
    }

    public void setCheckedPosition(int position) {
        // Any value outside the row range, such as -1, leaves every row unchecked. Callers must
        // refresh the list for the change to show.
        this.checkedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_alert_select, parent, false);
        ((TextView) view.findViewById(R.id.textViewAlertSelectItem)).setText(getItem(position));
        // A single int comparison decides the mark, and resource id 0 clears the icon on every
        // other row.
        if (position == checkedPosition) {
            ((ImageView) view.findViewById(R.id.imageViewAlertCheckStateIcon)).setImageResource(R.drawable.ic_done);
        }else {
            ((ImageView) view.findViewById(R.id.imageViewAlertCheckStateIcon)).setImageResource(0);
        }
        return view;
    }
}
