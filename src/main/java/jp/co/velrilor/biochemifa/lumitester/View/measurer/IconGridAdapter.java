/*
 * Feeds a GridView with icons whose names come from IconResources.getPersonIcons(), and the
 * position in that array serves as the item index. Each cell's image is looked up as a drawable
 * resource by that name. A check mark is shown only on the cell that matches selectedPosition,
 * which the owner sets before asking the grid to redraw. A tap on a cell's button is forwarded to
 * the grid as an item click, so the grid's own OnItemClickListener handles the selection.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;

public class IconGridAdapter extends BaseAdapter {
    private Context context;
    private Activity activity;
    private IconResources iconStore;

    class ViewHolder {
        ImageButton iconButton;
        ImageView selectIcon;
    }

    /**
     * Holds the most recently bound cell. It is reassigned on every getView call, so it only means
     * something inside that call.
     */
    private ViewHolder holder;
    private LayoutInflater inflater;
    private int layoutRes;
    /**
     * -1 means nothing is chosen yet, and getSelectedName then returns an empty string.
     */
    private int selectedPosition;
    /**
     * Assigned only as a side effect of binding the selected cell, so it stays null until that
     * cell has been drawn at least once.
     */
    public Bitmap selectedBitmap; //選択されたアイコンを格納

    /**
     * グリッドアダプターのコンストラクタ
     *
     * @param context    コンテキスト
     * @param id         グリッドレイアウト
     */
    public IconGridAdapter(Context context, Activity activity, int id) {
        this.context = context;
        this.activity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutRes = id;
        iconStore = new IconResources(this.context);
        selectedPosition = -1;
    }

    /**
     * 選択されたアイコンの名前を返します
     *
     * @return アイコンの名前
     */
    public String getSelectedName() {
        if (selectedPosition != -1) {
            // The index is not range-checked. It must be a valid position in the same icon-name
            // array that the grid shows.
            return iconStore.getPersonIcons()[selectedPosition];
        } else {
            return "";
        }
    }

    /**
     * 選択された位置を入れます
     *
     * @param position 選択位置
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }


    @Override
    public int getCount() {
        return iconStore.getPersonIcons().length;
    }

    @Override
    public Object getItem(int position) {
        return iconStore.getPersonIcons()[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so callers must identify items by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(layoutRes, parent, false);
            holder = new ViewHolder();
            holder.iconButton = (ImageButton) view.findViewById(R.id.imageButtonMeasurerIcon);
            holder.selectIcon = (ImageView) view.findViewById(R.id.imageViewIconSelect);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // getIdentifier maps the stored name to the drawable resource of the same name in this
        // package. It returns 0 when no such drawable exists.
        int iconId = context.getResources().getIdentifier(iconStore.getPersonIcons()[position], "drawable", context.getPackageName());
        holder.iconButton.setImageResource(iconId);
        holder.selectIcon.setImageResource(R.drawable.ic_done);

        // 選択されているアイコンかどうかのステータスを更新する
        if (position == selectedPosition) {
            view.findViewById(R.id.imageViewIconSelect).setVisibility(View.VISIBLE);
            // The cast assumes the resource decoded to a BitmapDrawable. Any other drawable type
            // would throw ClassCastException here.
            selectedBitmap = ((BitmapDrawable) holder.iconButton.getDrawable()).getBitmap();
        } else {
            view.findViewById(R.id.imageViewIconSelect).setVisibility(View.INVISIBLE);
        }

        // A new listener is attached on each bind because a recycled view may now show a different
        // position. The clickable button takes the touch itself, so the click is passed on to the
        // grid to reach its item-click handler.
        holder.iconButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        /**
                         * グリッドアイテムをタップしたかのように振る舞う
                         */
                        ((GridView)parent).performItemClick(v, position, R.id.imageButtonMeasurerIcon);
                    }
                }
        );
        return view;
    }
}
