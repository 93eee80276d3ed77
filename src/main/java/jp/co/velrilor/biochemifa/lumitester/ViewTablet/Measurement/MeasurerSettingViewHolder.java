/*
 * Holds the date and measurer-name text views of one measurer-setting row, looked up once when the
 * row is created so each bind reuses them.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.velrilor.biochemifa.lumitester.R;

public class MeasurerSettingViewHolder extends RecyclerView.ViewHolder {
    public TextView dateText;
    public TextView measurerText;

    public MeasurerSettingViewHolder(View v) {
        super(v);

        dateText = v.findViewById(R.id.textViewMeasurementDate);
        measurerText = v.findViewById(R.id.textViewMeasurerSelect);
    }
}
