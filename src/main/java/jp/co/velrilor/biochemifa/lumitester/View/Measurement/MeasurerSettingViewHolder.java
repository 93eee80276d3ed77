/*
 * Holds the date label and measurer selector of one MeasurerSettingAdapter row, found once when
 * the row view is created.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.velrilor.biochemifa.lumitester.R;

public class MeasurerSettingViewHolder extends RecyclerView.ViewHolder {
    public TextView dateText;

    public TextView measurerSelectText;

    public MeasurerSettingViewHolder(View view) {
        super(view);
        dateText = view.findViewById(R.id.textViewMeasurementDate);
        measurerSelectText = view.findViewById(R.id.textViewMeasurerSelect);
    }
}
