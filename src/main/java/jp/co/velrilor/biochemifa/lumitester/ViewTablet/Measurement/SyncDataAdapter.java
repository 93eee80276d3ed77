/*
 * Backs a list view of synced measurements with one row per MeasurementState, and highlights the
 * selected position. Each row shows the tester value's ratio and its start date and time on two
 * lines. When the state's count is not -1 and a label is present, the row also shows the point
 * icon cropped to a circle, the code, and a judgement icon. setItems must be called before the
 * list asks for its count, because the item list starts null.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

public class SyncDataAdapter extends BaseAdapter {
    /**
     * Set only by setItems and null until then, so getCount and getItem throw if called first.
     */
    private ArrayList<MeasurementState> measurements;

    private LayoutInflater inflater = null;
    private Context context;
    /**
     * -1 highlights no row, since positions start at 0.
     */
    private int selectedPosition;

    public SyncDataAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        selectedPosition = -1;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public void setItems(ArrayList<MeasurementState> items) {
        measurements = items;
    }

    @Override
    public int getCount() {
        return measurements.size();
    }

    @Override
    public Object getItem(int position) {
        return measurements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and ignores convertView, so no view state carries over
        // from another position.
        View vi = inflater.inflate(R.layout.list_sync_data_tablet, parent, false);

        TextView rluText = vi.findViewById(R.id.textViewRlu);
        TextView dateText = vi.findViewById(R.id.textViewMeasurementDate);
        ImageView pointIcon = vi.findViewById(R.id.imageViewPointIcon);
        ImageView resultIcon = vi.findViewById(R.id.imageViewResultIcon);
        TextView pointName = vi.findViewById(R.id.textViewPointName);

        // Only the row whose position equals selectedPosition gets the grey background; with -1,
        // every row is white.
        int backgroundResId = position == selectedPosition ?
                R.color.color242_244_246 : R.color.colorWhite;
        vi.setBackgroundResource(backgroundResId);

        // アイコンと名前とジャッジ
        if (measurements.get(position).getCount() != -1) {
            IconResources iconResources = new IconResources(context);
            PhotoManager pm = new PhotoManager(context, null);
            // Rows with an empty label skip the icon, code and judgement in the same way.
            if (!TextUtils.isEmpty(measurements.get(position).getTester().getLabel())) {
                Bitmap bm = iconResources.loadBitmap(measurements.get(position).getTester().getLabel());
                bm = pm.circularCrop(bm);
                pointIcon.setImageBitmap(bm);
                pointName.setText(measurements.get(position).getTester().getCode());
                // 測定判定
                String desc;
                // When both low status bits (mask 3) are clear, the judgement is computed from the
                // ratio against the min and max values; otherwise the stored description is used.
                if ((measurements.get(position).getTester().getStatus() & 3) == 0) {
                    // 判定無し時判定計算する
                    desc = ResultDisplay.judgeResult(measurements.get(position).getTester().getRatio(),
                            measurements.get(position).getTester().getMinValue(), measurements.get(position).getTester().getMaxValue());
                } else {
                    desc = measurements.get(position).getTester().getDescription();
                }
                resultIcon.setImageResource(ResultDisplay.getResultIcon(desc));

                pointName.setVisibility(View.VISIBLE);
                resultIcon.setVisibility(View.VISIBLE);
                pointIcon.setVisibility(View.VISIBLE);
            }
        }

        // RLU値
        rluText.setText(AppUtils.formatFloat(measurements.get(position).getTester().getRatio()));

        // 日付
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        Date date = measurements.get(position).getTester().getStartedAt();
        // Date and time go on separate lines, joined by the system line separator.
        dateText.setText(dateFormat.format(date) + System.getProperty("line.separator") + timeFormat.format(date));

        return vi;
    }
}
