/*
 * Keeps Result records in the order they are added and builds one row per record, showing its
 * result icon, code, date, measurer and ratio. A row's position is both its index into the list
 * and its item id.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.analysis;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

/**
 * Rows of the analysis "all data" list: one measurement per row.
 */
public class MeasurementListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<Result> items;

    /**
     * The inflater is taken once from the context and reused for every row.
     */
    public MeasurementListAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
    }

    /**
     * Does not call notifyDataSetChanged; the list view only shows new rows after the caller does.
     */
    public void addItem(Result item) {
        items.add(item);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * The id is the list index; an index outside the list throws.
     */
    public Object getItem(int id) {
        return items.get(id);
    }

    public long getItemId(int id) {
        return (long) id;
    }

    /**
     * A new row is inflated on every call and convertView is never reused, so each scroll binds a
     * fresh view.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = inflater.inflate(R.layout.list_measurement_data, parent, false);
        Result result = items.get(position);

        ((ImageView) rowView.findViewById(R.id.imageViewCheckStateIcon)).setImageResource(ResultDisplay.getResultIcon(result.getDescription()));
        ((TextView) rowView.findViewById(R.id.textViewItemName)).setText(result.getCode());
        ((TextView) rowView.findViewById(R.id.textViewMeasurementDate)).setText(DateUtils.formatDate(result.getStartedAt()));
        ((TextView) rowView.findViewById(R.id.textViewMeasurerName)).setText(result.getDisplayName());
        ((TextView) rowView.findViewById(R.id.textViewMeasurementNumber)).setText(AppUtils.formatFloat(result.getRatio()));

        return rowView;
    }
}
