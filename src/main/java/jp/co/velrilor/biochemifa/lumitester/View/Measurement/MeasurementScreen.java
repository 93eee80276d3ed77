/*
 * Shows device measurement results in an AlertView dialog, one page at a time. For each result the
 * user picks a point set, a measurement point and a measurer, and can edit remarks and a discard
 * flag. On confirm, every page's Result is stored through MeasurementController. The constructor
 * runs in one of two modes. Given a list of results, it builds one Slot per result and shows the
 * first at once. Given null, it disables the pickers and starts a data sequence on LumiTesterLink,
 * then adds a Slot for each result that arrives in onMeasurement. Pages share the slots list,
 * currentIndex and the name lists. Button texts double as lookup keys, so a point set must be
 * shown before its points can be resolved. UI work from device callbacks is posted to a Handler.
 */
package jp.co.velrilor.biochemifa.lumitester.View.Measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurePointController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurementController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.View.alert.SelectionPopup;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

public class MeasurementScreen implements View.OnClickListener{
    private AlertView alertView;
    // layout
    private TextView titleText;
    private TextView rluNumberText;
    private TextView dateText;
    private ImageView judgmentIcon;
    private TextView judgmentText;
    private Button pointSetButton;
    private Button pointButton;
    private Button measurerButton;
    private EditText remarksEdit;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private CheckBox trashCheckBox;
    private TextView measurementKindText;
    private ImageView retryIcon;
    private TextView measurementNoLabel;
    private TextView measurementNoText;
    private TextView stepNoLabel;
    private TextView stepNoText;
    private TextView testCourseLabel;
    private TextView testCourseText;
    private ConstraintLayout measurementNoLayout;
    private ConstraintLayout testCourseLayout;
    private ConstraintLayout stepNoLayout;

    private Context context;
    private Activity activity;
    private Listener listener;
    private LumiTesterLink communicator;
    private MeasurementController measurementStore;
    private MeasurePointController pointProvider;
    private int currentIndex;
    private ArrayList<String> pointSetNames;
    private HashMap<Integer, ArrayList<String>> pointsByMeasurer;
    private ArrayList<Slot> slots;
    private MeasurerController measurerProvider;
    private ArrayList<String> measurerNames;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this screen, so posted
     * Runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Counts results received through onMeasurement; onRangeError resets it to zero.
     */
    private int receivedCount;
    /**
     * Set from onRangeError's count, and compared with receivedCount to decide when the title
     * switches to its finished text.
     */
    private int expectedCount;
    private boolean isBatchMode;
    /**
     * Index into pointSetNames of a point set preset for every result, or -1 when none is preset.
     */
    private int initialIndex = -1;

    /**
     * Page state for one result: the Result itself, the chosen positions in pointSetNames, in the
     * point list and in measurerNames (-1 when none), and an edited flag. When edited is true,
     * showSlot keeps the stored description and selectPoint recomputes the judgment from the
     * ratio.
     */
    private class Slot {
        private Result measurement;
        private int pointSetIndex;
        private int pointIndex;
        private int measurerIndex;
        private boolean edited = false;

        public Result getMeasurement() {
            return measurement;
        }
        public void setPointSetIndex(int index) {
            pointSetIndex = index;
        }
        public void setMeasurement( Result measurement ) {
            this.measurement = measurement;
        }
        public void setEdited(boolean f) { edited = f; }

        public int getPointSetIndex() {
            return pointSetIndex;
        }
        public void setPointIndex(int index) {
            pointIndex = index;
        }
        public int getPointIndex() {
            return pointIndex;
        }
        public void setMeasurerIndex(int index) {
            measurerIndex = index;
        }
        public int getMeasurerIndex() {
            return measurerIndex;
        }
        public boolean isEdited() {
            return edited;
        }
    }

    /**
     * Callback to the owner: onConfirm after results are stored, onCancel when the dialog is
     * closed or a range error is cancelled.
     */
    public interface Listener {
        void onConfirm();
        void onCancel();
    }

    /**
     * Shows the layout at once, binds every view, connects to the device and loads the point sets
     * and measurers. Then it builds slots from the given results, or asks the device for data when
     * results is null.
     */
    public MeasurementScreen(View view, Context context, Activity activity
            , ArrayList<String> titleList
            , int initialIndex
            , ArrayList<Result> measurements
            , String title, Listener listener) {
        // create AlertView
        alertView = new AlertView(context, activity
                , alertClickListener
        );
        // The AlertView must be shown before the getChildView lookups below, since every view is
        // found inside its child layout.
        alertView.show( view, R.layout.layout_sync
                , context.getResources().getString( R.string.WD_SEL_03 )
                , 16);// AlertViewにレイアウトとタイトルを設定する

        // initilize
        this.context = context;
        this.activity = activity;
        this.listener = listener;

        // create layout
        this.titleText = (TextView) alertView.getChildView().findViewById(R.id.textViewSyncTitle);
        this.rluNumberText = (TextView) alertView.getChildView().findViewById(R.id.textViewRluNumber);
        this.dateText = (TextView) alertView.getChildView().findViewById(R.id.textViewMeasurementDateNumber);
        this.judgmentIcon = (ImageView) alertView.getChildView().findViewById(R.id.imageViewJudgmentIcon);
        this.judgmentText = (TextView) alertView.getChildView().findViewById(R.id.textViewJudgment);
        this.pointSetButton = (Button) alertView.getChildView().findViewById(R.id.buttonChoicePointSet);
        this.pointSetButton.setOnClickListener(this);
        this.pointSetButton.setAllCaps(false);
        this.pointButton = (Button) alertView.getChildView().findViewById(R.id.buttonChoicePoint);
        this.pointButton.setOnClickListener(this);
        this.pointButton.setAllCaps(false);
        this.measurerButton = (Button) alertView.getChildView().findViewById(R.id.buttonChoiceMeasurer);
        this.measurerButton.setOnClickListener(this);
        this.measurerButton.setAllCaps(false);
        this.remarksEdit = (EditText) alertView.getChildView().findViewById(R.id.editTextBiko);
        this.previousButton = (ImageButton) alertView.getChildView().findViewById(R.id.imageButtonPrevious);
        this.previousButton.setOnClickListener(this);
        this.previousButton.setVisibility(View.INVISIBLE);
        this.nextButton = (ImageButton) alertView.getChildView().findViewById(R.id.imageButtonNext);
        this.nextButton.setOnClickListener(this);
        this.nextButton.setVisibility(ImageButton.INVISIBLE);
        this.trashCheckBox = (CheckBox) alertView.getChildView().findViewById(R.id.checkBoxTrash);
        this.trashCheckBox.setOnClickListener(this);
        this.measurementKindText = (TextView) alertView.getChildView().findViewById(R.id.textViewMeasurementKind);
        this.retryIcon = (ImageView) alertView.getChildView().findViewById(R.id.imageViewRetryMeasure);
        this.measurementNoLabel = (TextView) alertView.getChildView().findViewById(R.id.textViewMeasurementNo);
        this.measurementNoText = (TextView) alertView.getChildView().findViewById(R.id.textViewMeasurementNoValue);
        this.stepNoLabel = (TextView) alertView.getChildView().findViewById(R.id.textViewStepNoBar);
        this.stepNoText = (TextView) alertView.getChildView().findViewById(R.id.textViewStepNoValue);
        this.testCourseLabel = (TextView) alertView.getChildView().findViewById(R.id.textViewTestCourseName);
        this.testCourseText = (TextView) alertView.getChildView().findViewById(R.id.textViewTestCourseNameValue);
        this.measurementNoLayout = (ConstraintLayout) alertView.getChildView().findViewById(R.id.constraintLayoutMeasurementNo);
        this.testCourseLayout = (ConstraintLayout) alertView.getChildView().findViewById(R.id.constraintLayoutTestCourseName);
        this.stepNoLayout = (ConstraintLayout) alertView.getChildView().findViewById(R.id.constraintLayoutStepNo);

        // initialize communication feature
        communicator = LumiTesterLink.getInstance();
        // communicatorListener is a field initializer, so it is already set here even though it
        // appears later in the class; instance initializers run before the constructor body.
        communicator.connect( this.context, communicatorListener);

        // initialize controllers
        measurementStore = new MeasurementController(this.context, this.activity);
        pointProvider = new MeasurePointController(this.context);
        AccountController accounts = new AccountController(this.context);
        measurerProvider = new MeasurerController(this.context, accounts.loadUser());

        // read measurement data
        currentIndex = 0;

        // read point sets
        pointsByMeasurer = new HashMap<>();
        pointSetNames = new ArrayList<>();
        if( titleList != null ) {
            // The copy drops the list's first entry, so the given index is shifted down by one.
            // Index 0 (the dropped entry) means no preset. For example, titleList ["X","A","B"]
            // with initialIndex 2 gives pointSetNames ["A","B"] and this.initialIndex 1, which is
            // "B". titleList needs at least one entry, as remove(0) throws on an empty list. When
            // titleList is null, the field keeps its default of -1.
            pointSetNames = (ArrayList<String>) titleList.clone();
            pointSetNames.remove(0);
            if( initialIndex == 0 ){
                this.initialIndex = -1;
            } else{
                this.initialIndex = initialIndex - 1;
            }
        }
        // Must run after pointSetNames is filled, because it loads one point list per name.
        loadPointSets();

        // read measurers
        loadMeasurers();

        // read slots
        if( measurements == null ) {
            // With no results yet, the pickers and the trash box stay disabled until onMeasurement
            // enables them for the first arriving result.
            pointSetButton.setEnabled(false);
            pointButton.setEnabled(false);
            measurerButton.setEnabled(false);
            trashCheckBox.setEnabled(false);

            slots = new ArrayList<>();
            // Results then arrive through communicatorListener.onMeasurement and are appended to
            // the empty slots list.
            communicator.startDataSequence();
        } else {
            slots = new ArrayList<>();
            if( measurements != null ) {
                for( int i = 0; i < measurements.size(); i ++ ) {
                    Slot slot = new Slot();
                    slot.setMeasurement( measurements.get(i) );
                    // A preset point set overwrites every result's name. showSlot then finds that
                    // name in pointSetNames and selects it.
                    if( this.initialIndex != -1 ) {
                        slot.getMeasurement().setName( pointSetNames.get(this.initialIndex) );
                    }
                    // Low status bits set (either 0x01 or 0x02) together with mode 0 mark the slot
                    // as edited. showSlot then leaves the description alone instead of deriving it
                    // from the status bits.
                    if( (slot.getMeasurement().getStatus() & 0x03) != 0
                            && slot.getMeasurement().getMode() == 0)
                        slot.setEdited( true );
                    slots.add( slot );
                }
            }
            if( slots.size() > 0 ) {
                // currentIndex is 0 here, so the first result is shown. The previous arrow stays
                // hidden, as set above.
                showSlot(slots.get(currentIndex));
            }
            // The next arrow is shown only when there is a second page to move to.
            if( slots.size() > 1) {
                nextButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        //タイトルをセット
        titleText.setText(title);
		/* AlertViewのcloseイベントをセットする */
        alertView.setAlertViewCloseEvent(new AlertView.ButtonClickListener() {
            @Override
            public void onButtonClick() {
                communicator.stopDataSequence();
                if( listener != null )
                    listener.onCancel();
            }
        });
    }

    /**
     * Fills the given Result in place with the login user, the device serial number, the current
     * time and date, the model, software and hardware versions, the OS release, the device name
     * and id, and the app version. Name, code, label, display name and comment are blanked, so
     * showSlot takes its defaults for point set, point and measurer. The same object is returned.
     */
    private Result applyDeviceInfo( Result result ) {
        result.setRank(AppPrefs.getInstance().getLoginUserSeq(context));
        result.setName("");
        result.setCode("");
        result.setLabel("");
        result.setDisplayName("");
        result.setReference(communicator.getSerialNumber());
        result.setReferenceRange(DateUtils.formatNow());
        result.setTag(AppUtils.formatVersion( communicator.getModelCode()));
        result.setSubtitle(AppUtils.formatVersion( communicator.getSoftwareVersion()));
        result.setRevision(communicator.getHardwareVersion());
        result.setCategory(DateUtils.today());
        result.setGroup(Build.VERSION.RELEASE);
        result.setRemarks(Build.DEVICE);
        result.setUnitName(AppUtils.getDeviceId());
        result.setUnitSymbol(AppUtils.getAppVersionName(context));
        result.setDecimals(0);
        result.setComment("");

        return result;
    }

    //点検パラメータの読み込み
    private void loadPointSets() {
        // Rebuilds the map so key i holds the point ids of pointSetNames.get(i) for the logged-in
        // user. getPointsForMeasurer depends on this index match.
        pointsByMeasurer.clear();
        int seq = AppPrefs.getInstance().getLoginUserSeq(context);
        for( int i = 0; i < pointSetNames.size(); i ++ ){
            ArrayList<String> points = pointProvider.loadPointIds(seq, pointSetNames.get(i));
            pointsByMeasurer.put(i, points);
        }
    }

    //点検パラメータを選択する
    private void selectPointSet(int index) {
        // Records the chosen index and writes the set's name to the button and to the Result. The
        // point button goes back to its placeholder text and the judgment is cleared, since a
        // point from another set no longer applies.
        slots.get(currentIndex).setPointSetIndex(index);

        //点検パラメータ名をボタンに表示する
        String value = pointSetNames.get(index);
        pointSetButton.setText(value);

        //測定点と判定を初期状態に戻す
        pointButton.setText(R.string.WD_NM_11);
        judgmentIcon.setImageBitmap(null);
        judgmentText.setText("");

        //点検パラメータ名を測定結果に反映する
        slots.get(currentIndex).getMeasurement().setName(value);
    }
    /**
     * Selects the first point set whose name equals the given one. If none matches, neither the
     * slot nor the button changes.
     */
    private void selectPointSetByName(String name){
        for( int i = 0; i < pointSetNames.size(); i++ ){
            if( pointSetNames.get(i).equals(name) ) {
                slots.get(currentIndex).setPointSetIndex(i);
                selectPointSet(slots.get(currentIndex).getPointSetIndex());
                break;
            }
        }
    }

    //測定点を選択する
    private void selectPoint( ArrayList<String> values, int index ) {
        //選択点
        slots.get(currentIndex).setPointIndex(index);
        //選択した測定点をダイアログにセットする
        String code = values.get(index);
        // The point set is taken from the point set button's text below, so that button must
        // already show the set's name.
        pointButton.setText(code);
        Result result = slots.get(currentIndex).getMeasurement();
        //測定点の情報を取得
        ArrayList<Item> points =
                pointProvider.searchMeasurePoints(AppPrefs.getInstance().getLoginUserSeq(context)
                        , pointSetButton.getText().toString(), code);
        // Only the first matching point is used. If the search finds nothing, only the button text
        // and the point index change, and the Result keeps its earlier point data.
        if( points.size() > 0 ) {
            Item point = points.get(0);
            String judge;
            // With no low status bits, or with an edited slot, the judgment is computed from the
            // ratio against the point's scale and offset. Otherwise the description already stored
            // on the Result is kept.
            if((result.getStatus() & 0x03) == 0 || slots.get(currentIndex).isEdited() ) {
                judge = jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay.judgeResult( result.getRatio(), point.getScale(), point.getOffset() );
            } else {
                judge = result.getDescription();
            }
            judgmentIcon.setImageResource(jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay.getResultIcon(judge));
            judgmentText.setText(jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay.getResultText(judge, context));
            //出力
            result.setCode(values.get(index));
            result.setLabel(point.getIconFile());
            result.setDescription(judge);
            result.setMinValue(point.getScale());
            result.setMaxValue(point.getOffset());
            result.setMode(point.getIndex());
            result.setWellCount(point.getSequence());
            slots.get(currentIndex).setMeasurement(result);
        }
    }

    //ページ表示処理
    private void showSlot(Slot slot) {
        Result result = slot.getMeasurement();
        rluNumberText.setText(AppUtils.formatFloat(result.getRatio()));
        Date date = result.getStartedAt();
        dateText.setText(DateUtils.formatDate(date));
        if( !result.getName().equals("") ) {
            selectPointSetByName( result.getName() );
        } else{
            if(initialIndex == -1){
                // No stored name and no preset point set shows the placeholder, and -1 tells the
                // point button's click handler that no set is chosen.
                pointSetButton.setText(R.string.WD_NM_10);
                slot.setPointSetIndex(-1);
            }else{
                pointSetButton.setText(result.getName());
            }
        }
        if( !result.getCode().equals("") ) {
            selectPointByName( result.getCode() );
        } else{
            pointButton.setText(R.string.WD_NM_11);
            slot.setPointIndex(-1);
        }
        String judge = result.getDescription();
        // Only unedited slots take their judgment from the status bits: 0x01 gives "0", 0x02 gives
        // "2" and 0x03 gives "1". Any other combination keeps the stored description. The derived
        // value is also written back to the Result.
        if( !slot.isEdited() ) {
            switch(slot.getMeasurement().getStatus() & 0x03) {
                case 0x01:
                    judge = "0";
                    result.setDescription(judge);
                    break;
                case 0x02:
                    judge = "2";
                    result.setDescription(judge);
                    break;
                case 0x03:
                    judge = "1";
                    result.setDescription(judge);
                    break;
            }
        }
        judgmentIcon.setImageResource(jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay.getResultIcon(judge));
        judgmentText.setText(jp.co.velrilor.biochemifa.lumitester.util.ResultDisplay.getResultText(judge, context));
        String measurerName;
        // With no stored measurer, the placeholder is shown and the saved measurer for the login
        // user is tried. selectMeasurerByName replaces the placeholder only if that name is in
        // measurerNames.
        if( !result.getDisplayName().equals("") ) {
            measurerName = result.getDisplayName();
        } else{
            measurerButton.setText(R.string.WD_NM_43);
            slot.setMeasurerIndex(-1);
            measurerName = AppPrefs.getInstance().getMeasurer( AppPrefs.getInstance().getLoginUserSeq(context), context );
        }
        selectMeasurerByName( measurerName );
        remarksEdit.setText(result.getComment());
        // A flags value of exactly 1 ticks the trash box. saveCurrentSlot writes 1 or 0 back.
        if( result.getFlags() == 1 )
            trashCheckBox.setChecked(true);
        else
            trashCheckBox.setChecked(false);
        // Status bit 4 is checked before the low bits, so a result with both shows the WD_h7_05
        // kind text. In both marked cases an unedited slot shows its stored name and code and
        // makes both buttons non-clickable.
        if( (result.getStatus() & 4) != 0 ) {
            measurementKindText.setVisibility(TextView.VISIBLE);
            measurementKindText.setText(context.getString(R.string.WD_h7_05));
            if( !slot.isEdited() ) {
                pointSetButton.setText(result.getName());
                pointButton.setText(result.getCode());
                pointButton.setClickable(false);
                pointSetButton.setClickable(false);
            }
        } else if( (result.getStatus() & 3) != 0 ) {
            measurementKindText.setVisibility(TextView.VISIBLE);
            measurementKindText.setText(context.getString(R.string.WD_h7_04));
            if( !slot.isEdited() ) {
                pointSetButton.setText(result.getName());
                pointButton.setText(result.getCode());
                pointButton.setClickable(false);
                pointSetButton.setClickable(false);
            }
        } else {
            // Unmarked results make the buttons clickable again, undoing the lock left by an
            // earlier page.
            measurementKindText.setVisibility(TextView.INVISIBLE);
            pointButton.setClickable(true);
            pointSetButton.setClickable(true);
        }
        if( (result.getStatus() & 8) != 0 ) { //リトライ
            retryIcon.setVisibility(ImageButton.VISIBLE);
        } else{
            retryIcon.setVisibility(ImageButton.INVISIBLE);
        }
        //連番
        if( result.getSampleCount() != 0 ) {
            measurementNoLayout.setVisibility( View.VISIBLE );
            measurementNoText.setText(String.valueOf(result.getSampleCount()));
        } else {
            measurementNoLayout.setVisibility(View.GONE);
        }

        // The same bit 4 as above also reveals the step row (channel) and the test course row
        // (operator).
        if( (result.getStatus() & 4) != 0 ) {
            stepNoLayout.setVisibility( View.VISIBLE );
            testCourseLayout.setVisibility(View.VISIBLE);
            stepNoText.setText(String.valueOf(result.getChannel()));
            testCourseText.setText(result.getOperator());
        } else {
            testCourseLayout.setVisibility(View.GONE);
            stepNoLayout.setVisibility(View.GONE);
        }
    }

    //測定者の読み込み
    private void loadMeasurers() {
        // Collects only the user titles. A measurer is later matched and stored by this title.
        ArrayList<Reminder> users = measurerProvider.loadUserList();
        ArrayList<String> values = new ArrayList<>();
        for( int i = 0; i < users.size(); i ++ ) {
            values.add(users.get(i).getTitle());
        }
        measurerNames = (ArrayList<String>) values.clone();
    }
    //測定者を選択する
    private void selectMeasurer( int index) {
        // Keeps the slot index, the button text and the Result's display name in step for the
        // chosen measurer.
        slots.get(currentIndex).setMeasurerIndex(index);
        measurerButton.setText(measurerNames.get(index));
        slots.get(currentIndex).getMeasurement().setDisplayName(measurerNames.get(index));
    }
    /**
     * Searches only the points of the set shown on the point set button and selects the first
     * equal code. With no match, the point is left as it was.
     */
    private void selectPointByName(String code){
        ArrayList<String> points = getPointsForMeasurer();
        for( int i = 0; i < points.size(); i++ ){
            if( points.get(i).equals(code) ) {
                slots.get(currentIndex).setPointIndex(i);
                selectPoint( points, slots.get(currentIndex).getPointIndex());
                break;
            }
        }
    }
    /**
     * Copies the remarks and trash box back into the current Result. It must run before
     * currentIndex changes or before submitting, because showSlot overwrites both views with the
     * next page's values.
     */
    private void saveCurrentSlot() {
        Result result = slots.get(currentIndex).getMeasurement();
        result.setComment(remarksEdit.getText().toString());
        result.setFlags( (byte) ( trashCheckBox.isChecked()? 1: 0 ) );
        slots.get(currentIndex).setMeasurement(result);
    }
    private void selectMeasurerByName(String name) {
        for( int i = 0; i < measurerNames.size(); i++ ){
            if( measurerNames.get(i).equals(name) ) {
                slots.get(currentIndex).setMeasurerIndex(i);
                selectMeasurer( slots.get(currentIndex).getMeasurerIndex());
                break;
            }
        }
    }

    /**
     * Redraws the page at currentIndex and hides the arrows at the ends, which keeps the next and
     * previous clicks inside the list. For example, with 3 slots, index 1 shows both arrows and
     * index 2 hides next.
     */
    private final Runnable updateNavigation = new Runnable() {
        @Override
        public void run() {
            showSlot(slots.get(currentIndex));
            if( currentIndex == 0 ) {
                previousButton.setVisibility(ImageButton.INVISIBLE);
            } else {
                previousButton.setVisibility(ImageButton.VISIBLE);
            }
            if( currentIndex == slots.size() - 1 ) {
                nextButton.setVisibility(ImageButton.INVISIBLE);
            } else {
                nextButton.setVisibility(ImageButton.VISIBLE);
            }
        }
    };

    /**
     * Saves the visible page first so its unsaved edits are included, then stores every slot's
     * Result in page order. Nothing is stored when there are no slots.
     */
    private void submitSlots() {
        if(slots.size() > 0) {
            saveCurrentSlot();
            ArrayList<Result> results = new ArrayList<Result>();
            for( int i = 0; i < slots.size(); i ++ ) {
                results.add(slots.get(i).getMeasurement());
            }
            measurementStore.storeMeasurements((ArrayList<Result>)results.clone() );
        }
    }

    /**
     * Returns a fresh copy of the point ids for the set whose name equals the point set button's
     * text. A placeholder or unknown text gives an empty list.
     */
    private ArrayList<String> getPointsForMeasurer() {
        ArrayList<String> ret = new ArrayList<>();
        for( int i = 0; i < pointSetNames.size(); i ++ ) {
            if( pointSetNames.get(i).equals(pointSetButton.getText().toString()) ) {
                ArrayList<String> points = pointsByMeasurer.get(i);
                for( String c: points ) {
                    ret.add(c);
                }
                break;
            }
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // Each picker opens a SelectionPopup over the dialog. An index of -1 from the popup is
        // ignored, so nothing changes when the popup is closed without a choice.
        switch (v.getId()) {
            case R.id.buttonChoicePointSet: //点検パラメータ
                new SelectionPopup(alertView.getChildView(), context, activity, pointSetNames, v.getId(), new SelectionPopup.SelectionListener() {
                    @Override
                    public void onSelected(int index) {
                        if( index != -1 ) {
                            selectPointSet(index);
                        }
                    }
                });
                break;
            case R.id.buttonChoicePoint: //測定点
                // The point picker opens only after a point set has been chosen for the current
                // page.
                if( slots.get(currentIndex).getPointSetIndex() >= 0 ) {
                    ArrayList<String> points = getPointsForMeasurer();
                    new SelectionPopup(alertView.getChildView(), context, activity, points, v.getId(), new SelectionPopup.SelectionListener() {
                        @Override
                        public void onSelected(int index) {
                            if( index != -1 ) {
                                selectPoint(points, index);
                            }
                        }
                    });
                }
                break;
            case R.id.buttonChoiceMeasurer:
                new SelectionPopup(alertView.getChildView(), context, activity, measurerNames, v.getId(), new SelectionPopup.SelectionListener() {
                    @Override
                    public void onSelected(int index) {
                        if( index != -1 ) {
                            selectMeasurer(index);
                        }
                    }
                });
                break;
            case R.id.imageButtonNext:
                // The current page is saved before the index moves. The redraw is posted to the
                // handler rather than run directly.
                saveCurrentSlot();
                currentIndex += 1;
                handler.post(updateNavigation);
                break;
            case R.id.imageButtonPrevious:
                saveCurrentSlot();
                currentIndex -= 1;
                handler.post(updateNavigation);
                break;
        }
    }

    /**
     * Confirm path: stops the device sequence, stores all pages, notifies the owner, then closes
     * the dialog.
     */
    private AlertView.ButtonClickListener alertClickListener = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
            communicator.stopDataSequence();
            submitSlots();
            if( listener != null )
                listener.onConfirm();
            alertView.dismiss();
        }
    };

    private LumiTesterLink.DeviceCallback communicatorListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onRangeReceived(int range) {

        }

        // Code 0 with a count of 0 means no data. Code 0 with a positive count switches to batch
        // mode, records the expected count and clears the slots without showing a dialog. Any
        // other code shows the same error dialog as no data; cancelling it closes the screen and
        // reports cancel.
        @Override
        public void onRangeError(int code, int count) {
            receivedCount = 0;
            MessageDialog ErrDialog;
            if( code == 0 ) {
                if( count == 0 ) {
                    ErrDialog = new MessageDialog("", activity.getResources().getString(R.string.WD_ERR_20), new MessageDialog.MessageDialogListener() {
                        @Override
                        public void onConfirmed() {
                        }

                        @Override
                        public void onCancelled() {
                            alertView.dismiss();
                            if( listener != null )
                                listener.onCancel();
                        }
                    });
                } else {
                    isBatchMode = true;
                    expectedCount = count;
                    slots = new ArrayList<>();
                    return;
                }
            } else {
                ErrDialog = new MessageDialog("", activity.getResources().getString(R.string.WD_ERR_20), new MessageDialog.MessageDialogListener() {
                    @Override
                    public void onConfirmed() {
                    }

                    @Override
                    public void onCancelled() {
                        alertView.dismiss();
                        if( listener != null )
                            listener.onCancel();
                    }
                });
            }
            ErrDialog.show(activity.getFragmentManager(), "dialog");
        }

        @Override
        public void onLampStateChanged(boolean state) {

        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onSetupComplete(int measurement, int between, int unit, int interval) {

        }

        @Override
        public void onTimeout(int code) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int second) {

        }

        // The title change is posted to the handler, while the error dialog is shown directly from
        // this callback. Both dialog buttons leave the screen open.
        @Override
        public void onStop() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    titleText.setText(R.string.WD_h7_02);
                }
            });
            //ダイアログ表示
            MessageDialog ErrDialog = new MessageDialog("", activity.getResources().getString(R.string.WD_ERR_27), new MessageDialog.MessageDialogListener() {
                @Override
                public void onConfirmed() {
                }

                @Override
                public void onCancelled() {
                }
            });
            ErrDialog.show(activity.getFragmentManager(), "dialog");
        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onProgress(int index, int second) {

        }

        @Override
        public void onMeasurementReceived(Result measurement) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onStepFailed(int channel, int reason) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onBatchCount(int count) {

        }

        @Override
        public void onBatchProgress(int index, int data) {

        }

        @Override
        public void onLiveModeChanged(boolean enabled) {

        }

        @Override
        public void onFlagReceived(int index, boolean value) { }

        @Override
        public void onFlagValueReceived(int index, boolean value, int data) { }

        @Override
        public void onFlagsReceived(int field, boolean failure, int origin, int destination) { }

        @Override
        public void onCheckResult(int index, boolean result) {

        }

        // Only informs the user. The dialog has no listener, so the screen stays open.
        @Override
        public void onDisconnected() {
            MessageDialog dialog = new MessageDialog("",context.getResources().getString( R.string.WD_COMM_STATE_05 ) , null );
            dialog.show(activity.getFragmentManager(),"dialog");
        }

        // Runs once per result from the device. Each result is stored immediately on arrival, as
        // well as again with all pages on confirm.
        @Override
        public void onMeasurement(Result result) {
            receivedCount++;

            //端末情報を反映させる
            Result r = applyDeviceInfo( result );

            ArrayList<Result> results = new ArrayList<>();
            results.add(result);
            measurementStore.storeMeasurements( results );
            Slot slot = new Slot();
            //測定結果をスロットに追加する
            slot.setMeasurement(r);
            slots.add(slot);

            //画面表示を更新する
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSlot(slots.get(currentIndex));
                    if( slots.size() > 1 ) {
                        nextButton.setVisibility(ImageButton.VISIBLE);
                    }
                    pointSetButton.setEnabled(true);
                    pointButton.setEnabled(true);
                    measurerButton.setEnabled(true);
                    trashCheckBox.setEnabled(true);
                    // The title switches once the received count reaches the expected count. For
                    // example, with expectedCount 3 it changes on the third result. If no range
                    // was reported, expectedCount is 0 and the first result already switches it.
                    if( expectedCount <= receivedCount ) {
                        titleText.setText(R.string.WD_h7_02);
                    }
                }
            });
        }
    };
}
