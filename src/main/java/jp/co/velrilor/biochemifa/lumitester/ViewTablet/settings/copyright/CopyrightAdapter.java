/*
 * Shows an array of strings as a list with one TextView per row, and highlights at most one row,
 * chosen through setSelectedPosition. Rows reuse views through a ViewHolder stored in the view's
 * tag, so getView must reset every visual property it changes.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.copyright;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.co.velrilor.biochemifa.lumitester.R;

/**
 * Copyright一覧リスト用Adapter
 */
public class CopyrightAdapter extends ArrayAdapter<String> {
    private int layoutResource;
    private String[] items;

    private LayoutInflater inflater;
    /**
     * -1 matches no row, so nothing is highlighted until a selection is set.
     */
    private int selectedPosition;

    /**
     * Adapterのコンストラクタ
     *
     * @param context        呼び出し元のContext
     * @param layoutResource 表示するレイアウトid
     * @param items          表示するデータ
     */
    public CopyrightAdapter(Context context, int layoutResource, String[] items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
        this.items = items;
        this.selectedPosition = -1;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public int getCount() {
        // Counts the array held here, which is the same array handed to the superclass.
        return items.length;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // 受け取ったLayoutIDからViewを生成
            convertView = inflater.inflate(layoutResource, null);

            // The holder caches the TextView lookup, so recycled rows skip findViewById.
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textViewOneCopyright);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(items[position]);
        // The background is set on every call, including back to white, because a recycled view
        // may still carry the highlight from the row it showed before; with selection 2, a view
        // moved from row 2 to row 5 turns white again.
        int backgroundColor = R.color.colorWhite;
        if (position == selectedPosition) {
            backgroundColor = R.color.color242_244_246;
        }
        convertView.setBackgroundResource(backgroundColor);
        return convertView;
    }

    private class ViewHolder {
        protected TextView textView;
    }
}
