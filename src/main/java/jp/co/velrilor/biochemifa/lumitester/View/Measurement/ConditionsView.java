/*
 * Shows a filter dialog inside an AlertView and edits a private copy of a Project that holds the
 * measurement filter. The constructor inflates the layout, wires each row to onClick and preloads
 * the group choices from the database. setConditions must then be called to copy the caller's
 * Project and fill the widgets before any handler touches conditions. Row taps open date pickers
 * or selection popups whose callbacks write straight into the copy. The confirm button copies the
 * remaining widget values into it, passes it to the listener and closes the dialog.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurement;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureQueryBuilder;
import jp.co.velrilor.biochemifa.lumitester.Controller.SyncController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.View.alert.MultiSelectPopup;
import jp.co.velrilor.biochemifa.lumitester.View.alert.SelectionPopup;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;

/**
 * Acts as the click listener for the date rows, the set, point, test course and group rows and
 * every check box, dispatching on view id in onClick.
 */
public class ConditionsView implements View.OnClickListener {
    public interface ConditionsListener {
        /**
         * Receives the edited copy once the confirm button is pressed, not on each individual
         * change.
         */
        void onConditionsChanged(Project conditions);
    }
    private Context context;
    private Activity activity;
    /**
     * Static, so it is shared by all instances: each constructor call replaces it with the dialog
     * it just showed, and the popups and confirm handler use whichever was stored last.
     */
    private static AlertView alertView;
    /**
     * Working copy made by setConditions; it is null until then, so the popup callbacks and the
     * confirm button depend on setConditions having run first.
     */
    private Project conditions;
    /**
     * Choices for the point popup, rebuilt on each tap: the "none" label at index 0, the sorted
     * point names, then a trailing empty string; popup indices refer to this list.
     */
    private ArrayList<String> pointNames = new ArrayList<>();
    /**
     * Choices for the set popup, built the same way as pointNames: "none" first, sorted set names,
     * then an empty entry.
     */
    private ArrayList<String> setNames = new ArrayList<>();
    /** セットごとにまとめられた検体名リスト */
    private HashMap<String, ArrayList<Item>> samplesBySet = new HashMap<>();
    /** 検体ごとにまとめられた検体名リスト */
    private HashMap<String, ArrayList<Item>> samplesByPoint = new HashMap<>();
    /**
     * Distinct labels from points, rebuilt on each tap of the group row; the index given to
     * groupSelectListener refers to this list.
     */
    private ArrayList<String> groupList = new ArrayList<>();

    /**
     * Last picked date, with month stored one-based: the picker reports 0 for January, kept here
     * as 1.
     */
    private int year;
    private int month;
    private int day;

    /** 日付設定始点 */
    private TextView startDateView;
    /** 日付設定終点 */
    private TextView endDateView;
    /** セット選択時の表示 */
    private TextView setView;
    /** ポイント選択時の表示 */
    private TextView pointView;
    /** テストコース選択時の表示 */
    private TextView testCourseView;
    /** グループ選択時の表示 */
    private TextView groupView;

    /**
     * Filter flags, mapped by setConditions and the confirm button as pass to locked, failure to
     * hidden, careful to archived and trash to synced. nonDateBox is not stored; checking it only
     * blanks the two date rows.
     */
    private CheckBox failureBox;
    private CheckBox passBox;
    private CheckBox carefulBox;
    private CheckBox trashBox;
    private CheckBox nonDateBox;

    /** 測定値を絞り込む最大値 */
    private EditText maxEdit;
    /** 測定値を絞り込む最小値 */
    private EditText minEdit;
    private ImageButton maxDeleteButton;
    private ImageButton minDeleteButton;

    private ConditionsListener listener;
    /**
     * Group entries: index 0 is a placeholder labelled "none" with gain 0, followed by the group
     * users from the database. groupSelectListener collects the gain of each entry whose label
     * matches the chosen group.
     */
    private ArrayList<Reading> points;
    private ArrayList<String> groupNames;
    private MeasureQueryBuilder database;
    private MeasurePointController controller;

    /**
     * Shows the dialog first, because every widget below is looked up in the AlertView's child
     * view, which exists only after show. A null listener is allowed; the confirm handler checks
     * it.
     */
    public ConditionsView(View targetView, Context context, final Activity activity, ConditionsListener listener){
        alertView = new AlertView(context,activity,buttonClickListener);
        alertView.show(targetView, R.layout.layout_conditions_change,context.getResources().getString(R.string.WD_SEL_03),16);

        this.context = context;
        this.activity = activity;
        startDateView =(TextView) alertView.getChildView().findViewById(R.id.textViewConditionDateTimeStart);
        endDateView = (TextView) alertView.getChildView().findViewById(R.id.textViewConditionDateTimeEnd);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        setView = alertView.getChildView().findViewById(R.id.textViewConditionSet);
        setView.setOnClickListener(this);
        pointView = alertView.getChildView().findViewById(R.id.textViewConditionPoint);
        pointView.setOnClickListener(this);
        testCourseView = alertView.getChildView().findViewById(R.id.textViewConditionTestCourse);
        testCourseView.setOnClickListener(this);
        // The group row gets its click listener only further down, when the database returns at
        // least one group user; with none, tapping it does nothing.
        groupView = alertView.getChildView().findViewById(R.id.textViewConditionGroup);

        failureBox = alertView.getChildView().findViewById(R.id.checkBoxFailure);
        passBox = alertView.getChildView().findViewById(R.id.checkBoxConditionPass);
        carefulBox = alertView.getChildView().findViewById(R.id.checkBoxBeCareful);
        trashBox = alertView.getChildView().findViewById(R.id.checkBoxTrashBox);
        nonDateBox = alertView.getChildView().findViewById(R.id.checkBoxNonDate);

        maxEdit = alertView.getChildView().findViewById(R.id.editTextConditionResultHigh);
        minEdit = alertView.getChildView().findViewById(R.id.editTextConditionResultLow);

        maxDeleteButton = alertView.getChildView().findViewById(R.id.imageButtonMaxTextDelete);
        minDeleteButton = alertView.getChildView().findViewById(R.id.imageButtonMinTextDelete);

        //テキストふぉーかすによるボタン表示非表示
        bindFocusListener(maxEdit,maxDeleteButton);
        bindFocusListener(minEdit,minDeleteButton);

        //テキストクリアボタン押下処理
        bindClearButton(maxDeleteButton,maxEdit);
        bindClearButton(minDeleteButton,minEdit);

        failureBox.setOnClickListener(this);
        passBox.setOnClickListener(this);
        carefulBox.setOnClickListener(this);
        trashBox.setOnClickListener(this);
        nonDateBox.setOnClickListener(this);

        this.listener = listener;
        points = new ArrayList<>();
        groupNames = new ArrayList<>();
        database = new MeasureQueryBuilder(context);
        controller = new MeasurePointController(this.context);

        // Placeholder so the group popup always offers "none" at index 0; picking it adds this
        // entry's gain of 0 to the indices.
        Reading noTag = new Reading();
        noTag.setGain(0);
        noTag.setChannel(0);
        noTag.setLabel(this.context.getResources().getString(R.string.WD_NM_14));
        points.add(noTag);
        groupNames.add(this.context.getResources().getString(R.string.WD_NM_14));

        // ArrayList.clone gives a shallow copy, so the Reading objects in points are the same ones
        // the query returned.
        ArrayList<Reading> sets = (ArrayList<Reading>)database.getGroupUsers().clone();
        if(sets.size() > 0){
            groupView.setOnClickListener(this);
            for(int i = 0; i < sets.size();i++){
                points.add(sets.get(i));
                groupNames.add(sets.get(i).getLabel());
            }
        }
    }

    /**
     * Opens a date picker for the start or end row given by viewId and writes the chosen date back
     * to that row as year-month-day with a dash between each part, month and day padded to two
     * digits.
     */
    private void showDatePicker(final int viewId){
        // The picker opens on today's date unless the row already shows one; in that case
        // updateDate below moves it to the shown date.
        Calendar now = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                ConditionsView.this.year = year;
                // DatePicker months are zero-based; adding one makes the text show the calendar
                // month.
                ConditionsView.this.month = month + 1;
                ConditionsView.this.day = dayOfMonth;
                switch (viewId){
                    case R.id.textViewConditionDateTimeStart:
                        startDateView.setText(String.format("%d-%02d-%02d",ConditionsView.this.year,ConditionsView.this.month,ConditionsView.this.day));
                        break;
                    case R.id.textViewConditionDateTimeEnd:
                        endDateView.setText(String.format("%d-%02d-%02d",ConditionsView.this.year,ConditionsView.this.month,ConditionsView.this.day));
                        break;
                    default:
                        break;
                }
            }
        },now.get(Calendar.YEAR),now.get(Calendar.MONTH) ,now.get(Calendar.DAY_OF_MONTH));
        //日が空欄じゃない場合、表示されている日をセットしておく
        if(viewId == R.id.textViewConditionDateTimeStart && !TextUtils.isEmpty(startDateView.getText())){
            // Splits the text at its first and last dash into year, month and day, turning the
            // month back to zero-based for updateDate. It relies on the dashed form written by
            // onDateSet; Integer.parseInt throws NumberFormatException on text in any other shape.
            String data = startDateView.getText().toString();
            int dashIndex = data.indexOf("-");
            int yearLimit = data.lastIndexOf("-");
            String year = data.substring(0,dashIndex);
            String month = data.substring(dashIndex+1,yearLimit);
            String day = data.substring(data.lastIndexOf("-")+1);
            picker.updateDate(Integer.parseInt(year),Integer.parseInt(month)-1,Integer.parseInt(day));
        }else if(viewId == R.id.textViewConditionDateTimeEnd && !TextUtils.isEmpty(endDateView.getText())){
            // Same parsing as for the start row, applied to the end row's text.
            String data = endDateView.getText().toString();
            int dashIndex = data.indexOf("-");
            int yearLimit = data.lastIndexOf("-");
            String year = data.substring(0,dashIndex);
            String month = data.substring(dashIndex+1,yearLimit);
            String day = data.substring(data.lastIndexOf("-")+1);
            picker.updateDate(Integer.parseInt(year),Integer.parseInt(month)-1,Integer.parseInt(day));
        }
        picker.show();
    }

    /**
     * The shared textWatcher is attached only while the field has focus and removed when focus
     * leaves, so only the focused field's clear button follows typing, and the button is hidden on
     * focus loss.
     */
    private void bindFocusListener(final EditText editText, final ImageButton clearButton){
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    if(!TextUtils.isEmpty(editText.getText())) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                    editText.addTextChangedListener(textWatcher);
                }else{
                    editText.removeTextChangedListener(textWatcher);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
    }
    private void bindClearButton(ImageButton button, final EditText editText){
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a focused field fires textWatcher, which then hides this button because
                // the text is empty.
                editText.setText(null);
            }
        });
    }
    private void setDeleteButtonVisible(ImageButton button,boolean isVisible){
        if(isVisible){
            button.setVisibility(View.VISIBLE);
        }else{
            button.setVisibility(View.GONE);
        }
    }
    /**
     * Replaces the point tags with the chosen names in index order. Each chosen name found in
     * samplesByPoint has its sample list stored under that name; names without an entry are still
     * tagged but get no samples. The point row then shows the tags joined by commas.
     */
    private void applyPointSelection(ArrayList<Integer> indices) {
        conditions.getTags().clear();
        HashMap<String, ArrayList<Item>> temp = new HashMap<>();
        for (Integer index : indices) {
            String selectedPoint = pointNames.get(index);
            conditions.getTags().add(selectedPoint);
            // When no grouped points are loaded the tag is still recorded; only the samples map
            // stays empty.
            if (samplesByPoint.size() == 0) {
                continue;
            }
            ArrayList<Item> samplesClicked = samplesByPoint.get(selectedPoint);
            if (samplesClicked != null) {
                temp.put(selectedPoint, samplesClicked);
            }
        }
        conditions.setSamplesByGroup(temp);
        String builtString = buildPointText();
        pointView.setText(builtString);
    }
    /**
     * Joins the tags with commas and no spaces: tags "A" and "B" give "A,B", a single tag gives it
     * unchanged, and an empty list gives the empty string.
     */
    private String buildPointText(){
        String builtString = "";
        for (int i = 0; i < conditions.getTags().size(); i++) {
            builtString += conditions.getTags().get(i);
            if (conditions.getTags().size() - 1 > i) {
                builtString += ",";
            }
        }
        return builtString;
    }
    /**
     * Picking a set resets the point choice to the "none" tag, because point choices are filtered
     * by the current set. The samples are then looked up by the set name just written to setView;
     * a name with no entry empties the samples list.
     */
    private void applySetSelection(int index){
        setView.setText(setNames.get(index));
        pointView.setText(context.getString(R.string.WD_NM_14));
        conditions.getTags().clear();
        conditions.getTags().add(0,context.getString(R.string.WD_NM_14));
        ArrayList<String> samples = new ArrayList<>();
        samples.add(context.getString(R.string.WD_NM_14));

        // With no grouped sets loaded, the tag list is left empty instead of holding "none", and
        // the samples are left as they were.
        if(samplesBySet.size() == 0){
            conditions.getTags().clear();
            return;
        }
        ArrayList<Item> samplesClicked = samplesBySet.get(setView.getText().toString());
        if(samplesClicked != null){
            conditions.setSamples(samplesClicked);
        }else{
            conditions.getSamples().clear();
        }
    }
    /**
     * Called after the no-date box is clicked; only when it ends up checked are both date rows
     * blanked, and the confirm button then stores them as empty strings.
     */
    private void clearDates(){
        if(nonDateBox.isChecked()){
            startDateView.setText("");
            endDateView.setText("");
        }
    }
    /**
     * Works on a copy so that edits made in the dialog reach the caller only through
     * onConditionsChanged. Each widget is filled from the same Project field the confirm button
     * writes back, except the point row, which is built from the tag list.
     */
    public void setConditions(Project conditions){
        try {
            this.conditions =  conditions.copy();
        }catch (CloneNotSupportedException e){
            e.printStackTrace();
        }

        ///パラメータを引数として投げられたconditionsと同期さえておく
        startDateView.setText(this.conditions.getName());
        endDateView.setText(this.conditions.getOwner());
        setView.setText(this.conditions.getCode());
        pointView.setText(buildPointText());
        testCourseView.setText(this.conditions.getLocation());
        groupView.setText(this.conditions.getSource());
        minEdit.setText(this.conditions.getCreated());
        maxEdit.setText(this.conditions.getUpdated());
        passBox.setChecked(this.conditions.isLocked());
        failureBox.setChecked(this.conditions.isHidden());
        carefulBox.setChecked(this.conditions.isArchived());
        trashBox.setChecked(this.conditions.isSynced());
    }

    @Override
    public void onClick(View v) {
        // Both date rows uncheck the no-date box before opening the picker, since choosing a date
        // contradicts it.
        switch(v.getId()) {
            case R.id.textViewConditionDateTimeStart:
            case R.id.textViewConditionDateTimeEnd:
                nonDateBox.setChecked(false);
                showDatePicker(v.getId());
                break;
            case R.id.checkBoxNonDate:
                clearDates();
                break;
            case R.id.textViewConditionPoint:
                pointNames.clear();
                // Reloads the points for the logged-in user, filtered by the set and group
                // currently shown, so the choices follow the earlier set and group picks.
                samplesByPoint = database.getGroupedPointsFiltered(AppPrefs.getInstance().getLoginUserSeq(context),setView.getText().toString(),groupView.getText().toString());
                ArrayList<String> sets = new ArrayList<>();
                for(Map.Entry<String, ArrayList<Item>> set : samplesByPoint.entrySet()){
                    sets.add(set.getKey());
                }
                ArrayList<String> returned = controller.sortStrings(sets);
                pointNames.add(0,context.getString(R.string.WD_NM_14));
                for(String name : returned){
                    pointNames.add(name);
                }
                pointNames.add("");
                new MultiSelectPopup(alertView.getChildView(), context, activity, pointNames, new MultiSelectPopup.MultiSelectListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> indices) {
                        // An empty selection changes nothing. If "none" (index 0) is among the
                        // picks, all other picks are dropped: picks 0, 2 and 3 become just 0.
                        if (indices.size() != 0) {
                            ArrayList<Integer> temp = indices;
                            if(temp.indexOf(0)!= -1){
                                temp = new ArrayList<>();
                                temp.add(0);
                            }
                            applyPointSelection(temp);
                        }
                    }
                });
                break;
            case R.id.textViewConditionSet:
                setNames.clear();
                // Reloads the sets for the logged-in user, filtered only by the group shown. The
                // popup below opens with no preselection (-1), and a callback index of -1 leaves
                // everything unchanged.
                samplesBySet = database.getGroupedPoints(AppPrefs.getInstance().getLoginUserSeq(context), groupView.getText().toString());
                ArrayList<String> samples = new ArrayList<>();
                for(Map.Entry<String, ArrayList<Item>> set : samplesBySet.entrySet()){
                    samples.add(set.getKey());
                }
                ArrayList <String> sorted = controller.sortStrings(samples);
                setNames.add(0,context.getString(R.string.WD_NM_14));
                for(String name : sorted){
                    setNames.add(name);
                }
                setNames.add("");
                new SelectionPopup(alertView.getChildView(), context, activity, setNames, -1, new SelectionPopup.SelectionListener() {
                    @Override
                    public void onSelected(int index) {
                        if (index == -1) {
                            //nop
                        } else {
                            applySetSelection(index);
                        }
                    }
                });
                break;
            case R.id.textViewConditionTestCourse:
                // This local SyncController hides the controller field inside this case.
                SyncController controller = new SyncController(context);
                final ArrayList<Procedure> data = controller.loadRecords();
                final ArrayList<String> names = new ArrayList<>();
                names.add(context.getString(R.string.WD_NM_14));
                for (Procedure procedure : data) {
                    names.add(procedure.getTitle());
                }
                // An empty Procedure goes at the head of data to match "none" at the head of
                // names, so index i in the popup picks names.get(i) and data.get(i) together.
                data.add(0, new Procedure());
                new SelectionPopup(alertView.getChildView(), context, activity, names, v.getId(), new SelectionPopup.SelectionListener() {
                    @Override
                    public void onSelected(int index) {
                        if (index == -1) {
                            //nop
                        } else {
                            //テストコースを保持しておく
                            conditions.setLocation(names.get(index));
                            conditions.setConfig(data.get(index));
                            testCourseView.setText(names.get(index));
                        }
                    }
                });
                break;
            case R.id.textViewConditionGroup:
                // リストから描画
                groupList.clear();
                // Collapses duplicate labels while keeping first-seen order, so "none" from the
                // placeholder stays at index 0.
                for (Reading tag : points) {
                    if (!groupList.contains(tag.getLabel())) {
                        groupList.add(tag.getLabel());
                    }
                }
                new SelectionPopup(alertView.getChildView(), context, activity, groupList,v.getId(), groupSelectListener);
                break;
            default:
                break;
        }
    }
    /**
     * Stores the chosen group name and gathers into indices the gain of every points entry with
     * that label, so a label shared by several entries yields several gains. Because the set and
     * point choices are filtered by group, both are reset to "none" and the samples list is
     * emptied.
     */
    private SelectionPopup.SelectionListener groupSelectListener = new SelectionPopup.SelectionListener() {
        @Override
        public void onSelected(int index) {
            if(index != -1){
                String groupName = groupList.get(index);
                conditions.setSource(groupName);
                groupView.setText(groupName);
                //リスト条件
                conditions.getIndices().clear();
                for(int i = 0; i < points.size();i++){
                    if(points.get(i).getLabel().equals(groupName)){
                        conditions.getIndices().add(points.get(i).getGain());
                    }
                }
                setView.setText(context.getString(R.string.WD_NM_14));
                conditions.getSamples().clear();
                pointView.setText(context.getString(R.string.WD_NM_14));
                conditions.getTags().clear();
                conditions.getTags().add(0,context.getString(R.string.WD_NM_14));
            }else{
                //nop
            }
        }
    };
    /**
     * Copies into conditions the widget values that no popup callback has written, then hands that
     * same object to the listener and closes the dialog. Test course, group, indices, samples and
     * tags come from their callbacks and are not read from the views here.
     */
    private AlertView.ButtonClickListener buttonClickListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            String startDate = startDateView.getText().toString();
            String endDate = endDateView.getText().toString();
            // The start and end dates go into the name and owner fields, and the min and max
            // values into created and updated, matching where setConditions reads them.
            conditions.setName(startDate);
            conditions.setOwner(endDate);
            conditions.setCode(setView.getText().toString());
            conditions.setMemo(pointView.getText().toString());
            conditions.setCreated(minEdit.getText().toString());
            conditions.setUpdated(maxEdit.getText().toString());
            conditions.setLocked(passBox.isChecked());
            conditions.setArchived(carefulBox.isChecked());
            conditions.setHidden(failureBox.isChecked());
            conditions.setSynced(trashBox.isChecked());

            if (listener != null) {
                listener.onConditionsChanged(conditions);
            }
            alertView.dismiss();
        }
    };
    /**
     * Shared by both number fields. onTextChanged tells them apart by comparing the hash code of
     * each field's text with that of the changed text, then shows that field's clear button when
     * it has text and hides it when it is empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(maxEdit.getText().hashCode() == s.hashCode()){
                if(!TextUtils.isEmpty(maxEdit.getText())){
                    setDeleteButtonVisible(maxDeleteButton,true);
                }else{
                    setDeleteButtonVisible(maxDeleteButton,false);
                }
            }else if(minEdit.getText().hashCode() == s.hashCode()){
                if(!TextUtils.isEmpty(minEdit.getText())){
                    setDeleteButtonVisible(minDeleteButton,true);
                }else{
                    setDeleteButtonVisible(minDeleteButton,false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
