/*
 * Supplies rows for a device list, each with a label, an optional check mark, an optional trash
 * button and an id. Callers fill it through addItem, removeItem and clear, and pass connected
 * device names with setConnectedNames. Those names decide both the text color and which rows are
 * enabled. A trash click only reports the row position to the DeleteListener, which is left to
 * change the data and refresh the list.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.connect.device;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;

public class ConnectDeviceAdapter extends BaseAdapter {

    private ArrayList<ConnectDeviceItem> items;
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Copy of the names given to setConnectedNames; while it is null, no row is enabled.
     */
    private ArrayList<String> connectedNames;
    private DeleteListener deleteListener;

    /**
     * Receives the position of the row whose trash button was clicked.
     */
    public interface DeleteListener {
        public void onItemDelete(int position);
    }

    public ConnectDeviceAdapter(Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void clear() {
        items.clear();
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void addItem(String label, Drawable dCheck, Drawable dTrash, int id) {
        items.add(new ConnectDeviceItem(label, dCheck, dTrash, id));
    }

    public void setConnectedNames(ArrayList<String> connectedNames) {
        // ArrayList.clone makes a shallow copy, so later additions or removals in the caller's
        // list do not change what this adapter sees.
        this.connectedNames = (ArrayList<String>) connectedNames.clone();
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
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
        // Returns the id given to addItem, not the position.
        return items.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        try {
            // A new row is inflated on every call, and convertView is only returned if inflation
            // throws.
            v = inflater.inflate(R.layout.list_connect_device, parent, false);
        } catch (Exception e) {
            e.printStackTrace();
            return v;
        }

        try {
            //デバイス名をセット
            final TextView label = (TextView)v.findViewById(R.id.textViewConnectDeviceLabel);
            label.setText(items.get(position).getLabel());

            // Rows labeled with either of two fixed strings get a white background and slate grey
            // text whatever their connection state. Other rows are pale grey with cloudy blue
            // text, which switches to slate grey when the label matches a connected name.
            if(items.get(position).getLabel().equals(context.getResources().getString(R.string.WD_r7_02)) ||
               items.get(position).getLabel().equals(context.getResources().getString(R.string.WD_r7_03))) {
                v.setBackgroundColor(Color.WHITE);
                label.setTextColor(context.getResources().getColor(R.color.colorSlateGrey));
            } else {
                v.setBackgroundColor(context.getResources().getColor(R.color.color249_249_249));
                label.setTextColor(context.getResources().getColor(R.color.colorCloudyBlue));
                //接続リストにあるデバイスは文字色を変える
                if(connectedNames != null) {
                    for(int i=0; i < connectedNames.size(); i++) {
                        if(items.get(position).getLabel().equals(connectedNames.get(i))) {
                            label.setTextColor(context.getResources().getColor(R.color.colorSlateGrey));
                            break;
                        }
                    }
                }
            }

            //ゴミ箱アイコンがnullの場合は非表示
            final ImageButton trashButton = (ImageButton)v.findViewById((R.id.imageButtonConnectDeviceTrash));
            if(items.get(position).getTrashDrawable() != null) {
                //ゴミ箱ボタン
                trashButton.setImageDrawable(items.get(position).getTrashDrawable());
                trashButton.setTag(Integer.valueOf(position));

                trashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(deleteListener != null) {
                            // Reports the position captured when this row was bound.
                            deleteListener.onItemDelete(position);
                        }
                    }
                });

                trashButton.setVisibility(View.VISIBLE);
            } else trashButton.setVisibility(View.INVISIBLE);

            // Only the presence of a check drawable matters here: it toggles visibility, and the
            // drawable itself is not applied.
            if(items.get(position).getCheckDrawable() != null) {
                //checkImage
                ImageView checkImage = (ImageView)v.findViewById(R.id.imageViewConnectDeviceCheck);
                checkImage.setVisibility(View.VISIBLE);
            } else {
                ImageView checkImage = (ImageView)v.findViewById(R.id.imageViewConnectDeviceCheck);
                checkImage.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is enabled only when its label exactly equals one of the connected names.
        if(connectedNames != null) {
            //接続リストと同じ名前の項目のみ選択可能にする
            for(int i=0; i < connectedNames.size(); i++) {
                if(items.get(position).getLabel().equals(connectedNames.get(i))) return true;
            }
        }

        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
