/*
 * Adapter for the measurement-point list. It shows only items of kind 0 but keeps all items in one
 * backing list, and indexOfVisibleItem maps a list position to its index in that list for
 * getCount, getItem and getView. Each row shows an item's name, scale and offset. Tapping one of
 * these opens showInputDialog, whose callback writes the new value into the Item and calls
 * notifyDataSetChanged. Trash taps are forwarded to the ListView as item clicks and icon taps to
 * the OnPointIconClickListener, leaving deletion and icon choice to the owner.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

public class MeasurementPointAdapter extends BaseAdapter {

    /**
     * Holds every item, visible or not, while the positions the ListView passes in count only the
     * kind 0 subset.
     */
    private ArrayList<Item> items;
    private Context context;
    private Activity activity;
    private OnPointIconClickListener pointIconListener;
    /**
     * Used here only to crop each row's icon.
     */
    private PhotoManager bitmapHelper;

    private LayoutInflater inflater = null;

    private final int noSelection = -1;

    /**
     * テキスト入力ダイアログのコールバック
     */
    private interface TextInputCallback
    {
        void onTextEntered(String text);
        void onCancelled();
    }

    /**
     * アイコンタップのコールバック
     */
    public interface OnPointIconClickListener
    {
        /**
         * position is the visible list position, not the index in items.
         */
        void onIconClicked(int position, View view);
    }



    /**
     * テキスト入力ダイアログ表示
     */
    private void showInputDialog(String title, final boolean isNumeric, final TextInputCallback callback)
    {
        // カスタムViewを生成
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_text_input_dialog, null);
        final EditText editText = view.findViewById(R.id.editTextInputText);

        // Numeric fields accept digits only, up to 6 characters, so the largest value is 999999;
        // name fields allow up to 18 characters of any text.
        if(isNumeric)
        {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(6), InputValidator.emojiFilter } );
        }
        else
        {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setFilters( new InputFilter[]{ new InputFilter.LengthFilter(18) } );
        }

        // ダイアログ生成
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setTitle(title);

        // OKボタンのリスナ
        builder.setNegativeButton(R.string.WD_SEL_03, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // This negative button (WD_SEL_03) is the one that returns the typed text; the
                // positive button below only reports a cancel.
                if(callback != null) callback.onTextEntered(editText.getText().toString());
            }
        });

        // Cancelボタンのリスナ
        builder.setPositiveButton(R.string.WD_SEL_04, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(callback != null) callback.onCancelled();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the buttons only once the dialog has been shown, so setAllCaps has to
        // come after show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
    }




    /**
     * Starts with no items; rows appear through addItem.
     */
    public MeasurementPointAdapter(Context context, Activity activity, OnPointIconClickListener pointIconListener)
    {
        super();
        items = new ArrayList<>();
        this.context = context;
        this.activity = activity;
        this.bitmapHelper = new PhotoManager(context, activity);
        this.pointIconListener = pointIconListener;
    }


    /**
     * Returns the index in items of the position-th item with kind 0. For example, with kinds [1,
     * 0, 0] and position 1: index 1 is visible row 0, index 2 is visible row 1, so 2 is returned.
     * If position is past the last visible item, the count of visible items is returned instead.
     */
    public int indexOfVisibleItem(int position)
    {
        int index = 0;

        for(int c = 0; c < items.size(); c++)
        {
            if(items.get(c).getKind() == 0)
            {
                if(position <= index) return c;
                index++;
            }
        }

        return index;
    }


    /**
     * Returns the backing list itself, hidden items included, so changes a caller makes show up
     * here.
     */
    public ArrayList<Item> getItems() {
        return items;
    }


    public void addItem(Item aboutItem) {
        items.add(aboutItem);
        notifyDataSetChanged();
    }


    /**
     * Unlike addItem this does not call notifyDataSetChanged.
     */
    public void clearItems() {
        items.clear();
    }


    @Override
    public int getCount() {
        // Only kind 0 items are counted, so hidden items never get a row.
        int count = 0;

        for (Item item : items) {
            if(item.getKind() == 0) count++;
        }

        return count;
    }


    @Override
    public Object getItem(int position) {
        return items.get(indexOfVisibleItem(position));
    }


    @Override
    public long getItemId(int position) {
        // The id is the visible position, not the index in items.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused. Scale and offset are
        // shown cast to int, so a scale of 2.9 appears as 2.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_set_measurement_point, parent, false);


        ((EditText)view.findViewById(R.id.editTextNumber1)).setText(String.valueOf((int)items.get(indexOfVisibleItem(position)).getScale()));
        ((EditText)view.findViewById(R.id.editTextNumber2)).setText(String.valueOf((int)items.get(indexOfVisibleItem(position)).getOffset()));
        ((EditText)view.findViewById(R.id.editTextPointName)).setText(items.get(indexOfVisibleItem(position)).getSubtitle());
        ((TextView)view.findViewById(R.id.textViewUnderComment1)).setText(view.getResources().getString(R.string.WD_NM_12));
        ((TextView)view.findViewById(R.id.textViewUnderComment2)).setText(view.getResources().getString(R.string.WD_NM_13));


        ((ImageButton)view.findViewById(R.id.imageButtonMeasurementPointTrush)).setOnClickListener(new View.OnClickListener() {
            // Forwards the tap as an item click with R.id.trash as the id, so the ListView's
            // item-click listener can tell a trash tap from a row tap.
            @Override
            public void onClick(View v) {
                ((ListView)parent).performItemClick(v, position, R.id.trash);
            }
        });


        ((ImageButton)view.findViewById(R.id.imageButtonMeasurementPointIcon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the visible position and the tapped button to the owner.
                if(pointIconListener != null) pointIconListener.onIconClicked(position, v);
            }
        });


        ((EditText)view.findViewById(R.id.editTextPointName)).setClickable(true);
        ((EditText)view.findViewById(R.id.editTextPointName)).setFocusable(true);
        ((EditText)view.findViewById(R.id.editTextPointName)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = context.getResources().getString(R.string.WD_NM_11);

                showInputDialog(title, false, new TextInputCallback() {
                    @Override
                    public void onTextEntered(String text) {
                        // The position is resolved to an items index only when the text arrives,
                        // and the name is stored as typed, even if it is empty.
                        items.get(indexOfVisibleItem(position)).setSubtitle(text);
                        notifyDataSetChanged();
                    }
                    @Override public void onCancelled() { }
                });
            }
        });


        ((EditText)view.findViewById(R.id.editTextNumber1)).setClickable(true);
        ((EditText)view.findViewById(R.id.editTextNumber1)).setFocusable(true);
        ((EditText)view.findViewById(R.id.editTextNumber1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = context.getResources().getString(R.string.WD_NM_12);

                showInputDialog(title, true, new TextInputCallback() {
                    @Override
                    public void onTextEntered(String text) {

                        try
                        {
                            // An empty entry makes Float.valueOf throw, and the catch leaves the
                            // scale unchanged.
                            float scale = Float.valueOf(text);
                            items.get(indexOfVisibleItem(position)).setScale(scale);
                            notifyDataSetChanged();
                        }
                        catch(Exception ignore) { }
                    }
                    @Override public void onCancelled() { }
                });
            }
        });


        ((EditText)view.findViewById(R.id.editTextNumber2)).setClickable(true);
        ((EditText)view.findViewById(R.id.editTextNumber2)).setFocusable(true);
        ((EditText)view.findViewById(R.id.editTextNumber2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = context.getResources().getString(R.string.WD_NM_13);

                showInputDialog(title, true, new TextInputCallback() {
                    @Override
                    public void onTextEntered(String text) {

                        try
                        {
                            // As with scale, an empty entry is ignored; otherwise the digits
                            // entered, at most 999999, become the new offset.
                            float offset = Float.valueOf(text);
                            items.get(indexOfVisibleItem(position)).setOffset(offset);
                            notifyDataSetChanged();
                        }
                        catch(Exception ignore) { }
                    }
                    @Override public void onCancelled() { }
                });
            }
        });



        // The item's icon file is loaded as a bitmap and passed through circularCrop before it is
        // set on the icon button.
        IconResources resources = new IconResources(view.getContext());
        Bitmap iconBitmap = resources.loadBitmap(items.get(indexOfVisibleItem(position)).getIconFile());
        iconBitmap = bitmapHelper.circularCrop(iconBitmap);

        ((ImageButton)view.findViewById(R.id.imageButtonMeasurementPointIcon)).setImageBitmap(iconBitmap);

        return view;
    }
}
