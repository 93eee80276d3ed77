/*
 * Builds and runs the search-condition editing dialog inside an AlertView, editing a copy of a
 * Project that showConditions supplies and then passing that copy to ConditionsListener when OK is
 * pressed. The constructor inflates the layout, wires the views and preloads group choices. Each
 * clickable field then opens a ChoiceDialog, MultiChoiceDialog or DatePickerDialog, and the
 * callback writes its choice into both the shared project field and the matching view. Choice
 * lists are rebuilt from MeasureQueryBuilder on every click, so the set and point lists depend on
 * the group and set texts showing at that moment. showConditions must run before any selection or
 * OK handler, because they all dereference project.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.analysis;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.MultiChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;

/**
 * 検索条件編集ダイアログをまとめたクラス。
 * ダイアログ自体はAlertViewで表示し、本クラスは
 * 入力項目ごとの選択ロジック（選択肢生成・入力変換）を担う。
 */
public class ConditionEditView implements View.OnClickListener {

    /**
     * 条件確定時に結果を受け取るコールバック。
     */
    public interface ConditionsListener {
        /**
         * Receives the edited copy held by this view, not the object that was passed to
         * showConditions.
         */
        void onConditionsChanged(Project conditions);
    }

    // -------------------------------
    // 内部保持用のデータ構造
    // -------------------------------
    private ArrayList<String> pointItems = new ArrayList<>();
    /**
     * setItems and pointItems hold the labels of the most recently opened set and point dialogs,
     * so a callback index maps straight back into them: index 0 is the WD_NM_14 string, the sorted
     * names follow, and the last entry is an empty string.
     */
    private ArrayList<String> setItems = new ArrayList<>();
    /**
     * Maps each set name to its items, reloaded from getGroupedPoints whenever the set field is
     * clicked; onSetSelected looks the chosen label up here.
     */
    private HashMap<String, ArrayList<Item>> setPointMap = new HashMap<>();
    /**
     * Maps each point name to its items, reloaded from getGroupedPointsFiltered whenever the point
     * field is clicked; applyPoints copies the selected entries out of it.
     */
    private HashMap<String, ArrayList<Item>> pointMap = new HashMap<>();

    private Activity activity;
    private Context context;

    // -------------------------------
    // UI要素
    // -------------------------------
    private static AlertView dialogFrame; // 親ダイアログ
    private TextView startDateView;   // 開始日時
    private TextView endDateView;     // 終了日時
    private TextView setView;         // セット名
    private TextView pointView;       // 測定ポイント
    private TextView testCourseView;  // 試験コース
    private TextView groupView;       // グループ

    /**
     * saveConditions stores these as project flags: pass to locked, careful to archived, failure
     * to hidden, trash to synced; nonDateCheck only clears the date texts and is never saved.
     */
    private CheckBox failureCheck;
    private CheckBox passCheck;
    private CheckBox carefulCheck;
    private CheckBox trashCheck;
    private CheckBox nonDateCheck;

    /**
     * Both are stored as raw strings, min in created and max in updated; their clear buttons are
     * shown only while the field has focus and holds text.
     */
    private EditText maxEdit;
    private EditText minEdit;
    private ImageButton maxDeleteButton;
    private ImageButton minDeleteButton;

    private Button okButton;

    private ConditionsListener listener;

    // -------------------------------
    // モデル／データ
    // -------------------------------
    private ArrayList<Reading> groupItems;
    private ArrayList<String> groupLabels;

    // -------------------------------
    // ヘルパ
    // -------------------------------
    private MeasureQueryBuilder dataProvider;
    private MeasurePointController listSorter;

    // -------------------------------
    // 一時変数
    // -------------------------------
    private int year;
    /**
     * One-based month of the last picked date, unlike the zero-based value that DatePicker
     * reports.
     */
    private int month;
    private int day;

    // 検索条件
    private Project project;

    // -------------------------------
    // コンストラクタ
    // -------------------------------
    public ConditionEditView(
            View parentView,
            Context context,
            Activity activity,
            ConditionsListener listener) {

        // ベースAlertViewの生成
        dialogFrame = new AlertView(context, activity);
        // Every findViewById below reads from the frame's child view, so the layout is shown in
        // the frame first.
        dialogFrame.show(parentView,
                R.layout.layout_conditions_change,
                context.getResources().getString(R.string.WD_BTN_18),
                16);

        this.context = context;
        this.activity = activity;

        // 各UI部品の取得とイベント登録
        startDateView = (TextView) dialogFrame.getChildView().findViewById(R.id.textViewConditionDateTimeStart);
        endDateView = (TextView) dialogFrame.getChildView().findViewById(R.id.textViewConditionDateTimeEnd);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);

        setView = (TextView) dialogFrame.getChildView().findViewById(R.id.textViewConditionSet);
        setView.setOnClickListener(this);

        pointView = (TextView) dialogFrame.getChildView().findViewById(R.id.textViewConditionPoint);
        pointView.setOnClickListener(this);

        testCourseView = (TextView) dialogFrame.getChildView().findViewById(R.id.textViewConditionTestCourse);
        testCourseView.setOnClickListener(this);

        groupView = (TextView) dialogFrame.getChildView().findViewById(R.id.textViewConditionGroup);

        failureCheck = dialogFrame.getChildView().findViewById(R.id.checkBoxFailure);
        passCheck = dialogFrame.getChildView().findViewById(R.id.checkBoxConditionPass);
        carefulCheck = dialogFrame.getChildView().findViewById(R.id.checkBoxBeCareful);
        trashCheck = dialogFrame.getChildView().findViewById(R.id.checkBoxTrashBox);
        nonDateCheck = dialogFrame.getChildView().findViewById(R.id.checkBoxNonDate);

        maxEdit = dialogFrame.getChildView().findViewById(R.id.editTextConditionResultHigh);
        minEdit = dialogFrame.getChildView().findViewById(R.id.editTextConditionResultLow);

        maxDeleteButton = dialogFrame.getChildView().findViewById(R.id.imageButtonMaxTextDelete);
        minDeleteButton = dialogFrame.getChildView().findViewById(R.id.imageButtonMinTextDelete);

        // テキストのクリアボタンを設定
        attachClearButton(maxEdit, maxDeleteButton);
        attachClearButton(minEdit, minDeleteButton);
        bindClearAction(maxDeleteButton, maxEdit);
        bindClearAction(minDeleteButton, minEdit);

        // Of these checkboxes, onClick has a case only for nonDateCheck; the others are read when
        // OK is pressed.
        failureCheck.setOnClickListener(this);
        passCheck.setOnClickListener(this);
        carefulCheck.setOnClickListener(this);
        trashCheck.setOnClickListener(this);
        nonDateCheck.setOnClickListener(this);

        okButton = (Button) dialogFrame.getChildView().findViewById(R.id.buttonChangeConditionOk);
        okButton.setOnClickListener(this);

        // 外部通知用のコールバック
        this.listener = listener;

        // リスト類の初期化
        groupItems = new ArrayList<>();
        groupLabels = new ArrayList<>();
        dataProvider = new MeasureQueryBuilder(context);
        listSorter = new MeasurePointController(this.context);

        // グループ選択肢
        Reading groupReading = new Reading();
        // The first group choice carries the WD_NM_14 label and gain 0, so choosing it in
        // groupSelectListener puts 0 into the project indices.
        groupReading.setGain(0);
        groupReading.setChannel(0);
        groupReading.setLabel(this.context.getResources().getString(R.string.WD_NM_14));
        groupItems.add(groupReading);
        groupLabels.add(this.context.getResources().getString(R.string.WD_NM_14));

        // clone is a shallow copy of the provider's list, so appending here leaves that list
        // unchanged.
        ArrayList<Reading> loadedGroups = (ArrayList<Reading>) dataProvider.getGroupUsers().clone();
        // グループがある場合のみ選択可能にする
        if (loadedGroups.size() > 0) {
            groupView.setOnClickListener(this);
            for (int i = 0; i < loadedGroups.size(); i++) {
                groupItems.add(loadedGroups.get(i));
                groupLabels.add(loadedGroups.get(i).getLabel());
            }
        }
    }

    // -------------------------------
    // プライベートヘルパー
    // -------------------------------
    /**
     * 複数選択された測定ポイント名をカンマ区切りの文字列に変換。
     */
    private String joinPoints() {
        // Joins the project tags with commas and no trailing separator, e.g. tags P1, P2, P3 give
        // "P1,P2,P3", and an empty tag list gives "".
        String label = "";
        ArrayList<String> pointTags = project.getTags();
        for (int i = 0; i < pointTags.size(); i++) {
            label += pointTags.get(i);
            if (pointTags.size() - 1 > i) {
                label += ",";
            }
        }
        return label;
    }

    /**
     * 日付選択用DatePickerを準備して表示。
     */
    private void showDatePicker(int viewId) {
        // The picker opens on today's date unless the target field already holds a date.
        final Calendar cal = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dpView, int selectedYear, int monthOfYear, int dayOfMonth) {
                        year = selectedYear;
                        // DatePicker months are zero-based, so one is added before formatting.
                        month = monthOfYear + 1;
                        day = dayOfMonth;
                        switch (viewId) {
                            case R.id.textViewConditionDateTimeStart:
                                // %02d zero-pads month and day, which keeps the text in the form
                                // that the parsing below expects.
                                startDateView.setText(String.format("%d-%02d-%02d", year, month, day));
                                break;
                            case R.id.textViewConditionDateTimeEnd:
                                endDateView.setText(String.format("%d-%02d-%02d", year, month, day));
                                break;
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // 既存の日付文字列から年月日を抽出してデフォルト値に設定
        String dateText;
        // An empty field keeps today's date as the default and skips parsing.
        if (viewId == R.id.textViewConditionDateTimeStart && !TextUtils.isEmpty(startDateView.getText())) {
            dateText = startDateView.getText().toString();
        } else if (viewId == R.id.textViewConditionDateTimeEnd && !TextUtils.isEmpty(endDateView.getText())) {
            dateText = endDateView.getText().toString();
        } else {
            datePickerDialog.show();
            return;
        }
        // Year is the text before the first '-', month the text between the first and last '-',
        // and day the text after the last '-'.
        int yearText = Integer.parseInt(dateText.substring(0, dateText.indexOf("-")));
        // One is subtracted because updateDate takes a zero-based month, e.g. a month part of 04
        // becomes 3.
        int monthText = Integer.parseInt(dateText.substring(dateText.indexOf("-") + 1, dateText.lastIndexOf("-"))) - 1;
        int dayText = Integer.parseInt(dateText.substring(dateText.lastIndexOf("-") + 1));
        datePickerDialog.updateDate(yearText, monthText, dayText);
        datePickerDialog.show();
    }

    /**
     * フォーカス時のみ表示されるクリアボタンを追加します。
     */
    private void attachClearButton(final EditText editText, final ImageButton clearButton) {
        // A focused field with text shows its clear button immediately; after that, the shared
        // textWatcher keeps the button in step with later edits.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(editText.getText())) {
                        setButtonVisible(clearButton, true);
                    }
                    // Attaching the watcher only on focus means text set by code while the field
                    // is unfocused, such as in showConditions, does not toggle the button.
                    editText.addTextChangedListener(textWatcher);
                } else {
                    // Removing the watcher on blur stops an unfocused field from sending it
                    // changes, and the button is hidden.
                    editText.removeTextChangedListener(textWatcher);
                    setButtonVisible(clearButton, false);
                }
            }
        });
    }

    /**
     * クリアボタンを押した際にEditTextの内容を消去します。
     */
    private void bindClearAction(final ImageButton clearButton, final EditText editText) {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text makes the attached watcher see an empty field and hide the
                // button.
                editText.setText(null);
            }
        });
    }

    /**
     * クリアボタンの表示/非表示を切り替えます。
     */
    private void setButtonVisible(final ImageButton clearButton, boolean visible) {
        if (visible) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * One watcher serves both fields, so onTextChanged works out which field changed before
     * toggling that field's button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The changed text is matched to a field by comparing its hashCode with the hashCode
            // of each field's Editable.
            if (maxEdit.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(maxEdit.getText())) {
                    setButtonVisible(maxDeleteButton, true);
                } else {
                    setButtonVisible(maxDeleteButton, false);
                }
            } else if (minEdit.getText().hashCode() == s.hashCode()) {
                if (!TextUtils.isEmpty(minEdit.getText())) {
                    setButtonVisible(minDeleteButton, true);
                } else {
                    setButtonVisible(minDeleteButton, false);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void applyPoints(ArrayList<Integer> selectedIndexes){
        // The tags are rebuilt from scratch, so they end up listing exactly the chosen point
        // names.
        project.getTags().clear();
        HashMap<String, ArrayList<Item>> steps = new HashMap<>();
        for (Integer index :
                selectedIndexes) {
            String tag = pointItems.get(index);
            project.getTags().add(tag);
            // Only selections that have an entry in pointMap are added to the grouped samples; a
            // label with no entry is kept as a tag only.
            if (pointMap.size() != 0) {
                ArrayList<Item> points = pointMap.get(tag);
                if (points != null) {
                    steps.put(tag, points);
                }
            }
        }

        // Example: with pointItems [WD_NM_14, P1, P2, ""] and a selection of [1, 2], the tags
        // become P1 and P2, steps holds both of their item lists, and the field shows "P1,P2".
        project.setSamplesByGroup(steps);
        String label = joinPoints();
        pointView.setText(label);
    }

    private void saveConditions(){
        String startDate = startDateView.getText().toString();
        String endDate = endDateView.getText().toString();
        // The project's generic fields hold the conditions: start date in name, end date in owner,
        // set in code, point label in memo.
        project.setName(startDate);
        project.setOwner(endDate);

        project.setCode(setView.getText().toString());
        project.setMemo(pointView.getText().toString());
        project.setCreated(minEdit.getText().toString());
        project.setUpdated(maxEdit.getText().toString());
        // Group and test course are not read here, because their choice callbacks already wrote
        // them into project.
        project.setLocked(passCheck.isChecked());
        project.setArchived(carefulCheck.isChecked());
        project.setHidden(failureCheck.isChecked());
        project.setSynced(trashCheck.isChecked());
        // The listener is optional; the dialog closes whether or not a listener is set.
        if (listener != null) {
            listener.onConditionsChanged(project);
        }
        // dismiss works through the static dialogFrame, which is the frame that the most recent
        // constructor call created.
        dialogFrame.dismiss();
    }

    private void onSetSelected(int index){
        setView.setText(setItems.get(index));

        // Choosing a set resets the point choice to the single WD_NM_14 tag, since the earlier
        // points may not belong to the new set.
        pointView.setText(context.getString(R.string.WD_NM_14));
        project.getTags().clear();
        project.getTags().add(0, context.getString(R.string.WD_NM_14));
        ArrayList<String> point = new ArrayList<>();
        point.add(context.getString(R.string.WD_NM_14));

        // With no loaded sets the tags are left empty; otherwise the samples become the chosen
        // set's items, and a label with no map entry clears them.
        if (setPointMap.size() == 0) {
            project.getTags().clear();
        } else {
            ArrayList<Item> steps = setPointMap.get(setView.getText().toString());
            if (steps != null) {
                project.setSamples(steps);
            } else {
                project.getSamples().clear();
            }
        }
    }

    private void clearDates(){
        // Only a check clears the dates; unchecking leaves the fields empty until new dates are
        // picked.
        if (nonDateCheck.isChecked()) {
            startDateView.setText("");
            endDateView.setText("");
        }
    }

    // -------------------------------
    // 公開メソッド
    // -------------------------------
    /**
     * ダイアログ内に現在の条件を反映させる。
     * @param project 入力フィールドへ表示する条件
     */
    public void showConditions(Project project) {
        try {
            // Edits go to the object returned by copy, and that object is what the listener later
            // receives; if copy throws, the trace is printed and project keeps its earlier value.
            this.project = project.copy();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Each field shows the project value that saveConditions later writes it back to, using
        // the same field mapping.
        startDateView.setText(this.project.getName());
        endDateView.setText(this.project.getOwner());
        setView.setText(this.project.getCode());
        pointView.setText(joinPoints());
        testCourseView.setText(this.project.getLocation());
        groupView.setText(this.project.getSource());
        minEdit.setText(this.project.getCreated());
        maxEdit.setText(this.project.getUpdated());
        // nonDateCheck is not set here, because project holds no value for it.
        passCheck.setChecked(this.project.isLocked());
        failureCheck.setChecked(this.project.isHidden());
        carefulCheck.setChecked(this.project.isArchived());
        trashCheck.setChecked(this.project.isSynced());


    }

    // -------------------------------
    // イベントハンドラ
    // -------------------------------
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.textViewConditionDateTimeStart:
            // Picking a date unchecks nonDateCheck, so a chosen date is not wiped by a later
            // clearDates call.
            case R.id.textViewConditionDateTimeEnd:
                // 日付未入力にチェックが入っている状態で、日付を選択した場合
                nonDateCheck.setChecked(false);
                // 日付選択ダイアログの呼び出し
                showDatePicker(v.getId());
                break;
            // clearDates runs after the click has already toggled the box, so it reads the new
            // checked state.
            case R.id.checkBoxNonDate:
                // 日付未入力で日付情報を抹消する
                clearDates();
                break;

            case R.id.textViewConditionSet:
                // The list is refilled on each click so that it reflects the group currently
                // shown.
                setItems.clear();       // 選択肢のクリア
                // Sets are loaded for the logged-in user and filtered by the group text that is
                // showing.
                setPointMap = dataProvider.getGroupedPoints(AppPrefs.getInstance().getLoginUserSeq(context), groupView.getText().toString());
                ArrayList<String> setNames = new ArrayList<>();
                for (Map.Entry<String, ArrayList<Item>> entry : setPointMap.entrySet()) {
                    setNames.add(entry.getKey());
                }
                // ソート
                setNames = listSorter.sortStrings(setNames);

                // The WD_NM_14 entry goes first and the empty entry last, so in a dialog with n
                // sets, index 0 and index n + 1 are these extra entries.
                setItems.add(context.getString(R.string.WD_NM_14));
                for (String set : setNames) {
                    setItems.add(set);
                }
                setItems.add("");

                new ChoiceDialog(dialogFrame.getChildView(), context, activity, setItems, -1, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {
                        // A result of -1 is ignored and leaves the current set unchanged.
                        if (which != -1) {
                            onSetSelected(which);
                        }
                    }
                });

                break;
            case R.id.textViewConditionGroup:
                // グループ選択ダイアログの呼び出し
                labels.clear();       // 選択肢のクリア
                for (Reading measureSet : groupItems) {
                    // Groups that share a label appear once, but groupSelectListener still gathers
                    // the gains of every group with that label.
                    if (!labels.contains(measureSet.getLabel())) labels.add(measureSet.getLabel()); // 同じグループ名は加えない
                }
                new ChoiceDialog(dialogFrame.getChildView(), context, activity, labels, v.getId(), groupSelectListener);
                break;
            case R.id.textViewConditionTestCourse:
                // 試験コース選択ダイアログの呼び出し

                final ArrayList<Procedure> labels = new SyncController(context).loadRecords();
                // names and labels are indexed together: names gets the WD_NM_14 entry at 0, and
                // labels gets an empty Procedure inserted at 0 below so the indices line up.
                final ArrayList<String> names = new ArrayList<>();
                names.add(context.getString(R.string.WD_NM_14));
                for (Procedure label : labels) {
                    names.add(label.getTitle());
                }
                // Without this insert, every chosen title would pair with the Procedure one
                // position after it.
                labels.add(0, new Procedure());


                new ChoiceDialog(dialogFrame.getChildView(), context, activity, names, v.getId(), new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int which) {
                        if (which != -1) {
                            // The title becomes the location, and the matching Procedure, empty
                            // for index 0, becomes the config.
                            project.setLocation(names.get(which));
                            project.setConfig(labels.get(which));
                            testCourseView.setText(names.get(which));
                        }
                    }
                });

                break;

            case R.id.textViewConditionPoint:
                pointItems.clear();       // 選択肢のクリア
                // Points are filtered by both the current set text and the current group text.
                pointMap = dataProvider.getGroupedPointsFiltered(
                        AppPrefs.getInstance().getLoginUserSeq(context),
                        setView.getText().toString(),
                        groupView.getText().toString()
                );
                ArrayList<String> pointNames = new ArrayList<>();
                for (Map.Entry<String, ArrayList<Item>> entry : pointMap.entrySet()) {
                    pointNames.add(entry.getKey());
                }
                // ソート
                pointNames = listSorter.sortStrings(pointNames);

                // 先頭に共通の選択肢を加える
                pointItems.add(0, context.getString(R.string.WD_NM_14));
                for (String point : pointNames) {
                    pointItems.add(point);
                }
                pointItems.add("");

                new MultiChoiceDialog(dialogFrame.getChildView(), context, activity, pointItems, new MultiChoiceDialog.MultiChoiceListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selected) {
                        // An empty selection leaves the tags and samples as they were.
                        if(selected.size() == 0) return;

                        // 先頭項目が含まれる場合は先頭項目のみの選択とする
                        if (selected.indexOf(0) != -1) {
                            selected = new ArrayList<>();
                            selected.add(0);
                        }

                        applyPoints(selected);
                    }
                });
                break;
            // Writes every field back into project, notifies the listener and closes the dialog.
            case R.id.buttonChangeConditionOk:
                // 条件を保存してダイアログを閉じる
                saveConditions();
                break;
        }
    }


    /**
     * Holds the group choice labels, deduplicated by the group-field click, so the indices in
     * groupSelectListener map into it.
     */
    private ArrayList<String> labels = new ArrayList<>();

    /**
     * Stores the chosen group and its gains in the project, then resets the set and point fields,
     * because both were loaded under the previous group.
     */
    private ChoiceDialog.OnChoiceListener groupSelectListener = new ChoiceDialog.OnChoiceListener() {
        @Override
        public void onChoice(int which) {
            if (which == -1) return;

            String group = labels.get(which);
            project.setSource(group);
            groupView.setText(group);

            // Every groupItems entry whose label matches adds its gain, so a label shared by two
            // groups adds two indices, and the WD_NM_14 entry adds 0.
            project.getIndices().clear();
            for (int i = 0; i < groupItems.size(); i++) {
                if (groupItems.get(i).getLabel().equals(group)) {
                    project.getIndices().add(groupItems.get(i).getGain());
                }
            }

            // セット名と測定ポイントを初期状態に戻す
            setView.setText(context.getString(R.string.WD_NM_14));
            // The set and point are reset to WD_NM_14, just as onSetSelected resets the point when
            // the set changes.
            project.getSamples().clear();
            pointView.setText(context.getString(R.string.WD_NM_14));
            project.getTags().clear();
            project.getTags().add(0, context.getString(R.string.WD_NM_14));
        }
    };
}
