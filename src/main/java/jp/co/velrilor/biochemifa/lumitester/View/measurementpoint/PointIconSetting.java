/*
 * Builds and runs a dialog in which the user picks a point icon from a grid. In mode 1 the grid
 * shows extended icons, named by the point list plus four group entries and three special entries;
 * in any other mode it shows standard icons, named by the point list plus the three special
 * entries. A click records the position and, for the two replaceable slots, notifies
 * IconSelectListener; the file names for those slots come back through setFirstNote and
 * setLastNote. The dialog's button then reports the choice through SettingListener, as a saved
 * icon, a single item or a list of items, and dismisses the dialog.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurementpoint;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.InitialPointLoader;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

// アイコン選択画面
public class PointIconSetting {

    private AlertView dialog;
    private TextView titleView;
    private TextView explanationView;
    private GridView gridView;
    private PointIconAdapter adapter;
    private ArrayList<Integer> iconIds;
    private IconResources iconLoader;
    private InitialPointLoader itemRepo;
    private String label;
    private ArrayList<Integer> titleIds;
    private ArrayList<Integer> selectableIds;
    /**
     * A value of 1 selects the extended list and the item-building paths on confirm; any other
     * value takes the icon-save path.
     */
    private int mode = 0;
    /**
     * Passed back unchanged in every SettingListener call; it stays 0 unless setSourceId is called
     * before the user confirms.
     */
    private int sourceId;
    private Context context;
    private Activity activity;
    private int measurementId;
    /**
     * Grid position clicked last, or -1 when nothing has been clicked; in that case confirming
     * only dismisses the dialog.
     */
    private int selectedIndex;
    /**
     * File names for the replaceable slots at positions size-3 and size-1; each stays null until
     * setFirstNote or setLastNote is called.
     */
    private String firstNote;
    private String lastNote;
    private SettingListener resultCallback;
    private IconSelectListener selectListener;

    public PointIconSetting(View view, Context context, Activity activity, IconSelectListener selectListener, SettingListener resultCallback, String title, String explanation, String label, int measurementId, int mode) {
        // The dialog is shown first because the title, explanation and grid views are looked up in
        // its child view below.
        dialog = new AlertView(context, activity, buttonListener);
        dialog.show(view, R.layout.layout_measurement_point_icon_setting, context.getResources().getString(R.string.WD_SEL_03), 16);
        this.context = context;
        this.activity = activity;
        this.selectListener = selectListener;
        this.resultCallback = resultCallback;
        iconIds = new ArrayList<>();
        iconLoader = new IconResources(this.context);
        itemRepo = new InitialPointLoader(this.context);
        this.label = label;
        this.measurementId = measurementId;
        this.mode = mode;

        // Must run before the name list is chosen, since nameIds refers to titleIds or
        // selectableIds.
        buildIdLists();

        String[] icons;
        ArrayList<Integer> nameIds;
        // モード1では拡張アイコン一覧を表示する
        if(mode == 1){
            icons = iconLoader.getExtendedIcons();
            nameIds = titleIds;
        }
        else{
            icons = iconLoader.getIcons();
            nameIds = selectableIds;
        }
        String[] iconFiles = new String[icons.length];
        System.arraycopy(icons, 0, iconFiles, 0, icons.length);

        titleView = (TextView)dialog.getChildView().findViewById(R.id.textViewMeasurementPointIcon);
        explanationView = (TextView)dialog.getChildView().findViewById(R.id.textViewMeasurementPointIconExplanation);
        titleView.setText(title);
        explanationView.setText(explanation);

        // Converts each icon file name to a drawable id; getIdentifier yields 0 for a name that
        // has no drawable.
        for(String icon: iconFiles){
            iconIds.add(dialog.getChildView().getResources().getIdentifier(icon, "drawable", this.context.getPackageName()));
        }

        gridView = (GridView) dialog.getChildView().findViewById(R.id.gridViewPointIcon);
        // The adapter keeps the same iconIds list, so a position means the same entry here and in
        // the adapter.
        adapter = new PointIconAdapter(this.context.getApplicationContext(), activity, R.layout.grid_items_pint_icon, iconIds, nameIds);
        gridView.setAdapter(adapter);

        selectedIndex = -1;
        final String[] iconFiles2 = icons;
        // Clicks whose id is not R.id.imageButtonPointIcon are ignored, and the adapter's buttons
        // pass that id. The check mark moves to the clicked cell. A click on position length-3 or
        // length-1 (7 or 9 for 10 icons) asks the listener to supply a file, which comes back
        // through setFirstNote or setLastNote.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                int clickedId = (int)id;
                if(clickedId == R.id.imageButtonPointIcon) {
                    selectedIndex = position;
                    adapter.setSelectedPosition(selectedIndex);
                    adapter.notifyDataSetChanged();
                    if (selectedIndex == iconFiles2.length - 3) {
                        if (PointIconSetting.this.selectListener != null) {
                            PointIconSetting.this.selectListener.onFirstIconSelected();
                        }
                    }
                    else if(selectedIndex == iconFiles2.length - 1){
                        if (PointIconSetting.this.selectListener != null) {
                            PointIconSetting.this.selectListener.onLastIconSelected();
                        }
                    }
                }
            }
        });
    }

    /**
     * Both lists start with one string id per row of the point list, taken from the row's first
     * field. titleIds then gets the four group names and the three special names, while
     * selectableIds gets only the three special names. With 20 rows, titleIds holds 27 ids and
     * selectableIds holds 23, and both end with the same three special names.
     */
    private void buildIdLists() {
        InitialPointLoader itemLoader = new InitialPointLoader(context);
        ArrayList<String[]> listData = itemLoader.loadPointList();
        titleIds = new ArrayList<>();
        selectableIds = new ArrayList<>();
        for(String[] items: listData){
            int id = context.getResources().getIdentifier(items[0], "string", context.getPackageName());
            titleIds.add(id);
            selectableIds.add(id);
        }
        titleIds.add(R.string.WD_NM_48);
        titleIds.add(R.string.WD_NM_49);
        titleIds.add(R.string.WD_NM_50);
        titleIds.add(R.string.WD_NM_51);
        titleIds.add(R.string.WD_BTN_32);
        titleIds.add(R.string.WD_NM_45);
        titleIds.add(R.string.WD_NM_52);
        selectableIds.add(R.string.WD_BTN_32);
        selectableIds.add(R.string.WD_NM_45);
        selectableIds.add(R.string.WD_NM_52);
    }

    /**
     * Runs when the dialog's button is pressed; the dialog is dismissed whether or not anything
     * was reported.
     */
    private AlertView.ButtonClickListener buttonListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            if (selectedIndex != -1) {
                if (mode == 1) {
                    // In mode 1 the name id of the selected entry decides the path: a group name
                    // loads every item of that group, a special name builds one item with no scale
                    // or offset, and any point name builds one item from that point's stored data.
                    if((titleIds.get(selectedIndex) == R.string.WD_NM_48) ||
                            (titleIds.get(selectedIndex) == R.string.WD_NM_49) ||
                            (titleIds.get(selectedIndex) == R.string.WD_NM_50) ||
                            (titleIds.get(selectedIndex) == R.string.WD_NM_51)){
                        emitGroupItems(titleIds.get(selectedIndex));
                    }
                    else if((titleIds.get(selectedIndex) == R.string.WD_BTN_32) ||
                            (titleIds.get(selectedIndex) == R.string.WD_NM_45) ||
                            (titleIds.get(selectedIndex) == R.string.WD_NM_52)){
                        emitSpecialItem();
                    }
                    else {
                        emitSelectedItem();
                    }
                }
                else{
                    // In any other mode, the standard icon file at the selected position is saved
                    // for measurementId. For the two replaceable slots nothing is reported until a
                    // non-empty file name has been set, and that file name is passed as the name;
                    // other icons pass null as the name.
                    IconResources iconLoader = new IconResources(context);
                    if (selectedIndex == iconIds.size() - 3){
                        if (resultCallback != null && !TextUtils.isEmpty(firstNote)) {
                            resultCallback.onItemSaved(iconLoader.getIcons()[selectedIndex], measurementId, firstNote, sourceId);
                        }
                    }
                    else if (selectedIndex == iconIds.size() - 1){
                        if (resultCallback != null && !TextUtils.isEmpty(lastNote)){
                            resultCallback.onItemSaved(iconLoader.getIcons()[selectedIndex], measurementId, lastNote, sourceId);
                        }
                    }
                    else{
                        if (resultCallback != null) {
                            resultCallback.onItemSaved(iconLoader.getIcons()[selectedIndex], measurementId, null, sourceId);
                        }
                    }
                }
            }

            dialog.dismiss();
        }
    };

    /**
     * Builds one Item for the selected position and hands it to onItemReady. Positions length-3
     * and length-1 of the extended list use the stored file name, with empty label and subtitle
     * and zero scale and offset. Position length-2 gets an empty subtitle and the standard icon at
     * that index. Any other position takes its subtitle string, scale and offset from the point
     * info row.
     */
    private void emitSelectedItem(){
        IconResources iconLoader = new IconResources(context);
        InitialPointLoader itemLoader = new InitialPointLoader(context);
        String[] pointInfo = itemLoader.getPointInfo(selectedIndex);
        Item itemData = new Item();
        String[] extendedIcons = this.iconLoader.getExtendedIcons();
        if(selectedIndex == extendedIcons.length - 3){
            itemData.setIconFile(firstNote);
            itemData.setLabel("");
            itemData.setSubtitle("");
            itemData.setScale(0.0f);
            itemData.setOffset(0.0f);
        }
        else if(selectedIndex == extendedIcons.length - 1){
            itemData.setIconFile(lastNote);
            itemData.setLabel("");
            itemData.setSubtitle("");
            itemData.setScale(0.0f);
            itemData.setOffset(0.0f);
        }
        else if(selectedIndex == extendedIcons.length - 2){
            itemData.setSubtitle("");
            itemData.setIconFile(iconLoader.getIcons()[selectedIndex]);
        }
        else {
            // pointInfo holds a string resource name, then the scale and offset as text;
            // Float.valueOf throws NumberFormatException if either one is not a number.
            itemData.setSubtitle(context.getResources().getString(context.getResources().getIdentifier(pointInfo[0], "string", context.getPackageName())));
            itemData.setIconFile(iconLoader.getIcons()[selectedIndex]);
            itemData.setScale(Float.valueOf(pointInfo[1]));
            itemData.setOffset(Float.valueOf(pointInfo[2]));
        }
        // A replaceable slot chosen before any file name was set falls back to the second-to-last
        // standard icon.
        if(TextUtils.isEmpty(itemData.getIconFile())){
            itemData.setIconFile(iconLoader.getIcons()[iconLoader.getIcons().length - 2]);
        }
        itemData.setRank(AppPrefs.getInstance().getLoginUserSeq(context));

        if (selectedIndex == iconIds.size() - 3) {
            if(resultCallback != null){
                resultCallback.onItemReady(itemData, sourceId);
            }
        }
        else if (selectedIndex == iconIds.size() - 1) {
            if(resultCallback != null){
                resultCallback.onItemReady(itemData, sourceId);
            }
        }
        else{
            if(resultCallback != null){
                resultCallback.onItemReady(itemData, sourceId);
            }
        }
    }

    /**
     * Maps the four group name ids to codes 0 to 3; any other id keeps the default 3. Each code
     * loaded for that group becomes an Item through loadFromList, and the whole list, which may be
     * empty, goes to onItemsLoaded.
     */
    private void emitGroupItems(int titleId){
        InitialPointLoader itemLoader = new InitialPointLoader(context);
        ArrayList<Integer> codes = new ArrayList<>();
        ArrayList<Item> items = new ArrayList<>();
        int selectedCode = 3;
        switch(titleId){
            case R.string.WD_NM_48:
                selectedCode = 0;
                break;
            case R.string.WD_NM_49:
                selectedCode = 1;
                break;
            case R.string.WD_NM_50:
                selectedCode = 2;
                break;
            case R.string.WD_NM_51:
                selectedCode = 3;
                break;
        }
        codes = itemLoader.loadBusinessTypeCodes(selectedCode);
        for(int code: codes){
            items.add(new Item().loadFromList(code, context));
        }

        if(resultCallback != null){
            resultCallback.onItemsLoaded(items, sourceId);
        }
    }

    /**
     * Builds one Item for a special entry, with zero scale and offset. The subtitle is set first
     * to the entry's name, but positions length-3, length-2 and length-1 of the extended list
     * clear it. The replaceable slots take the stored file name, and the middle position takes the
     * extended icon at that index.
     */
    private void emitSpecialItem(){
        IconResources iconLoader = new IconResources(context);
        new InitialPointLoader(context);
        Item itemData = new Item();
        itemData.setSubtitle(context.getResources().getString(titleIds.get(selectedIndex)));
        String[] extendedIcons = this.iconLoader.getExtendedIcons();
        if(selectedIndex == extendedIcons.length - 3){
            itemData.setIconFile(firstNote);
            itemData.setLabel("");
            itemData.setSubtitle("");
        }
        else if(selectedIndex == extendedIcons.length - 2){
            itemData.setSubtitle("");
            itemData.setIconFile(iconLoader.getExtendedIcons()[selectedIndex]);
        }
        else if(selectedIndex == extendedIcons.length - 1){
            itemData.setIconFile(lastNote);
            itemData.setLabel("");
            itemData.setSubtitle("");
        }
        else {
            itemData.setIconFile(iconLoader.getIcons()[selectedIndex]);
        }
        itemData.setScale(0.0f);
        itemData.setOffset(0.0f);
        itemData.setRank(AppPrefs.getInstance().getLoginUserSeq(context));
        // An unset file name for a replaceable slot falls back to the second-to-last standard
        // icon.
        if(TextUtils.isEmpty(itemData.getIconFile())){
            itemData.setIconFile(iconLoader.getIcons()[iconLoader.getIcons().length - 2]);
        }

        if (selectedIndex == iconIds.size() - 3) {
            if(resultCallback != null){
                resultCallback.onItemReady(itemData, sourceId);
            }
        }
        else if (selectedIndex == iconIds.size() - 1) {
            if(resultCallback != null){
                resultCallback.onItemReady(itemData, sourceId);
            }
        }
        else{
            if(resultCallback != null){
                resultCallback.onItemReady(itemData, sourceId);
            }
        }
    }

    public void setSourceId(int sourceId){
        this.sourceId = sourceId;
    }

    /**
     * Called when the user clicks the third-from-last or the last cell, so the caller can supply a
     * file for that slot.
     */
    public interface IconSelectListener{
        void onFirstIconSelected();
        void onLastIconSelected();
    }

    /**
     * Receives the confirmed choice: onItemSaved in any mode other than 1, and onItemReady or
     * onItemsLoaded in mode 1.
     */
    public interface SettingListener {
        void onItemSaved(String imageName, int measurementId, String name, int sourceId);
        void onItemReady(Item item, int sourceId);
        void onItemsLoaded(ArrayList<Item> items, int sourceId);
    }

    /**
     * Stores the file name and redraws the grid with that file as the third-from-last icon; the
     * adapter is created in the constructor, so this can be called any time after construction.
     * The stored name is used again when the choice is confirmed.
     */
    public void setFirstNote(String note){
        this.firstNote = note;
        adapter.loadFirstIcon(note);
        adapter.notifyDataSetChanged();
    }

    /**
     * Does the same as setFirstNote, but for the last cell.
     */
    public void setLastNote(String note){
        lastNote = note;
        adapter.loadLastIcon(note);
        adapter.notifyDataSetChanged();
    }
}
