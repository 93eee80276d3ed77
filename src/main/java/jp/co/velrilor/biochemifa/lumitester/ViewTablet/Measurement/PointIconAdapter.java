/*
 * Supplies the cells of the point icon grid. Each cell shows an icon, its label, and a check mark
 * when its position equals selectedIndex. Icons come from drawable ids, except the slots at size-3
 * and size-1. Those slots show a circular-cropped custom bitmap once setSpecialIcon or setLastIcon
 * has loaded one. A tap on a cell's icon button is forwarded to the GridView's item click listener
 * with the button id; the owner then calls setSelectedIndex and notifyDataSetChanged to move the
 * check mark.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.measurement;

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

/**
 * 測定点アイコンアダプター.
 */
public class PointIconAdapter extends BaseAdapter {
    private Context context;
    private Activity activity;
    private int layoutResourceId;
    private Bitmap customBitmapSpecial = null;
    private Bitmap customBitmapLast = null;

    /**
     * Drawable ids and label string ids are read at the same position, so the label list must hold
     * at least as many entries as the icon list.
     */
    private ArrayList<Integer> iconIds;
    private ArrayList<Integer> labelIds;

    private LayoutInflater inflater;
    private int selectedIndex;

    private IconViewHolder holder;
    private Bitmap selectedBitmap = null;

    PointIconAdapter(Context context, Activity act, int layoutResourceId, ArrayList<Integer> icons, ArrayList<Integer> labels) {

        iconIds = new ArrayList<Integer>();
        this.context = context;
        this.activity = act;

        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResourceId = layoutResourceId;
        // Keeps the caller's list in place of the empty one created above.
        iconIds = icons;
        labelIds = labels;

        //圏外を選択しているようなものなので次のキャストですべてfalseとなる
        selectedIndex = -1;
    }

    /**
     * 選択インデックスをセットします.
     * @param position 選択位置
     */
    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    /**
     * 特注アイコンをイメージ上に設定します.
     * @param fileName アイコンファイル名
     */
    public void setSpecialIcon(String fileName) {
        IconResources iconResources = new IconResources(context);
        PhotoManager photoManager = new PhotoManager(context, activity);
        // Loads and circle-crops the image once here, so getView can reuse the bitmap for the
        // first custom slot on every redraw.
        customBitmapSpecial = photoManager.circularCrop(iconResources.loadBitmap(fileName));
    }

    /**
     * 特注アイコンをイメージ上に設定します.
     * @param fileName アイコンファイル名
     */
    public void setLastIcon(String fileName) {
        IconResources iconResources = new IconResources(context);
        PhotoManager photoManager = new PhotoManager(context,activity);
        customBitmapLast = photoManager.circularCrop(iconResources.loadBitmap(fileName));
    }

    @Override
    public int getCount() {
        return this.iconIds.size();
    }

    @Override
    public Object getItem(int position) {
        // Cells are not exposed as items; callers identify them by position only.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;

        // Holder pattern: a new row stores its widgets in its tag, and a recycled row reads them
        // back.
        if(row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new IconViewHolder();
            holder.iconButton = row.findViewById(R.id.imageButtonPointIcon);
            holder.nameText = (TextView) row.findViewById(R.id.textViewIconName);
            holder.selectImage = row.findViewById(R.id.imageViewIconSelect);

            row.setTag(holder);
        }
        else {
            holder = (IconViewHolder)convertView.getTag();
        }

        // The custom slots are fixed relative to the end of the list. Example: with 8 icons,
        // positions 5 and 7 show the custom bitmaps when set, otherwise their drawable ids.
        if (position == iconIds.size()-3) {    //第一特注アイコン
            if (customBitmapSpecial == null) {
                holder.iconButton.setImageResource(iconIds.get(position));
            } else {
                holder.iconButton.setImageBitmap(customBitmapSpecial);
            }

        } else if (position == iconIds.size() - 1) { //第二特注アイコン
            if (customBitmapLast == null) {
                holder.iconButton.setImageResource(iconIds.get(position));
            } else {
                holder.iconButton.setImageBitmap(customBitmapLast);
            }
        } else {
            holder.iconButton.setImageResource(iconIds.get(position));
        }

        holder.nameText.setText(context.getResources().getString(labelIds.get(position)));
        holder.selectImage.setImageResource(R.drawable.ic_done); //選択マークイメージ

        // Only the matching position shows the check mark; the initial -1 matches no cell.
        if (position == selectedIndex){
            row.findViewById(R.id.imageViewIconSelect).setVisibility(View.VISIBLE);

            // Remembers the bitmap shown by the selected cell. The cast requires the button's
            // drawable to be a BitmapDrawable.
            this.selectedBitmap = ((BitmapDrawable) holder.iconButton.getDrawable()).getBitmap();
        }else{
            row.findViewById(R.id.imageViewIconSelect).setVisibility(View.INVISIBLE);
        }

        //アイコンボタンのクリック
        holder.iconButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                ((GridView) parent).performItemClick(
                        v,
                        position,
                        R.id.imageButtonPointIcon
                );
            }
        });

        // The click listener is set again on every bind, so a recycled row reports its current
        // position.
        return row;
    }

    class IconViewHolder {
        ImageButton iconButton;
        TextView nameText;
        ImageView selectImage;
    }
}
