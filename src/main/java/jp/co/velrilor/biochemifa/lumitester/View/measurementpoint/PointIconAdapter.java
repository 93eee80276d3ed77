/*
 * Supplies the cells of the icon grid: each cell shows an icon, a name taken from a string
 * resource, and a check mark that is visible only on the selected position. The third-from-last
 * and last positions can show a circular-cropped bitmap loaded from a file instead of their
 * drawable. A tap on a cell's button is forwarded to the GridView as an item click that carries
 * the button's view id, and the grid's item listener then handles the selection.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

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
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

// GridViewの各アイコン要素に対してレイアウトやデータのセットを行う
public class PointIconAdapter extends BaseAdapter {

    /**
     * Drawable resource ids, one per cell. Its size is the cell count, and nameIds is read at the
     * same positions, so it must be at least as long.
     */
    private ArrayList<Integer> iconIds;
    private LayoutInflater inflater;
    private int layoutId;
    private int selectedPosition;
    /**
     * Holds the holder of the cell bound most recently; getView reassigns it on every call, so it
     * keeps no state between calls.
     */
    private ViewHolder holder;
    private Context context;
    /**
     * Bitmaps shown in place of the drawables at positions size-3 and size-1 once they are loaded;
     * while a bitmap is null, that cell shows its drawable.
     */
    private Bitmap firstIconBitmap = null;
    private Bitmap lastIconBitmap = null;
    private Activity activity;
    private ArrayList<Integer> nameIds;
    private Bitmap selectedBitmap = null;

    PointIconAdapter(Context context, Activity activity, int layoutId, ArrayList<Integer> iconIds, ArrayList<Integer> nameIds){
        this.context = context;
        this.activity = activity;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutId = layoutId;
        this.iconIds = iconIds;
        this.nameIds = nameIds;
        // -1 matches no position, so no check mark shows until setSelectedPosition is called.
        selectedPosition = -1;
    }

    public void setSelectedPosition(int position){
        selectedPosition = position;
    }

    /**
     * Loads the named file, crops it to a circle and keeps it for the third-from-last cell; the
     * grid redraws only after the caller calls notifyDataSetChanged.
     */
    public void loadFirstIcon(String fileName){
        IconResources iconLoader = new IconResources(context);
        PhotoManager photoManager = new PhotoManager(context, activity);
        firstIconBitmap = photoManager.circularCrop(iconLoader.loadBitmap(fileName));
    }

    public void loadLastIcon(String fileName){
        IconResources iconLoader = new IconResources(context);
        PhotoManager photoManager = new PhotoManager(context, activity);
        lastIconBitmap = photoManager.circularCrop(iconLoader.loadBitmap(fileName));
    }

    @Override
    public int getCount() {
        return iconIds.size();
    }

    /**
     * getItem and getItemId give no per-item data; a click gets its id from the performItemClick
     * call in getView instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 再利用可能なViewがなければ、xmlに定義したViewを利用する
        if(convertView == null){
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder();
            holder.button = (ImageButton)convertView.findViewById(R.id.imageButtonPointIcon);
            holder.nameView = (TextView)convertView.findViewById(R.id.textViewIconName);
            holder.checkView = (ImageView)convertView.findViewById(R.id.imageViewIconSelect);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }

        // 末尾から3番目と最後のアイコンは、読み込み済みの画像があればそれを表示する
        if (position == iconIds.size() - 3) {
            if (firstIconBitmap == null) {
                holder.button.setImageResource(iconIds.get(position));
            } else {
                holder.button.setImageBitmap(firstIconBitmap);
            }
        } else if (position == iconIds.size() - 1) {
            if(lastIconBitmap == null){
                holder.button.setImageResource(iconIds.get(position));
            }
            else{
                holder.button.setImageBitmap(lastIconBitmap);
            }
        } else {
            holder.button.setImageResource(iconIds.get(position));
        }
        holder.nameView.setText(context.getResources().getString(nameIds.get(position)));
        holder.checkView.setImageResource(R.drawable.ic_done);

        // Visibility is set in both branches because a recycled view keeps whatever state it had
        // for the cell it showed last.
        if(position == selectedPosition){
            convertView.findViewById(R.id.imageViewIconSelect).setVisibility(View.VISIBLE);
            selectedBitmap = ((BitmapDrawable) holder.button.getDrawable()).getBitmap();
        }
        else{
            convertView.findViewById(R.id.imageViewIconSelect).setVisibility(View.INVISIBLE);
        }

        final ViewGroup parentFinal = parent;
        final int positionFinal = position;
        // The listener is replaced on every bind so that a recycled button reports its current
        // position. performItemClick passes R.id.imageButtonPointIcon as the id, and the grid's
        // item listener checks that id before treating the click as a selection. The cast assumes
        // the parent is a GridView.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridView gridView = (GridView) parentFinal;
                gridView.performItemClick(v, positionFinal, R.id.imageButtonPointIcon);
            }
        });

        return convertView;
    }

    // ViewのフィールドとなるイメージやテキストをViewHolderにセットする
    class ViewHolder{
        ImageButton button;
        TextView nameView;
        ImageView checkView;
    }
}
