/*
 * Feeds a list view with measurement results, one row per result, in the order they were added.
 * Each row shows a status icon chosen from the result's description, its code, its formatted start
 * time, the measurer's display name and the formatted ratio.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurement;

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
 * One page of the analysis measurement list: one measurement per row.
 */
public class MeasurementListAdapter extends BaseAdapter {

    /**
     * Obtained once from the context in the constructor and used for every row.
     */
    private LayoutInflater inflater = null;
    private ArrayList<Result> items;

    public MeasurementListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<Result>();
    }

    /**
     * Appends at the end, so row positions follow insertion order. Nothing here tells the list
     * view that the data changed.
     */
    public void addItem(Result item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot and not a particular result.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and does not reuse convertView.
        View view = inflater.inflate(R.layout.list_measurement_data, parent, false);
        // The position must lie in 0..getCount()-1, or get throws.
        Result result = items.get(position);

        ((ImageView) view.findViewById(R.id.imageViewCheckStateIcon)).setImageResource(ResultDisplay.getResultIcon(result.getDescription()));
        ((TextView) view.findViewById(R.id.textViewItemName)).setText(result.getCode());
        ((TextView) view.findViewById(R.id.textViewMeasurementDate)).setText(DateUtils.formatDate(result.getStartedAt()));
        ((TextView) view.findViewById(R.id.textViewMeasurerName)).setText(result.getDisplayName());
        ((TextView) view.findViewById(R.id.textViewMeasurementNumber)).setText(AppUtils.formatFloat(result.getRatio()));

        return view;
    }
}
