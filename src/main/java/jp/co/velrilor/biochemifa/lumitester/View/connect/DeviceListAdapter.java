/*
 * Backs the device list with IconEntry rows, each holding a label, two optional drawables and a
 * type that doubles as the item id. A separate set of highlighted names, replaced by
 * setConnectedDevices, decides both the text colour of device rows and whether a row is enabled
 * for clicks. Row buttons report taps through OnTrashClickListener with the row position. Callers
 * change rows through clearItems, removeItem and addItem and must call notifyDataSetChanged
 * themselves.
 */
package jp.co.velrilor.biochemifa.lumitester.View.connect;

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
import jp.co.velrilor.biochemifa.lumitester.View.measurer.IconEntry;

public class DeviceListAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    /**
     * Rows in display order; positions passed to removeItem and to the trash listener index this
     * list.
     */
    private ArrayList<IconEntry> items;
    /**
     * Names that render highlighted and are enabled; null until the first setConnectedDevices
     * call, and every row is disabled while it is null.
     */
    private ArrayList<String> connectedDevices;
    private OnTrashClickListener trashListener;
    private Context context;

    /**
     * Initialize the adapter
     *
     * @param context Activity context of the fragment
     */
    public DeviceListAdapter(Context context) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        items = new ArrayList<>();
    }

    /**
     * Function to clear items from the list view
     */
    public void clearItems() {
        items.clear();
    }

    /**
     *
     * @param position device index
     */
    public void removeItem(int position){
        // Later rows shift up by one.
        items.remove(position);
    }

    /**
     *
     * @param label device label
     * @param icon check mark icon, shown when not null
     * @param selected_icon image of the action button, shown when not null
     * @param type device object type whether trash or refresh or label
     */
    public void addItem(String label, Drawable icon, Drawable selected_icon, int type) {
        IconEntry item = new IconEntry(label, icon, selected_icon, type);
        items.add(item);
    }

    /**
     *
     * @param devices device name for connected bluetooth
     */
    public void setConnectedDevices(ArrayList<String> devices){
        // A copy, so the caller can keep changing its own list, as refreshDevices does when it
        // removes saved names right after this call.
        this.connectedDevices = (ArrayList<String>)devices.clone();
    }

    public void setOnTrashClickListener(OnTrashClickListener trashListener){
        this.trashListener = trashListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The row type is returned as the id, so click handlers can tell header, reload and device
        // rows apart by id.
        return items.get(index).getType();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        try {
            // A new row is inflated on every call; convertView is not reused.
            view = this.inflater.inflate(R.layout.list_connect_device, parent, false);

            TextView textView = (TextView) view.findViewById(R.id.textViewConnectDeviceLabel);
            textView.setText(items.get(position).getName());
            // Header and reload rows are recognised by comparing their label with the same strings
            // used to create them.
            if(items.get(position).getName().equals(context.getResources().getString(R.string.WD_r7_02)) ||
                    items.get(position).getName().equals(context.getResources().getString(R.string.WD_r7_03))) {
                view.setBackgroundColor(Color.WHITE);
                textView.setTextColor(context.getResources().getColor(R.color.colorSlateGrey));
            }else{
                view.setBackgroundColor(context.getResources().getColor(R.color.color249_249_249));
                textView.setTextColor(context.getResources().getColor(R.color.colorCloudyBlue));
                // Device rows turn slate grey when their name is in the highlight set and stay
                // cloudy blue otherwise.
                if(connectedDevices != null) {
                    for (int i = 0; i < connectedDevices.size(); i++) {
                        if (items.get(position).getName().equals(connectedDevices.get(i))) {
                            textView.setTextColor(context.getResources().getColor(R.color.colorSlateGrey));
                            break;
                        }
                    }
                }
            }

            ImageButton trashBtn = (ImageButton) view.findViewById(R.id.imageButtonConnectDeviceTrash);
            if(items.get(position).getSelectedIcon() != null) {
                trashBtn.setImageDrawable(items.get(position).getSelectedIcon());
                // The click listener captures this position, so after removeItem the list must be
                // redrawn before the next tap reports the right row.
                trashBtn.setTag(position);
                trashBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if(trashListener != null) {
                            trashListener.onTrashClick(position);
                        }
                    }
                });
                trashBtn.setVisibility(ImageView.VISIBLE);
            }else {
                trashBtn.setVisibility(ImageView.INVISIBLE);
            }

            ImageView viewImage = (ImageView) view.findViewById(R.id.imageViewConnectDeviceCheck);
            if(items.get(position).getIcon() != null) {
                viewImage.setVisibility(ImageView.VISIBLE);
            }else {
                viewImage.setVisibility(ImageView.INVISIBLE);
            }
        } catch (Exception e) {
            // Any failure while filling the row is printed, and the row is returned as far as it
            // was set up.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position){
        // Only names in the highlight set are enabled, and the list sends no item clicks for other
        // rows. A row's trash button keeps its own click listener either way.
        if(connectedDevices != null) {
            for (int i = 0; i < connectedDevices.size(); i++) {
                if (items.get(position).getName().equals(connectedDevices.get(i))) {
                    return true;
                }
            }
        }
     return false;
    }

    public interface OnTrashClickListener {
        void onTrashClick(int position);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
