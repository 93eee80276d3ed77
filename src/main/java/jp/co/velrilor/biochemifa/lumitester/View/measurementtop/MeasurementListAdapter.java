/*
 * A list adapter that turns each Item into one measurement row showing its subtitle, latest result
 * state, date, ratio, circular icon and a small trend chart. Callers fill it with clear and
 * addItem, then getView inflates a new row for each position without reusing convertView. getView
 * stores that row's chart in the shared chart field before calling drawChart, which reads the
 * field, so those two calls must stay in that order. Taps on the row's two buttons go back to the
 * parent ListView as item clicks, with the button's id as the item id.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementtop;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

public class MeasurementListAdapter extends BaseAdapter {

	/**
	 * Built once from the constructor's context and used by getView to inflate every row.
	 */
	private LayoutInflater inflater = null;
	private ArrayList<Item> items;
	/**
	 * Holds the chart of whichever row getView built last; drawChart draws into it and has no
	 * other way to find a chart.
	 */
	private LineChart chart;
	private Context context;

	public MeasurementListAdapter(Context _context) {
		this.inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<Item>();
		this.context = _context;
	}

	/**
	 * Draws a chart with no touch, axes or legend, showing up to five of the item's latest step
	 * ratios plus a solid line at the item's scale and a dashed line at its offset.
	 */
	private void drawChart(Item item) {

		chart.setTouchEnabled(false);
		chart.setDragEnabled(false);
		chart.setScaleEnabled(false);
		chart.setDrawGridBackground(false);
		chart.setPinchZoom(false);

		chart.getDescription().setEnabled(false);
		chart.getLegend().setEnabled(false);

		chart.getXAxis().setEnabled(false);
		chart.getAxisLeft().setEnabled(false);
		chart.getAxisRight().setEnabled(false);
		// The left axis starts at zero, so low ratios and the offset line are drawn against a zero
		// baseline.
		chart.getAxisLeft().setAxisMinimum(0f);

		int count = item.getSteps().size();
		// Only the newest five steps are plotted: with 8 steps, count is 5 and offset becomes 3,
		// so x = 1 to 5 take steps 3 to 7.
		if (count > 5) count = 5;
		// a single point still gets reference lines that span two x positions
		int lineEnd = count;
		if (count == 1) lineEnd = 2;

		int offset = item.getSteps().size() - count;
		ArrayList<Entry> values = new ArrayList<Entry>();
		for (int i = 0; i < count; i++) {
			values.add(new Entry(i + 1, item.getSteps().get(i + offset).getRatio()));
		}

		LineDataSet chartSet;
		chartSet = new LineDataSet(values, null);
		chartSet.setDrawIcons(false);
		chartSet.setDrawValues(false);
		chartSet.setLineWidth(1f);
		chartSet.setCircleRadius(3f);
		chartSet.setCircleHoleRadius(2f);

		ArrayList<Entry> maxValue = new ArrayList<Entry>();
		// Both reference lines run from x = 1 to lineEnd, matching the width of the data points.
		maxValue.add(new Entry(1f, item.getScale()));
		maxValue.add(new Entry(lineEnd, item.getScale()));
		LineDataSet maxSet = new LineDataSet(maxValue, null);
		maxSet.setDrawIcons(false);
		maxSet.setDrawCircles(false);
		maxSet.setColor(context.getResources().getColor(R.color.color162_178_189));
		maxSet.setDrawValues(false);


		ArrayList<Entry> minValue = new ArrayList<Entry>();
		minValue.add(new Entry(1f, item.getOffset()));
		minValue.add(new Entry(lineEnd, item.getOffset()));
		LineDataSet minSet = new LineDataSet(minValue, null);
		minSet.setDrawIcons(false);
		minSet.setDrawCircles(false);
		minSet.setColor(context.getResources().getColor(R.color.color162_178_189));
		minSet.setDrawValues(false);
		minSet.enableDashedLine(10f, 5f, 0f);

		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		dataSets.add(chartSet);
		dataSets.add(maxSet);
		dataSets.add(minSet);
		LineData data = new LineData(dataSets);
		// notifyDataSetChanged and invalidate make the chart recompute its bounds and redraw with
		// the new data.
		chart.setData(data);
		chart.notifyDataSetChanged();
		chart.invalidate();
	}

	public void clear() {
		items.clear();
	}

	public void addItem(Item item) {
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
		// A row's position doubles as its id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final View view = inflater.inflate(R.layout.list_measurement_top, parent, false);

		((TextView) view.findViewById(R.id.textViewItemName)).setText(items.get(position).getSubtitle());
		// This must be set before drawChart runs, because drawChart draws into the field and not
		// into a local.
		this.chart = view.findViewById(R.id.lineChartMesurementData);
		// A latest step with index 0 counts as no result, so the chart, state and number are
		// hidden.
		if(items.get(position).getStep().getIndex() != 0){
			((TextView) view.findViewById(R.id.textViewCheckState)).setText(ResultDisplay.getResultText(items.get(position).getStep().getDescription(), context));
			((TextView) view.findViewById(R.id.textViewCheckState)).setTextColor(ResultDisplay.getResultColor(items.get(position).getStep().getDescription(), context));
			((ImageView) view.findViewById(R.id.imageViewCheckStateIcon)).setImageResource(ResultDisplay.getResultIcon(items.get(position).getStep().getDescription()));
			Result result = items.get(position).getStep();
			String dateString = DateUtils.formatDate(result.getStartedAt());
			// formatDate's output is split at spaces, so it must contain one; the first two pieces
			// go on two lines.
			String[] dateStrings = dateString.split(" ");
			((TextView) view.findViewById(R.id.textViewMeasurementDate)).setText(dateStrings[0] + System.getProperty("line.separator") + dateStrings[1]);
			((TextView) view.findViewById(R.id.textViewMeasurementNumber)).setText(AppUtils.formatFloat(result.getRatio()));
			// With no steps the chart is not drawn and its visibility stays as the layout set it.
			if (items.get(position).getSteps().size() != 0) {
				chart.setVisibility(View.VISIBLE);
				this.drawChart(this.items.get(position));
			}
		}else{
			chart.setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.textViewCheckState)).setVisibility(View.INVISIBLE);
			((ImageView) view.findViewById(R.id.imageViewCheckStateIcon)).setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.textViewMeasurementNumber)).setVisibility(View.INVISIBLE);
		}

		IconResources res = new IconResources(view.getContext());
		PhotoManager pm = new PhotoManager(view.getContext(), null);
		Bitmap bitmap = res.loadBitmap(items.get(position).getIconFile());
		// The icon is loaded from the item's file and cropped to a circle before it is shown.
		bitmap = pm.circularCrop(bitmap);
		((ImageView) view.findViewById(R.id.imageViewItemIcon)).setImageBitmap(bitmap);

		Button returnExecuteButton = (Button) view.findViewById(R.id.buttonAllFrameButton);
		Button nextMeasureButton = (Button) view.findViewById(R.id.buttonGoMeasure);

		// The parent must be a ListView; the button id passed as the item id lets the list's click
		// listener tell the two buttons apart.
		returnExecuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((ListView) parent).performItemClick(view, position, R.id.buttonAllFrameButton);
			}
		});

		nextMeasureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((ListView) parent).performItemClick(view, position, R.id.buttonGoMeasure);
			}
		});

		return view;
	}
}
