/*
 * Lists measurement set names as text rows, coloring the row at selectedPosition differently from
 * the others. Names are appended with addName and removed with clearNames. The owner calls
 * setSelectedPosition and then notifyDataSetChanged to move the highlight.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

//測点セット　選択編集ダイアログ　リスト届才ダプタ
public class SetNameAdapter extends BaseAdapter {
    private ArrayList<String> names;
    private LayoutInflater inflater = null;
    /**
     * Starts at 0, so the first row is highlighted until another position is set.
     */
    private int selectedPosition = 0;
    private Activity activity;

    public SetNameAdapter(Activity act) {
        inflater = (LayoutInflater) act.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        names = new ArrayList<String>();
        this.activity = act;
    }

    public void clearNames () {
        this.names.clear();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void addName (String name) {this.names.add(name);}

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused.
        View view = inflater.inflate(R.layout.list_measurement_set_edit, parent, false);

        // Set name
        TextView textView = (TextView) view.findViewById(R.id.textViewSetName);
        if (selectedPosition == position) {
            textView.setTextColor(ContextCompat.getColor(this.activity.getApplicationContext(), R.color.color75_191_255));

        }else{
            textView.setTextColor(ContextCompat.getColor(this.activity.getApplicationContext(), R.color.colorSlateGrey));
        }
        textView.setText(names.get(position));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Defers to BaseAdapter, which treats every row as enabled.
        return super.isEnabled(position);
    }
}
