/*
 * Shows a popup that walks the user through measurement results from the tester one at a time. For
 * each result the user can set a point set, a point within that set, a measurer, remarks and a
 * trash flag, and then all results are stored together. The constructor wraps each Result in a
 * MeasurementState and shows the first one. A list tap or Next writes the form's remarks and trash
 * flag back to the current item, then posts a runnable that shows the new item. Choice dialogs
 * write their selection straight into the item at currentIndex. Closing the popup stops the data
 * sequence, stores every result and notifies the listener.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.Measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay;

/**
 * Handles button and check box clicks and list row taps itself. All selection methods act on
 * items.get(currentIndex), so currentIndex must point at a valid item whenever a dialog callback
 * or a save runs.
 */
public class MeasurementSyncScreen implements View.OnClickListener,AdapterView.OnItemClickListener{

    private AlertView alertView;
    private Context context;
    private Activity activity;
    private OnFinishListener listener;
    private TextView rluNumberView;
    private TextView dateView;
    private Button pointSetButton;
    private Button pointButton;
    private Button measurerButton;
    private EditText remarksEdit;
    private CheckBox trashCheckBox;
    private ListView syncListView;
    private Button nextButton;
    private TextView measurementKindView;
    private ImageView retryImage;
    private TextView measurementNoLabel;
    private TextView measurementNoValue;
    private TextView stepNoLabel;
    private TextView stepNoValue;
    private TextView courseNameLabel;
    private TextView courseNameValue;

    /**
     * The shared link instance. It is connected with commListener in the constructor and stopped
     * when the popup closes.
     */
    private LumiTesterLink commManager;
    private MeasurementController dataSaver;
    private MeasurePointController pointLoader;
    private MeasurerController measurerLoader;
    /**
     * Position of the item shown in the form. List taps and Next change it, and updateItemRunnable
     * wraps it back to 0.
     */
    private int currentIndex;
    private ArrayList<MeasurementState> items;
    private SyncDataAdapter adapter;
    /**
     * Maps a position in pointNames to the point names loaded for that set. It is filled once by
     * loadMeasurersByPoint and used as the choices for the point button.
     */
    private HashMap<Integer,ArrayList<String>> measurersByPoint;
    /**
     * Point set names with the caller's first entry removed, so positions here are one less than
     * in the caller's list.
     */
    private ArrayList<String> pointNames;
    private ArrayList<String> measurerNames;
    /**
     * Position in pointNames of a point set chosen by the caller for all items; -1 means none was
     * chosen.
     */
    private int selectedPointIndex = -1;
    /**
     * Bound to the looper of the thread that builds this screen, so updateItemRunnable runs on
     * that thread after the current event finishes.
     */
    private final Handler handler = new Handler();

    private ScrollView scrollView;

    /**
     * Every callback except onDisconnected is empty.
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onSetupComplete(int init, int live, int error, int command) {

        }

        @Override
        public void onFlagReceived(int cmdKey, boolean result) {

        }

        @Override
        public void onFlagValueReceived(int step, boolean result,int value) {

        }

        @Override
        public void onFlagsReceived(int step,boolean result,int count,int channel) {

        }

        @Override
        public void onMeasurement(Result tester) {

        }

        @Override
        public void onProgress(int count, int channel) {

        }

        @Override
        public void onLiveModeChanged(boolean live) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDisconnected() {
            // Sends the hosting activity a message whose bundle has an empty title and the
            // disconnect text, then an empty message. The activity must be a TabCommonActivity, or
            // the cast throws ClassCastException.
            Bundle bundle = new Bundle();
            bundle.putString( "dialog_title", "" );
            bundle.putString( "dialog_msg", context.getResources().getString(R.string.WD_COMM_STATE_05));
            ((TabCommonActivity)activity).sendMessage(5722948,bundle,null);
            ((TabCommonActivity)activity).sendEmptyMessage(5722947);
        }

        @Override
        public void onBatchCount(int count) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onMeasurementReceived(Result tester) {

        }

        @Override
        public void onCheckResult(int judgement, boolean result) {

        }

        @Override
        public void onBatchProgress(int count, int channel) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onLampStateChanged(boolean state) {

        }

        @Override
        public void onTimeout(int status) {

        }

        @Override
        public void onStepFailed(int step,int status) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onRangeReceived(int types) {

        }

        @Override
        public void onRangeError(int types,int status) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int elapsedMinutes) {

        }
    };
    /**
     * Called after the popup is closed and all items have been passed to storeMeasurements.
     */
    public interface OnFinishListener {
        public void onFinish();
    }
    /**
     * Builds and shows the popup immediately. pointIndex counts from the caller's list, including
     * its first entry, so pointIndex 3 becomes selectedPointIndex 2 and pointIndex 0 becomes -1. A
     * non-null pointNames must have at least one entry because remove(0) is called on its copy. A
     * null items list leaves the form empty and disables the selection controls.
     */
    public MeasurementSyncScreen(View contentView,Context context,Activity activity,ArrayList<String> pointNames,int pointIndex
                                                                                          ,ArrayList<Result> items,String caption,MeasurementSyncScreen.OnFinishListener listener){
        alertView = new AlertView(context,activity);
        alertView.show(contentView,R.layout.layout_sync,caption, Gravity.CENTER_VERTICAL);
        this.context = context;
        this.activity = activity;
        this.listener = listener;
        rluNumberView = alertView.getChildView().findViewById(R.id.textViewRluNumber);

        dateView = alertView.getChildView().findViewById(R.id.textViewMeasurementDateNumber);
        pointSetButton = alertView.getChildView().findViewById(R.id.buttonChoicePointSet);
        pointSetButton.setOnClickListener(this);
        pointSetButton.setAllCaps(false);
        pointButton = alertView.getChildView().findViewById(R.id.buttonChoicePoint);
        pointButton.setOnClickListener(this);
        pointButton.setAllCaps(false);
        measurerButton = alertView.getChildView().findViewById(R.id.buttonChoiceMeasurer);
        measurerButton.setOnClickListener(this);
        measurerButton.setAllCaps(false);

        remarksEdit = alertView.getChildView().findViewById(R.id.editTextRemarks);
        remarksEdit.setOnClickListener(this);
        trashCheckBox = alertView.getChildView().findViewById(R.id.checkBoxTrash);
        trashCheckBox.setOnClickListener(this);
        syncListView = alertView.getChildView().findViewById(R.id.listViewSyncDataList);
        syncListView.setOnItemClickListener(this);
        nextButton = alertView.getChildView().findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(this);
        // Stays hidden unless there are at least two items to step through.
        nextButton.setVisibility(View.INVISIBLE);

        measurementKindView = alertView.getChildView().findViewById(R.id.textViewMeasurementKind);
        retryImage = alertView.getChildView().findViewById(R.id.imageViewRetryMeasure);
        measurementNoLabel  = (TextView)alertView.getChildView().findViewById(R.id.textViewMeasurementNo);
        measurementNoValue = alertView.getChildView().findViewById(R.id.textViewMeasurementNoValue);
        stepNoLabel = (TextView)alertView.getChildView().findViewById(R.id.textViewStepNoBar);
        stepNoValue = alertView.getChildView().findViewById(R.id.textViewStepNoValue);
        courseNameLabel = (TextView)alertView.getChildView().findViewById(R.id.textViewTestCourseName);
        courseNameValue = alertView.getChildView().findViewById(R.id.textViewTestCourseNameValue);

        scrollView = alertView.getChildView().findViewById(R.id.scrollViewSync);

        commManager = LumiTesterLink.getInstance();
        // Registers commListener so a dropped connection while the popup is open raises the
        // disconnect message.
        commManager.connect(this.context,this.commListener);
        dataSaver = new MeasurementController(this.context,this.activity);
        pointLoader = new MeasurePointController(this.context);
        AccountController controller = new AccountController(this.context);
        // Loads measurers for the logged-in account returned by loadUser.
        measurerLoader = new MeasurerController(this.context, controller.loadUser());
        currentIndex = 0;
        measurersByPoint = new HashMap<>();
        this.pointNames = new ArrayList<>();
        if (pointNames != null) {
            // the first entry is not a selectable point set
            this.pointNames = (ArrayList<String>) pointNames.clone();
            this.pointNames.remove(0);
            if(pointIndex == 0){
                selectedPointIndex = -1;
            }else{
                selectedPointIndex = pointIndex-1;
            }
        }
        // Both lookups must be filled before showItem runs. showItem reaches getPointMeasurers and
        // selectMeasurerByName, which read measurersByPoint and measurerNames.
        loadMeasurersByPoint();
        loadMeasurers();
        this.items = new ArrayList<>();
        adapter = new SyncDataAdapter(this.context);
        adapter.setItems(this.items);
        syncListView.setAdapter(adapter);
        if (items == null) {
            // With no results there is nothing to assign, so only the close action and remarks
            // field stay usable.
            pointSetButton.setEnabled(false);
            pointButton.setEnabled(false);
            measurerButton.setEnabled(false);
            trashCheckBox.setEnabled(false);
        }else{
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    MeasurementState ms = new MeasurementState();
                    ms.setTester(items.get(i));
                    // A point set chosen by the caller overwrites each result's name, so showItem
                    // then selects that set for every item.
                    if(selectedPointIndex != -1){
                        ms.getTester().setName(this.pointNames.get(selectedPointIndex));
                    }
                    // An item is enabled only when status has bit 0x01 or 0x02 and mode is 0. For
                    // example, status 0x02 with mode 0 is enabled, while status 0x04 alone is not.
                    // Enabled items are re-judged in applyPointChoice and keep their point buttons
                    // clickable in showItem.
                    if((ms.getTester().getStatus() & ((0x01) | (0x02))) != 0 && ms.getTester().getMode() ==  0){
                        ms.setEnabled(true);
                    }
                    this.items.add(ms);
                }
            }
            if(this.items.size() > 0){
                showItem(this.items.get(currentIndex));
            }
            if(this.items.size() > 1){
                nextButton.setVisibility(View.VISIBLE);
            }
        }

        // Closing stops the tester's data sequence before saving, so the stored list reflects what
        // is on screen at that moment.
        alertView.setAlertViewCloseEvent(new AlertView.AlertViewCloseListener() {
            @Override
            public void onButtonClick() {
                commManager.stopDataSequence();
                saveItems();
                if(MeasurementSyncScreen.this.listener != null){
                    MeasurementSyncScreen.this.listener.onFinish();
                }
            }
        });
        this.adapter.notifyDataSetChanged();
    }
    /**
     * Reloads the point lists for every point set of the logged-in user. Each list is keyed by the
     * set's position in pointNames, not by its name.
     */
    private void loadMeasurersByPoint(){
        measurersByPoint.clear();
        ArrayList<String> measurers;
        int uid = AppPrefs.getInstance().getLoginUserSeq(this.context);
        for(int i = 0;i < this.pointNames.size();i++){
            measurers = pointLoader.loadPointIds(uid,this.pointNames.get(i));
            measurersByPoint.put(i,measurers);
        }
    }

    /**
     * Records the set position on the current item, shows its name and resets the point button to
     * its placeholder. The result's name becomes the set name. The point button text must be set
     * before any point lookup, because applyPointChoice and getPointMeasurers read the set from
     * pointSetButton text.
     */
    private void selectPointSet(int which){
        this.items.get(this.currentIndex).setIndex(which);
        String pointSet = this.pointNames.get(which);
        this.pointSetButton.setText(pointSet);
        this.pointButton.setText(R.string.WD_NM_11);
        this.items.get(this.currentIndex).getTester().setName(pointSet);
    }
    /**
     * Linear search that stops at the first matching name. If no name matches, neither the item
     * nor the button changes.
     */
    private void selectPointByName(String name){
        for(int i = 0;i < pointNames.size();i++) {
            if (pointNames.get(i).equals(name)) {
                this.items.get(this.currentIndex).setIndex(i);
                selectPointSet(this.items.get(this.currentIndex).getIndex());
                break;
            }
        }
    }
    /**
     * Stores the point position and name, then looks up the measure point by the set name shown on
     * pointSetButton and the chosen point name. If the lookup returns nothing, only the point
     * button text and position change. On a match, only the first point is used, and its scale,
     * offset, icon, index and sequence are copied into the result.
     */
    private  void applyPointChoice(final ArrayList<String> measurers,int which){

        this.items.get(this.currentIndex).setCount(which);
        this.pointButton.setText(measurers.get(which));
        Result result = this.items.get(this.currentIndex).getTester();
        int uid = AppPrefs.getInstance().getLoginUserSeq(this.context);
        ArrayList<Item> points = pointLoader.searchMeasurePoints(uid,this.pointSetButton.getText().toString(),measurers.get(which));
        if(points.size() > 0){
            Item point = points.get(0);
            String judge;
            // A result with neither bit 0x01 nor 0x02 is always judged from its ratio against the
            // point's scale and offset. A flagged result is re-judged only if the item is enabled;
            // otherwise it keeps its existing description.
            if((result.getStatus() & ((0x01) | (0x02))) == 0) {
                judge = ResultDisplay.judgeResult(result.getRatio(), point.getScale(), point.getOffset());
            }else{
                if(this.items.get(this.currentIndex).isEnabled()){
                    judge = ResultDisplay.judgeResult(result.getRatio(), point.getScale(), point.getOffset());
                }else {
                    judge = result.getDescription();
                }
            }

            result.setCode(measurers.get(which));
            result.setLabel(point.getIconFile());
            result.setDescription(judge);
            result.setMinValue(point.getScale());
            result.setMaxValue(point.getOffset());
            result.setMode(point.getIndex());
            result.setWellCount(point.getSequence());
            this.items.get(this.currentIndex).setTester(result);
            // Highlights the edited row so the list shows the new judgement for the item being
            // edited.
            adapter.setSelectedPosition(this.currentIndex);
            adapter.notifyDataSetChanged();

        }
    }
    /**
     * Fills the form from one item and resolves the stored names back into positions. The point
     * set must be resolved before the point, because the point search reads the set name from
     * pointSetButton.
     */
    private void showItem(MeasurementState item) {
        String dateTime;
        String rluValue;
        Result tester = item.getTester();
        rluValue = AppUtils.formatFloat(tester.getRatio());
        rluNumberView.setText(rluValue);
        Date date = tester.getStartedAt();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
        // The date goes on the first line and the time on the second, joined by the platform line
        // separator.
        dateTime = sdfDate.format(date)+System.getProperty("line.separator")+sdfTime.format(date);
        dateView.setText(dateTime);
        if(!tester.getName().equals("")){
            selectPointByName(tester.getName());
        }else {
            // With no stored set and no caller-chosen set, the item's set position becomes -1.
            // That blocks the point dialog in onClick until a set is chosen.
            if(this.selectedPointIndex == -1) {
                pointSetButton.setText(R.string.WD_NM_10);
                item.setIndex(-1);
            }else{
                pointSetButton.setText(tester.getName());
            }
        }
        if(!tester.getCode().equals("")){
            selectPointMeasurerByName(tester.getCode());
        }else {
            pointButton.setText(R.string.WD_NM_11);
            item.setCount(-1);
        }
        String measurerName;
        // A result with no measurer gets the stored measurer of the logged-in user. If that name
        // is in measurerNames, selectMeasurerByName writes it into the result's display name.
        if(!tester.getDisplayName().equals("")){
            measurerName = tester.getDisplayName();
        }else{
            measurerButton.setText(R.string.WD_NM_43);
            item.setSize(-1);
            measurerName = AppPrefs.getInstance().getMeasurer(AppPrefs.getInstance().getLoginUserSeq(this.context),this.context);
        }
        selectMeasurerByName(measurerName);
        remarksEdit.setText(tester.getComment());
        // Only a flags value of exactly 1 counts as trashed; saveCurrentItem writes back 1 or 0.
        if(tester.getFlags() == 1){
            trashCheckBox.setChecked(true);
        }else{
            trashCheckBox.setChecked(false);
        }
        // flagged results lock the point selection unless re-judging is enabled
        if((tester.getStatus() & 4) != 0){
            // Bit 4 is checked before bits 0x01 and 0x02, so status 0x05 shows the WD_h7_05 label
            // rather than WD_h7_04.
            measurementKindView.setVisibility(View.VISIBLE);
            measurementKindView.setText(context.getString(R.string.WD_h7_05));
            if(!item.isEnabled()) {
                pointButton.setClickable(false);
                pointSetButton.setClickable(false);
                pointButton.setText(tester.getCode());
                pointSetButton.setText(tester.getName());
            }
        }else{
            if((tester.getStatus() & ((0x01) | (0x02))) == 0){
                measurementKindView.setVisibility(View.INVISIBLE);
                pointButton.setClickable(true);
                pointSetButton.setClickable(true);
            }else{
                measurementKindView.setVisibility(View.VISIBLE);
                measurementKindView.setText(context.getString(R.string.WD_h7_04));
                if(!item.isEnabled()) {
                    pointButton.setClickable(false);
                    pointSetButton.setClickable(false);
                    pointButton.setText(tester.getCode());
                    pointSetButton.setText(tester.getName());
                }
            }
        }
        // Bit 0x08 alone decides whether the retry icon shows, independent of the other bits.
        if((tester.getStatus() & (0x08)) != 0){
            retryImage.setVisibility(View.VISIBLE);
        }else{
            retryImage.setVisibility(View.INVISIBLE);
        }
        // A sample count of 0 hides the measurement number and its label with GONE, so they take
        // no space in the layout.
        if(tester.getSampleCount() != 0){
            measurementNoValue.setVisibility(View.VISIBLE);
            measurementNoLabel.setVisibility(View.VISIBLE);
            measurementNoValue.setText(String.valueOf(tester.getSampleCount()));
        }else{
            measurementNoValue.setVisibility(View.GONE);
            measurementNoLabel.setVisibility(View.GONE);
        }
        // Step number and course name show only for results with bit 4, taken from channel and
        // operator.
        if((tester.getStatus() & 4) != 0){
            stepNoLabel.setVisibility(View.VISIBLE);
            stepNoValue.setVisibility(View.VISIBLE);
            stepNoValue.setText(String.valueOf(tester.getChannel()));
            courseNameValue.setVisibility(View.VISIBLE);
            courseNameLabel.setVisibility(View.VISIBLE);
            courseNameValue.setText(tester.getOperator());
        }else{
            stepNoValue.setVisibility(View.GONE);
            stepNoLabel.setVisibility(View.GONE);
            courseNameValue.setVisibility(View.GONE);
            courseNameLabel.setVisibility(View.GONE);
        }
    }
    /**
     * Keeps the measurer titles in load order. The measurer dialog's positions and each item's
     * size value index into this list.
     */
    private void loadMeasurers(){
        ArrayList<Reminder> datas = measurerLoader.loadUserList();
        ArrayList<String> ids = new ArrayList<>();
        for(int i = 0;i < datas.size();i++){
            ids.add(datas.get(i).getTitle());
        }
        this.measurerNames = (ArrayList<String>) ids.clone();
    }
    /**
     * Stores the measurer position on the current item and writes the name into the result's
     * display name, so it is saved with the result.
     */
    private void selectMeasurer(int which){
        this.items.get(this.currentIndex).setSize(which);
        measurerButton.setText(measurerNames.get(which));
        this.items.get(this.currentIndex).getTester().setDisplayName(measurerNames.get(which));
    }
    /**
     * Searches only the points of the set currently shown on pointSetButton. While that button
     * shows its placeholder, the list is empty and nothing changes.
     */
    private void selectPointMeasurerByName(String name){
        ArrayList<String> measurers = getPointMeasurers();
        for(int i = 0;i < measurers.size();i++) {
            if (measurers.get(i).equals(name)) {
                this.items.get(this.currentIndex).setCount(i);
                applyPointChoice(measurers,this.items.get(this.currentIndex).getCount());
                break;
            }
        }
    }
    /**
     * Copies only remarks and the trash flag from the form, because every other selection is
     * written to the item as soon as it is made. This must run before currentIndex changes, or the
     * edits go to the wrong item or are lost.
     */
    private void saveCurrentItem(){
        Result tester;
        tester = this.items.get(this.currentIndex).getTester();
        tester.setComment(remarksEdit.getText().toString());
        tester.setFlags(trashCheckBox.isChecked()?(byte)1:0);
        this.items.get(this.currentIndex).setTester(tester);
    }
    private void selectMeasurerByName(String name){
        for(int i = 0;i < measurerNames.size();i++) {
            if (measurerNames.get(i).equals(name)) {
                this.items.get(this.currentIndex).setSize(i);
                selectMeasurer(this.items.get(this.currentIndex).getSize());
                break;
            }
        }
    }
    /**
     * Does nothing for an empty list. Otherwise it first saves the form into the current item and
     * passes a shallow copy of the result list, holding the same Result objects, to
     * storeMeasurements.
     */
    private void saveItems() {
        if (this.items.size() > 0) {
            saveCurrentItem();
            ArrayList<Result> testers = new ArrayList<>();
            for(int i = 0;i < this.items.size();i++){
                testers.add(this.items.get(i).getTester());
            }
           this.dataSaver.storeMeasurements((ArrayList<Result>) testers.clone());
        }
    }
    /**
     * Returns a new list of point names for the set whose name equals the point set button text.
     * It returns an empty list when no set name matches.
     */
    private ArrayList<String> getPointMeasurers(){
        ArrayList<String> ids = new ArrayList<>();
        for(int i = 0;i < pointNames.size();i++){
            if(pointNames.get(i).equals(pointSetButton.getText().toString())){
                ArrayList<String> sids = measurersByPoint.get(i);
                for(String id:sids){
                    ids.add(id);
                }
                break;
            }
        }
        return ids;
    }
    /**
     * Saves the form before switching items. The redisplay is posted rather than run directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        saveCurrentItem();
        this.currentIndex = position;
        handler.post(updateItemRunnable);

    }
    private final Runnable updateItemRunnable = new Runnable() {
        public void run() {
            // Next from the last item wraps to the first. For example, with 3 items, Next at index
            // 2 makes currentIndex 3, which becomes 0 here.
            if (currentIndex == items.size()) currentIndex = 0;
            showItem(items.get(currentIndex));
            adapter.setSelectedPosition(currentIndex);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.buttonChoicePointSet:
                new ChoiceDialog(alertView.getChildView(), context, activity, pointNames, v.getId(), new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {
                        // A result of -1 is ignored, leaving the current selection unchanged.
                        if (which != -1) {
                            selectPointSet(which);
                        }
                    }
                });
                break;
            case R.id.buttonChoicePoint:
                // The point dialog opens only after a point set has been chosen for the current
                // item, meaning its set position is 0 or more. Otherwise the tap does nothing.
                if(this.items.get(this.currentIndex).getIndex() >= 0) {
                    ArrayList<String> measurers = getPointMeasurers();
                    new ChoiceDialog(alertView.getChildView(), context, activity, measurers, v.getId(), new ChoiceDialog.OnChoiceListener() {
                        @Override
                        public void onChoice(int which) {
                            if (which != -1) {
                                applyPointChoice(measurers, which);
                            }
                        }
                    });
                }
                break;
            case R.id.buttonChoiceMeasurer:
                new ChoiceDialog(alertView.getChildView(), context, activity, measurerNames, v.getId(),new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {
                        if (which != -1) {
                            selectMeasurer(which);
                        }
                    }

                });
                break;
            case R.id.buttonNext:
                // Saves before incrementing; updateItemRunnable handles the wrap past the last
                // item.
                saveCurrentItem();
                this.currentIndex++;
                handler.post(updateItemRunnable);
                break;
            // No action is needed here because saveCurrentItem reads the check box state.
            case R.id.checkBoxTrash:
                break;
            case R.id.editTextRemarks:
                // Makes the field focusable and asks for the soft keyboard. The null check guards
                // against getSystemService returning no input method manager.
                remarksEdit.setFocusable(true);
                remarksEdit.setFocusableInTouchMode(true);
                remarksEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager)this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null){
                    imm.showSoftInput(v,0);
                }
                break;
        }
    }
}
