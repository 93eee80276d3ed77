/*
 * Feeds a grid of measurement items, turning each Item into a row with its subtitle and circular
 * icon. When the item's latest step has a nonzero index, the row also shows the result text,
 * colour and icon, the start date, the ratio and a small line chart. Items are gathered through
 * clear and addItem, and the grid asks for rows through getView. getView stores the row's
 * LineChart in the shared chart field before calling setupChart, which draws from that field, so
 * the two must run in that order within one call.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

public class ChartGridAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * Holds the chart of the row most recently built by getView. It is overwritten on each getView
     * call and only read by setupChart during that same call.
     */
    private LineChart chart;
    private ArrayList<Item> items;
    private Context context;

    public ChartGridAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
        this.context = context;
    }

    /**
     * Draws up to the last five step ratios as a line with point markers, plus two flat two-point
     * lines at the item's scale (solid) and offset (dashed) values. All axes, the legend, the
     * description and interaction are turned off. It expects at least one step, and getView only
     * calls it when getSteps is nonempty.
     */
    private void setupChart(Item item) {

        chart.setTouchEnabled(false);

        // ドラッグ無効
        chart.setDragEnabled(false);
        // ズーム無効
        chart.setScaleEnabled(false);
        // グリッドの背景描画無効
        chart.setDrawGridBackground(false);
        // ピンチズーム無効
        chart.setPinchZoom(false);
        // グラフの説明無効(右下に出る)
        chart.getDescription().setEnabled(false);
        // 凡例
        chart.getLegend().setEnabled(false);

        // X軸
        chart.getXAxis().setEnabled(false);

        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);

        // y軸の最小値
        chart.getAxisLeft().setAxisMinimum(0f);
        // Plots at most five points: with 8 steps rangeMax becomes 5, and with 3 steps it stays 3.
        int rangeMax = item.getSteps().size();
        if (rangeMax > 5) {
            rangeMax = 5;
        }
        // データが1件のときも基準線に幅を持たせる
        int lineEnd = rangeMax;
        // With a single step, lineEnd becomes 2, so the scale and offset lines run from x=1 to x=2
        // instead of collapsing onto one point at x=1.
        if (rangeMax == 1) {
            lineEnd += 1;
        }

        int datasize = item.getSteps().size();
        ArrayList<Entry> values = new ArrayList<>();
        for (int i = 0; i < rangeMax; i++) {
            // Takes the newest rangeMax steps in order: with 8 steps and rangeMax 5, list indexes
            // 3 to 7 land at x=1 to x=5.
            values.add(new Entry(i + 1, item.getSteps().get(datasize - rangeMax + i).getRatio()));
        }

        ArrayList<Entry> values1 = new ArrayList<>();
        values1.add(new Entry(1, item.getScale()));
        values1.add(new Entry(lineEnd, item.getScale()));

        ArrayList<Entry> values2 = new ArrayList<>();
        values2.add(new Entry(1, item.getOffset()));
        values2.add(new Entry(lineEnd, item.getOffset()));

        LineDataSet set1;
        set1 = new LineDataSet(values, null);
        set1.setDrawIcons(false);
        set1.setDrawValues(false);
        set1.setLineWidth(1f);
        set1.setCircleRadius(3f);
        set1.setCircleHoleRadius(2f);

        LineDataSet set2;
        set2 = new LineDataSet(values1, null);
        set2.setDrawIcons(false);
        set2.setDrawCircles(false);
        set2.setColor(R.color.color162_178_189);
        set2.setDrawValues(false);

        LineDataSet set3;
        set3 = new LineDataSet(values2, null);
        set3.setDrawIcons(false);
        set3.setDrawCircles(false);
        set3.setColor(R.color.color162_178_189);
        set3.setDrawValues(false);
        set3.enableDashedLine(10f, 5f, 0f);

        // The ratio line is added first, then the solid scale line, then the dashed offset line.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);
        dataSets.add(set3);

        LineData data = new LineData(dataSets);
        chart.setData(data);

        // 更新通知
        //チャートの再計算をし、描画して処理を完了する。
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Neither clear nor addItem notifies the grid, so the caller must call notifyDataSetChanged
     * after changing the list.
     */
    public void clear () {
        items.clear();
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public int getCount() {
        return items.size();
    }
    public Object getItem(int id) {
        return items.get(id);
    }
    /**
     * The position itself serves as the row id.
     */
    public long getItemId(int id) {
        return (long) id;
    }

    /**
     * Inflates a new row on each call, fills it from the item at position and wires its two
     * buttons. parent must be a GridView, because the click handlers cast it.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView;
        rowView = inflater.inflate(R.layout.list_measurement_top_gridview, parent, false);

        TextView textViewItemName = (TextView) rowView.findViewById(R.id.textViewItemName);
        textViewItemName.setText(items.get(position).getSubtitle());

        // Must be assigned before setupChart runs, since setupChart draws into this field.
        chart = rowView.findViewById(R.id.lineChartMesurementData);

        // データの有無で状態を分岐
        if (items.get(position).getStep().getIndex() != 0) {
            TextView textViewCheckState  = (TextView) rowView.findViewById(R.id.textViewCheckState);
            textViewCheckState.setText(ResultDisplay.getResultText(items.get(position).getStep().getDescription(), context));
            textViewCheckState.setTextColor(ResultDisplay.getResultColor(items.get(position).getStep().getDescription(), context));

            ImageView imageViewCheckStateIcon = rowView.findViewById(R.id.imageViewCheckStateIcon);
            imageViewCheckStateIcon.setImageResource(ResultDisplay.getResultIcon(items.get(position).getStep().getDescription()));

            Result result = items.get(position).getStep();
            Date date = result.getStartedAt();
            String strDate = DateUtils.formatDate(date);
            // Puts the first two space-separated parts of the formatted date on separate lines.
            // The formatted string needs at least one space, or splitDate[1] is out of range.
            String[] splitDate = strDate.split(" ");
            TextView textViewMeasurementDate  = (TextView) rowView.findViewById(R.id.textViewMeasurementDate);
            textViewMeasurementDate.setText(splitDate[0]+System.getProperty("line.separator")+splitDate[1]);

            TextView textViewMeasurementNumber  = (TextView) rowView.findViewById(R.id.textViewMeasurementNumber);
            textViewMeasurementNumber.setText(AppUtils.formatFloat(result.getRatio()));


            // データ数に応じてチャート周りの表示、非表示を切り替える
            if (items.get(position).getSteps().size() != 0) {
                chart.setVisibility(View.VISIBLE);
                setupChart(items.get(position));
            }

        } else { // データ無しの状態
            // INVISIBLE rather than GONE keeps the hidden views' space, so a row without data
            // keeps the same layout as a filled one.
            chart.setVisibility(View.INVISIBLE);

            TextView textViewCheckState  = (TextView) rowView.findViewById(R.id.textViewCheckState);
            textViewCheckState.setVisibility(View.INVISIBLE);

            ImageView imageViewCheckStateIcon = rowView.findViewById(R.id.imageViewCheckStateIcon);
            imageViewCheckStateIcon.setVisibility(View.INVISIBLE);

            TextView textViewMeasurementNumber  = (TextView) rowView.findViewById(R.id.textViewMeasurementNumber);
            textViewMeasurementNumber.setVisibility(View.INVISIBLE);
        }

        // 項目アイコンも切り出し処理
        IconResources iconResources = new IconResources(rowView.getContext());
        PhotoManager photoManager = new PhotoManager(rowView.getContext(), null);

        ImageView imageViewItemIcon = (ImageView) rowView.findViewById(R.id.imageViewItemIcon);
        // The bitmap is loaded by the item's icon file name and cropped to a circle before
        // display.
        imageViewItemIcon.setImageBitmap(photoManager.circularCrop(iconResources.loadBitmap(items.get(position).getIconFile())));

        // 詳細ボタン
        Button buttonAllFrameButton = (Button) rowView.findViewById(R.id.buttonAllFrameButton);

        // その項目の測定ボタン
        Button buttonGoMeasure = (Button) rowView.findViewById(R.id.buttonGoMeasure);

        // Both buttons forward to performItemClick with their own resource id as the id argument.
        // This lets one OnItemClickListener on the grid tell the detail button from the measure
        // button at the same position.
        buttonAllFrameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((GridView) parent).performItemClick(v, position, R.id.buttonAllFrameButton);
            }});

        // 新規計測ボタン
        buttonGoMeasure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((GridView) parent).performItemClick(v, position, R.id.buttonGoMeasure);
            }});

        return rowView;
    }
}
