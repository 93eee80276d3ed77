/*
 * Feeds a list of measurement items, building for each Item a row with its subtitle and circular
 * icon. When the item's latest step has a nonzero index, the row also shows a pass, NG or caution
 * icon, the start date and the ratio. Items are gathered through clear and addItem, neither of
 * which notifies the list, so the caller must call notifyDataSetChanged. Rows come from getView,
 * which inflates a new row each time. The row's detail button reports back through the ListView's
 * performItemClick, using the button's resource id as the click id.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurementtop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

public class MeasurementListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private ArrayList<Item> items;

    public MeasurementListAdapter(Context context) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<>();
    }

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
     * Builds one row from the item at position. parent must be a ListView, because the detail
     * button's handler casts it.
     */
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView;
        rowView = inflater.inflate(R.layout.list_measurement_top, parent, false);

        TextView textViewItemName = (TextView) rowView.findViewById(R.id.textViewItemName);
        textViewItemName.setText(items.get(position).getSubtitle());

        // データの有無で状態を分岐
        if (items.get(position).getStep().getIndex() != 0) {
            String ret = items.get(position).getStep().getDescription();
            // The step description picks the icon: "0" pass, "1" NG, "2" caution; any other value
            // leaves the layout's own icon. The description must be non-null, because switching on
            // a String dereferences it.
            switch (ret) {
                case "0":
                    ((ImageView) rowView.findViewById(R.id.imageViewCheckStateIcon)).setImageResource(R.drawable.ic_pass);
                    break;
                case "1":
                    ((ImageView) rowView.findViewById(R.id.imageViewCheckStateIcon)).setImageResource(R.drawable.ic_ng);
                    break;
                case "2":
                    ((ImageView) rowView.findViewById(R.id.imageViewCheckStateIcon)).setImageResource(R.drawable.ic_caution);
                    break;
            }

            Result result = items.get(position).getStep();
            Date date = result.getStartedAt();
            String strDate = DateUtils.formatDate(date);
            // Shows the first two space-separated parts of the formatted date on two lines. The
            // formatted string must contain a space, or splitDate[1] is out of range.
            String[] splitDate = strDate.split(" ");
            TextView textViewMeasurementDate  = (TextView) rowView.findViewById(R.id.textViewMeasurementDate);
            textViewMeasurementDate.setText(splitDate[0]+System.getProperty("line.separator")+splitDate[1]);

            TextView textViewMeasurementNumber  = (TextView) rowView.findViewById(R.id.textViewMeasurementNumber);
            textViewMeasurementNumber.setText(AppUtils.formatFloat(result.getRatio()));

        } else { // データ無しの状態
            // Only the state icon and the number are hidden; INVISIBLE keeps their space, so the
            // row layout does not shift.
            ImageView imageViewCheckStateIcon = rowView.findViewById(R.id.imageViewCheckStateIcon);
            imageViewCheckStateIcon.setVisibility(View.INVISIBLE);

            TextView textViewMeasurementNumber  = (TextView) rowView.findViewById(R.id.textViewMeasurementNumber);
            textViewMeasurementNumber.setVisibility(View.INVISIBLE);
        }

        // 項目アイコンも切り出し処理
        IconResources iconResources = new IconResources(rowView.getContext());
        PhotoManager photoManager = new PhotoManager(rowView.getContext(), null);

        ImageView imageViewItemIcon = (ImageView) rowView.findViewById(R.id.imageViewItemIcon);
        imageViewItemIcon.setImageBitmap(photoManager.circularCrop(iconResources.loadBitmap(items.get(position).getIconFile())));

        // 詳細ボタン
        Button buttonAllFrameButton = (Button) rowView.findViewById(R.id.buttonAllFrameButton);

        // The resource id passed as the click id lets the list's OnItemClickListener recognise a
        // press on the detail button at this position.
        buttonAllFrameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ListView) parent).performItemClick(v, position, R.id.buttonAllFrameButton);
            }
        });

        return rowView;
    }
}
