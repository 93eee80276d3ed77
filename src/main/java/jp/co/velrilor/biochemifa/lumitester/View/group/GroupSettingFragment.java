/*
 * Runs a group screen with two panes, chosen by a segmented radio group: an analysis pane that
 * draws a horizontal stacked bar chart of per-user measurement percentages over a date range, and
 * a settings pane that loads the user's group state from the server. The settings pane lets the
 * user rename the group, change browse authority, break the group up, invite, remove or accept
 * members, or withdraw. Every settings action runs the same chain: confirm dialog, network check,
 * progress indicator, then a UserController call whose callback reloads through loadGroup on
 * success or shows the returned message on failure. The groupType and groups values stored by
 * loadGroup are shared by updateGroupViews, the row builders and the member action listener, so a
 * row's position and flag decide which entry an action works on. The chart pane reads its range
 * from the two date text fields, which loadAnalysisDates fills before refreshChart builds the
 * data.
 */
package jp.co.velrilor.biochemifa.lumitester.View.group;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureDataController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureQueryBuilder;
import jp.co.velrilor.biochemifa.lumitester.Controller.UserController;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog.MessageDialogListener;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog.ConfirmDialogListener;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.account.GroupMemberService;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Sample;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;

/**
 * The class is its own listener for clicks, the authority switch and the pane radio group;
 * onCheckedChanged is overloaded, one version for the CompoundButton switch and one for the
 * RadioGroup.
 */
public class GroupSettingFragment extends NoButtonCommonFragment implements View.OnClickListener,  CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Set in onCreateView; the activity is the owner of the date picker dialog, and the context is
     * used for network checks and for building controllers.
     */
    private Activity activity;
    private Context context;

    private RadioGroup groupSelectGroup;
    private ConstraintLayout settingLayout;
    private ConstraintLayout analysisLayout;
    private TextView authorityLabel;
    private Switch authoritySwitch;
    private Button breakupButton;
    private Button inviteButton;
    private Button withdrawalButton;
    private TextView startDateText;
    private TextView endDateText;
    private EditText groupNameEdit;
    private Button groupNameEditButton;
    private ConstraintLayout groupNameLayout;
    private ConstraintLayout authorityLayout;
    private ConstraintLayout statusFormatLayout;
    private TextView groupNameText;
    private TextView statusText;
    private TextView inviteDateText;
    private CheckBox nonDateCheckBox;
    private ListView memberList;
    private GroupListAdapter memberAdapter;
    private HorizontalBarChart analysisChart;
    /**
     * Adapter row position stored by the member listener just before confirmInvite or
     * confirmRemove runs; those two read groups.get(selectedIndex) with no offset.
     */
    private int selectedIndex;
    /**
     * Replaced with a new UserController before each server request, so it only ever refers to the
     * latest request's controller.
     */
    private UserController groupController;
    private MeasureQueryBuilder measureRepository;
    private MeasureDataController analysisController;
    private AccountController userController;
    private GroupMemberService measureStore;
    /**
     * Entries returned by getInviteList; their meaning depends on groupType, and in type 1 entry 0
     * also supplies the header row.
     */
    private ArrayList<Sample> groups;
    /**
     * Type code from the last successful getInviteList; updateGroupViews handles 0 to 3 and leaves
     * the views untouched for any other value.
     */
    private int groupType;

    /**
     * Receives accept and refuse taps from the member rows; the flag each row was built with
     * decides what accept does.
     */
    private GroupListAdapter.GroupActionListener memberActionListener = new GroupListAdapter.GroupActionListener() {
        @Override
        public void onAccept(int index) {
            selectedIndex = index;
            GroupItem item = (GroupItem)memberAdapter.getItem(index);

            // Flag 0 comes from type 1 rows whose request flag is "1" and from type 0 member rows,
            // flag 1 from header rows, flag 2 from type 2 request rows, and flag 3 from type 1
            // rows with an empty request flag.
            switch (item.getFlag()) {
                case 0:
                    String message = getResources().getString(R.string.WD_CHK_05);
                    // In type 1 the adapter's row 0 is the header, so row i shows groups.get(i -
                    // 1); tapping row 2, for example, names entry 1.
                    String groupName = groups.get(index - 1).getMemberName();
                    // The message text has both a lower case and an upper case placeholder, and
                    // both are replaced by the member name.
                    message = message.replaceAll("xxx", groupName);
                    message = message.replaceAll("XXX", groupName);

                    showConfirmDialog("", message,new ConfirmDialogListener() {
                        @Override
                        public void onPositive() {
                            if (!AppUtils.isNetworkConnected(context)) {
                                showAlertDialog("", getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
                                return;
                            }

                            ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_09), true);

                            // Two requests start one after the other and the row leaves the
                            // adapter at once, before either reply; each reply hides the progress,
                            // and a successful one rebuilds the list through loadGroup.
                            final Sample group = groups.get(index - 1);
                            applyGroupSetting(group);
                            removeMember(group.getMemberSeq());
                            memberAdapter.removeAt(index);
                            memberAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                    break;
                // Header rows are only taken out of the local adapter; no request is sent, and the
                // next loadGroup brings them back.
                case 1:
                    memberAdapter.removeAt(index);
                    memberAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    onInviteClick();
                    break;
                // Same confirm flow as flag 0 with its own message, but only applyGroupSetting is
                // sent; the member is not unsubscribed.
                case 3:
                    String message2 = getResources().getString(R.string.WD_CHK_17);
                    String groupName2 = groups.get(index - 1).getMemberName();
                    message2 = message2.replaceAll("xxx", groupName2);
                    message2 = message2.replaceAll("XXX", groupName2);

                    showConfirmDialog("", message2,new ConfirmDialogListener() {
                        @Override
                        public void onPositive() {
                            if (!AppUtils.isNetworkConnected(context)) {
                                showAlertDialog("", getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
                                return;
                            }

                            ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_09), true);

                            final Sample group = groups.get(index - 1);
                            applyGroupSetting(group);
                            memberAdapter.removeAt(index);
                            memberAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onDismissed() {

                        }
                    });
                    break;
            }
        }
        @Override
        public void onRefuse(int index) {
            // Only request rows carry a refuse icon, so this is reached from type 2 rows, where
            // the row position equals the entry index.
            selectedIndex = index;
            onMemberActionSelected();
        }
    };

    /**
     * The device link reports through this callback; onDisconnected is the only method with a
     * body, and every other event is ignored on this screen.
     */
    private LumiTesterLink.DeviceCallback messageListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onEnabledChanged(boolean b) {

        }

        @Override
        public void onStatusChanged(int i) {

        }

        @Override
        public void onProgress(int i, int i1) {

        }

        @Override
        public void onSetupComplete(int i, int i1, int i2, int i3) {

        }

        @Override
        public void onFlagReceived(int i, boolean b) {

        }

        @Override
        public void onFlagValueReceived(int i, boolean b, int i1) {

        }

        @Override
        public void onFlagsReceived(int i, boolean b, int i1, int i2) {

        }

        @Override
        public void onMeasurement(Result measure) {

        }

        @Override
        public void onMeasurementReceived(Result measure) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onLiveModeChanged(boolean b) {

        }

        @Override
        public void onBatchCount(int i) {

        }

        @Override
        public void onBatchProgress(int i, int i1) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onLampStateChanged(boolean b) {

        }

        @Override
        public void onCheckResult(int i, boolean b) {

        }

        @Override
        public void onTimeout(int i) {

        }

        @Override
        public void onStepProgress(int i) {

        }

        @Override
        public void onStepFailed(int i, int i1) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onRangeReceived(int i) {

        }

        @Override
        public void onRangeError(int i, int i1) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onDisconnected() {
            // The two keys match what onMessage reads back, and the message code is the one
            // onMessage switches on.
            Bundle parameters = new Bundle();
            parameters.putString("dialog_title", "");
            parameters.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));
            sendMessage(5722948, parameters);
        }
    };
    /**
     * Builds start and end from the same date, so both fields show that single day, and returns
     * the two strings reformatted as yyyy-MM-dd.
     */
    private ArrayList<String> displayDate(Date today){
        Calendar c1 = Calendar.getInstance();
        c1.setTime(today);
        // Calendar.MONTH counts from zero, so 1 is added; 5 March 2024 becomes "2024-03-05".
        final String startDate = String.format("%d-%02d-%02d", c1.get(Calendar.YEAR), (c1.get(Calendar.MONTH) + 1), c1.get(Calendar.DATE));

        Calendar c2 = Calendar.getInstance();
        c2.setTime(today);
        final String endDate = String.format("%d-%02d-%02d", c2.get(Calendar.YEAR), (c2.get(Calendar.MONTH) + 1), c2.get(Calendar.DATE));

        startDateText.setText(startDate);
        endDateText.setText(endDate);

        ArrayList<String> array = new ArrayList<>();
        // Each string is parsed back through DateUtils.parseDate and formatted again, giving the
        // yyyy-MM-dd text that the caller writes into the fields.
        array.add(new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.parseDate(startDate)));
        array.add(new SimpleDateFormat("yyyy-MM-dd").format(DateUtils.parseDate(endDate)));

        return array;
    }
    /**
     * For each user from getGroupUsers, points the shared Project at that user's gain, queries
     * that user's records and stores their percentages under the gain; the date range already set
     * on the Project stays the same for every pass.
     */
    private HashMap<Integer, ArrayList<Float>> collectMeasurements(Project projects) {
        ArrayList<Reading> measureSets;
        HashMap<Integer, ArrayList<Float>> mapList = new HashMap<>();

        measureSets = analysisController.getGroupUsers();
        // An empty user list returns an empty map, which makes refreshChart hide the chart; two
        // users with the same gain leave only the later one's values.
        for(int i = 0; i < measureSets.size(); i++) {
            projects.setTarget(String.valueOf(measureSets.get(i).getGain()));
            projects.setSynced(false);

            String query = measureRepository.buildSearchCondition(projects);
            ArrayList<Result> records = analysisController.getRecordsWhere(query);

            ArrayList<Float> array = analysisController.computePercentages(records);
            mapList.put(measureSets.get(i).getGain(), array);
        }

        return mapList;
    }

    /**
     * Fetches the group state from the server; the settings pane becomes visible only after a
     * successful reply, and stays as it was after a failure.
     */
    private void loadGroup() {
        // Offline, the progress indicator is hidden and the settings pane is removed, so the tab
        // shows nothing but the alert.
        if (!AppUtils.isNetworkConnected(getContext())) {
            ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);
            showAlertDialog("", getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
            settingLayout.setVisibility(View.GONE);

            return;
        }

        groupController = new UserController(getContext());
        groupController.getInviteList(new UserController.LoadCallback() {
            @Override
            public void onLoaded(boolean result, String resultString, int type, ArrayList<Sample> array) {
                if (result) {
                    groupType = type;
                    groups = array;

                    updateGroupViews();
                    settingLayout.setVisibility(View.VISIBLE);

                    ((CommonActivity) getActivity()).showProgress("", false);
                } else {
                    ((CommonActivity) getActivity()).showProgress("", false);

                    // ApiTask is built here only to turn the server's result string into a
                    // readable message.
                    ApiTask apiSelector = new ApiTask(context, "CanLogin", new ResultRecord());
                    String errorMessage = apiSelector.getMessage(resultString);

                    // When no message matches the result string, the generic WD_ERR_18 text is
                    // shown instead.
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getResources().getString(R.string.WD_ERR_18);
                    }

                    showAlertDialog("", errorMessage, (MessageDialogListener) null);
                }
            }
        });
    }
    /**
     * Draws one stacked bar per group user, labelled with the user's name and first percentage;
     * touch and drag stay on so the bars can scroll, while scaling and zoom are off.
     */
    private void drawChart(HashMap<Integer, ArrayList<Float>> mapList, ArrayList<String> targets, ArrayList<Reading> measureSets) {
        analysisChart.setTouchEnabled(true);
        analysisChart.setDragEnabled(true);
        analysisChart.setScaleEnabled(false);
        analysisChart.setDrawGridBackground(false);
        analysisChart.getDescription().setEnabled(false);
        analysisChart.getLegend().setEnabled(false);
        analysisChart.setAutoScaleMinMaxEnabled(false);
        analysisChart.setPinchZoom(false);
        analysisChart.setHighlightPerDragEnabled(false);
        analysisChart.setHighlightFullBarEnabled(false);

        // Picks one gain per target name, in order, skipping gains already taken; labels A, B, A
        // with gains 1, 2, 3 give keys 1, 2, 3, because the second A moves past gain 1 to gain 3.
        ArrayList<Integer> keys = new ArrayList<>();
        for(int i = 0; i < targets.size(); i++) {
            String targetName = targets.get(i);

            for(int j = 0; j < measureSets.size(); j++) {
                Reading set = measureSets.get(j);
                if(set.getLabel().equals(targetName) && !keys.contains(set.getGain())) {
                    keys.add(set.getGain());
                    break;
                }
            }
        }

        ArrayList<String> labels = new ArrayList<>();

        List<BarEntry> entries = new ArrayList<BarEntry>();
        float index = 0;
        // Keys are walked backwards, so with keys 1, 2, 3 the bars at x 0, 1 and 2 belong to gains
        // 3, 2 and 1.
        for(int i = keys.size() - 1; i >= 0; i--) {
            int targetKey = keys.get(i);

            for(int j = 0; j < measureSets.size(); j++) {
                Reading set = measureSets.get(j);
                if(set.getGain() == targetKey) {
                    // The map was filled by collectMeasurements from the same getGroupUsers list,
                    // keyed by gain, which is what this lookup uses.
                    ArrayList<Float> oneArray = mapList.get(keys.get(i));

                    // Copied into a float array because a stacked BarEntry takes one value per
                    // segment; the three colours set below are applied to the segments in order.
                    float[] array = new float[oneArray.size()];
                    for (int k = 0; k < oneArray.size(); k++) {
                        array[k] = oneArray.get(k);
                    }

                    // The int cast truncates the first percentage, so label A with values 72.6,
                    // 20.1 and 7.3 shows as "A 72%".
                    float percent = oneArray.get(0);
                    labels.add(String.format("%s %d%%", set.getLabel(), (int)percent));

                    entries.add(new BarEntry(index, array));
                    index++;
                    break;
                }
            }
        }

        // IndexAxisValueFormatter maps x value i to labels[i], and the labels were added in the
        // same order as the entries, so each bar gets its own label.
        String[] formatter = labels.toArray(new String[labels.size()]);
        analysisChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(formatter));
        analysisChart.getXAxis().setDrawLabels(true);
        analysisChart.getXAxis().setDrawAxisLine(false);
        analysisChart.getXAxis().setDrawGridLines(false);
        analysisChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        analysisChart.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));
        analysisChart.getXAxis().setGranularity(1.0f);

        // Together with the visible range of 5 set below, no more than five bars are on screen at
        // once; the rest are reached by dragging.
        analysisChart.getXAxis().setLabelCount(5);

        // The left margin grows with the longest label, two offset units per character: a 10
        // character label adds 20.
        int maxLength = 0;
        for(String value : formatter) {
            if(maxLength < value.length()) {
                maxLength = value.length();
            }
        }
        analysisChart.setExtraLeftOffset(maxLength * 2);

        // The value axes are hidden, but a minimum of 0 keeps each bar starting from zero rather
        // than from the smallest value.
        analysisChart.getAxisLeft().setEnabled(false);
        analysisChart.getAxisLeft().setAxisMinimum(0);
        analysisChart.getAxisRight().setEnabled(false);

        // No data set label is needed because the legend was turned off above.
        BarDataSet set = new BarDataSet(entries, null);
        set.setColors(
                ContextCompat.getColor(getContext(), R.color.colorResultPass),
                ContextCompat.getColor(getContext(), R.color.colorSandyYellow),
                ContextCompat.getColor(getContext(), R.color.colorRedPink));
        set.setDrawValues(false);

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        BarData data = new BarData(dataSets);

        analysisChart.setData(data);

        // moveViewToX(0) scrolls back to the first bar each time new data is set.
        analysisChart.setVisibleXRangeMaximum(5);
        analysisChart.setVisibleXRangeMinimum(0);
        analysisChart.moveViewToX(0);
    }
    /**
     * Sends joinGroup with true for the chosen entry; it is reached from confirmInvite, and the
     * callback hides the progress shown there.
     */
    private void setGroupStatus(Sample group) {
        groupController = new UserController(getContext());
        groupController.joinGroup(group, true, new UserController.SaveCallback() {
            @Override
            public void onResult(boolean result, String message) {
                 ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);

                if (result) {
                    loadGroup();
                } else {
                    showAlertDialog("", message, (MessageDialogListener) null);
                }
            }
        });
    }
    /**
     * Shows WD_SEL_05 when the switch is on and WD_SEL_06 when it is off.
     */
    private void updateAuthorityLabel(boolean isChecked) {
        int strId = isChecked?R.string.WD_SEL_05:R.string.WD_SEL_06;
        authorityLabel.setText(getResources().getString(strId));
    }
    /**
     * The button's own text holds the edit state: WD_BTN_15 means locked, WD_SEL_03 means editing.
     * A first press unlocks the field and disables the other controls; a second press validates
     * and confirms according to groupType.
     */
    private void onNameEditClick() {
        if (groupNameEditButton.getText().equals(getResources().getString(R.string.WD_BTN_15))) {
            groupNameEditButton.setText(getResources().getString(R.string.WD_SEL_03));
            groupNameEdit.setEnabled(true);
            setNameEditEnabled(false);
            return;
        }

        // Any other button text ends here without action.
        if (!groupNameEditButton.getText().equals(getResources().getString(R.string.WD_SEL_03))) {
            return;
        }

        String message = "";
        // Types 0 and 2 do nothing on the second press and leave the field in edit mode; in those
        // types the button or its layout is hidden by updateGroupViews.
        switch (groupType) {
            case 0:
                break;
            case 1:
                // A name that fails InputValidator's length check shows an alert and stays in edit
                // mode so it can be corrected.
                if (!InputValidator.isValidDescriptionLength(groupNameEdit.getText().toString())) {
                    showAlertDialog(getString(R.string.WD_ERR_06), getContext().getResources().getString(R.string.WD_ERR_28), (MessageDialogListener) null);
                    return;
                }

                // The field is locked again before the dialog opens, so choosing no leaves the
                // edited text in the field without sending it.
                groupNameEdit.setEnabled(false);
                setNameEditEnabled(true);
                groupNameEditButton.setText(getResources().getString(R.string.WD_BTN_15));

                message = getContext().getResources().getString(R.string.WD_CHK_18);

                showConfirmDialog("", message, new ConfirmDialogListener() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive() {
                        ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_08), true);

                        groupController = new UserController(getContext());
                        // Sends the new name together with the switch's current state; on success
                        // loadGroup hides the progress, on failure it is hidden here and the
                        // message shown.
                        groupController.registGroup(groupNameEdit.getText().toString(), authoritySwitch.isChecked(), new UserController.UpdateCallback() {
                            @Override
                            public void onResult(boolean result, String message) {
                                if (result) {
                                    loadGroup();
                                } else {
                                    ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_08), false);
                                    showAlertDialog("", message, (MessageDialogListener) null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
                break;
            case 2:
                break;
            // Type 3 only requires a name that is not empty. The name is then sent through
            // registGroupWithFlag.
            case 3:
                if (TextUtils.isEmpty(groupNameEdit.getText().toString())) {
                    return;
                }

                groupNameEdit.setEnabled(false);
                setNameEditEnabled(true);
                groupNameEditButton.setText(getResources().getString(R.string.WD_BTN_15));

                message = getResources().getString(R.string.WD_CHK_16);

                showConfirmDialog("", message, new ConfirmDialogListener() {
                    @Override
                    public void onNegative() {

                    }

                    @Override
                    public void onPositive() {
                        // In this branch the network is checked after confirmation, and the
                        // request is not sent while offline.
                        if (!AppUtils.isNetworkConnected(context)) {
                            showAlertDialog("", getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
                            return;
                        }

                        ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), true);

                        groupController = new UserController(getContext());
                        groupController.registGroupWithFlag(groupNameEdit.getText().toString(), new UserController.ResetCallback() {
                            @Override
                            public void onResult(boolean result, String message) {
                                if (result) {
                                    loadGroup();
                                } else {
                                    ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);
                                    showAlertDialog("", message, (MessageDialogListener) null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onDismissed() {

                    }
                });
                break;
        }
    }

    /**
     * These four handlers only forward to their confirm dialogs.
     */
    private void onBreakupClick() {
        confirmBreakup();
    }

    private void onInviteClick() {
        confirmInvite();
    }

    private void onMemberActionSelected() {
        confirmRemove();
    }

    private void onWithdrawalClick() {
        confirmWithdrawal();
    }

    /**
     * Only a checked box acts: both date fields are emptied and the chart is redrawn, so
     * loadChartData passes empty strings as the range; unchecking does nothing, and tapping a date
     * field unchecks the box.
     */
    private void onNonDateChecked() {
        if (nonDateCheckBox.isChecked() == true) {
            startDateText.setText("");
            endDateText.setText("");

            refreshChart();
        }
    }
    /**
     * The confirm methods share a pattern: only onPositive acts, an offline check shows WD_ERR_05
     * and sends nothing, and otherwise the progress is shown and the request's callback hides it.
     */
    private void confirmBreakup() {
        showConfirmDialog("", getResources().getString(R.string.WD_CHK_04), new ConfirmDialogListener() {
            @Override
            public void onPositive() {
                if (!AppUtils.isNetworkConnected(context)) {
                    showAlertDialog("", getContext().getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
                    return;
                }

                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), true);

                saveGroup();
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onDismissed() {

            }
        });
    }

    private void confirmInvite() {
        showConfirmDialog("", getResources().getString(R.string.WD_CHK_09), new ConfirmDialogListener() {
            @Override
            public void onPositive() {
                if (!AppUtils.isNetworkConnected(context)) {
                    showAlertDialog("", getContext().getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
                    return;
                }

                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), true);

                // Invite confirmation is reached from flag 2 rows of type 2, where row i shows
                // groups.get(i), so the stored position is used as the entry index.
                final Sample group = groups.get(selectedIndex);
                setGroupStatus(group);
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onDismissed() {

            }
        });
    }

    private void confirmRemove() {
        showConfirmDialog("", getResources().getString(R.string.WD_CHK_10), new ConfirmDialogListener() {
            @Override
            public void onPositive() {
                if (!AppUtils.isNetworkConnected(context)) {
                    showAlertDialog("", getContext().getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
                    return;
                }

                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), true);

                // Reached from the refuse icon of a type 2 row, so the entry is looked up the same
                // way as in confirmInvite.
                final Sample group = groups.get(selectedIndex);
                clearGroupStatus(group);
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onDismissed() {

            }
        });
    }

    private void confirmWithdrawal() {
        showConfirmDialog("", getResources().getString(R.string.WD_CHK_15), new ConfirmDialogListener() {
            @Override
            public void onPositive() {
                if (!AppUtils.isNetworkConnected(context)) {
                    showAlertDialog("", getContext().getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
                    return;
                }

                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), true);

                // Withdrawal unsubscribes the logged-in user, whose sequence comes from AppPrefs
                // rather than from the member list.
                int userSeq = AppPrefs.getInstance().getLoginUserSeq(context);
                removeMember(userSeq);
            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * Dates are loaded first because refreshChart reads its range from the two date fields.
     */
    private void refreshGroupView() {
        loadAnalysisDates();
        refreshChart();
    }
    /**
     * Sets which controls are shown for each groupType: type 0 shows the name read-only with
     * withdrawal, type 1 shows the editable name, authority, breakup and invite, type 2 shows rows
     * to accept or refuse, and type 3 shows only an empty name field.
     */
    private void updateGroupViews() {
        switch (groupType) {
            case 0:
                statusFormatLayout.setVisibility(View.VISIBLE);
                groupNameLayout.setVisibility(View.VISIBLE);
                // Type 0 needs at least one entry; entry 0 supplies the group name.
                groupNameEdit.setText(groups.get(0).getGroupName());
                groupNameEditButton.setVisibility(View.GONE);
                authorityLayout.setVisibility(View.GONE);
                breakupButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                withdrawalButton.setVisibility(View.VISIBLE);
                inviteDateText.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                memberAdapter.clear();
                for (int i = 0; i < groups.size(); i++) {
                    bindMemberItem(i);
                }
                break;
            case 1:
                groupNameLayout.setVisibility(View.VISIBLE);
                // The account memo is shown first and replaced by entry 0's group name when there
                // are entries; with no entries the method returns before the list is shown or
                // refreshed.
                userController = new AccountController(getContext());
                groupNameEdit.setText(userController.loadUser().getMemo());
                if (groups.size() > 0) {
                    groupNameEdit.setText(groups.get(0).getGroupName());
                    groupNameEditButton.setVisibility(View.VISIBLE);
                    authorityLayout.setVisibility(View.VISIBLE);
                    authoritySwitch.setChecked(groups.get(0).isBrowseAuthority());
                    breakupButton.setVisibility(View.VISIBLE);
                    inviteButton.setVisibility(View.VISIBLE);
                    withdrawalButton.setVisibility(View.GONE);
                    statusFormatLayout.setVisibility(View.VISIBLE);
                    inviteDateText.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    memberAdapter.clear();

                    // An empty group id on entry 0 gives only the header row; otherwise there are
                    // size + 1 rows, header plus one per entry, so 3 entries give rows 0 to 3 with
                    // row i drawn from entry i - 1.
                    String typeFlag = groups.get(0).getGroupId();
                    if (TextUtils.isEmpty(typeFlag)) {
                        bindMemberItem(0);
                    } else {
                        for (int i = 0; i < groups.size() + 1; i++) {
                            bindMemberItem(i);
                        }
                    }
                } else {
                    return;
                }
                break;
            case 2:
                statusFormatLayout.setVisibility(View.VISIBLE);
                groupNameLayout.setVisibility(View.GONE);
                authorityLayout.setVisibility(View.GONE);
                breakupButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                withdrawalButton.setVisibility(View.GONE);
                inviteDateText.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                memberAdapter.clear();
                for (int i = 0; i < groups.size(); i++) {
                    bindMemberItem(i);
                }
                break;
            case 3:
                // Type 3 starts from an empty name field and returns early, so the member list
                // stays hidden and the adapter is not refreshed.
                groupNameEdit.getText().clear();
                groupNameEditButton.setVisibility(View.VISIBLE);
                groupNameLayout.setVisibility(View.VISIBLE);
                authorityLayout.setVisibility(View.GONE);
                breakupButton.setVisibility(View.GONE);
                inviteButton.setVisibility(View.GONE);
                withdrawalButton.setVisibility(View.GONE);
                statusFormatLayout.setVisibility(View.GONE);
                memberList.setVisibility(View.GONE);
                return;
            default:
                return;
        }
        // Reached for types 0, 2 and type 1 with entries; the rebuilt adapter is shown and
        // redrawn.
        memberList.setVisibility(View.VISIBLE);
        memberAdapter.notifyDataSetChanged();
    }

    /**
     * Sends registGroupWithSubscription with the current name and switch state; it is reached from
     * the breakup confirmation, and a successful reply reloads the group.
     */
    private void saveGroup() {
        boolean isAuthority = authoritySwitch.isChecked();
        String groupName = groupNameEdit.getText().toString();

        groupController = new UserController(getContext());
        groupController.registGroupWithSubscription(groupName, isAuthority, new UserController.DeleteCallback() {
            @Override
            public void onResult(boolean result, String message) {
                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);
                if (result) {
                    loadGroup();
                } else {
                    showAlertDialog("", message, (MessageDialogListener) null);
                }
            }
        });
    }

    /**
     * Resets both date fields to today, then moves them to the date of the first record from a
     * query over the users this account may view.
     */
    private void loadAnalysisDates() {

        String startDate = "";
        String endDate = "";
        Date today = DateUtils.parseDate(DateUtils.today());
        startDate = new SimpleDateFormat("yyyy-MM-dd").format(today);
        endDate = startDate;
        startDateText.setText(startDate);
        endDateText.setText(endDate);

        AccountController controller = new AccountController(context);
        ResultRecord account = controller.loadUser();

        String query = "";
        ArrayList<Reading> measures = new ArrayList<>();
        ArrayList<Integer> viewingUsers = new ArrayList<>();
        // With no group users the query covers only the account's own records that have del_flg 0.
        measures = measureStore.getGroupUsers(account.getSequence());
        if (measures.size() == 0) {
            ArrayList<String> queries = new ArrayList<>();
            queries.add(SqlFilters.equalInt("user_seq", account.getSequence()));
            queries.add(SqlFilters.equalInt("del_flg", 0));
            query = SqlFilters.joinAnd(queries);

            viewingUsers.add(account.getSequence());
        } else {
            ArrayList<String> queries = new ArrayList<>();
            // Only users whose label equals the account's unit are kept: labels X, Y, X with gains
            // 4, 5, 6 and unit X give user_seq 4 or 6, combined with del_flg 0.
            for (int i = 0; i < measures.size(); i++) {
                if (measures.get(i).getLabel().equals(account.getUnit())) {
                    queries.add(SqlFilters.equalInt("user_seq", measures.get(i).getGain()));
                    viewingUsers.add(measures.get(i).getGain());
                }
            }

            ArrayList<String> queries2 = new ArrayList<>();
            // If no label matches, only the del_flg 0 condition is left, and the query is not
            // limited to any user.
            if (queries.size() != 0) {
                queries2.add(queries.size() == 1 ? queries.get(0) : SqlFilters.joinOr(queries));
            }
            queries2.add(SqlFilters.equalInt("del_flg", 0));
            query = queries2.size() == 1 ? queries2.get(0) : SqlFilters.joinAnd(queries2);
        }

        // Records are sorted on measure_date with the flag false, and the first one returned
        // decides the date shown.
        String dateQuery = DateQuery.orderBy("measure_date", false);

        ArrayList<Result> records = new ArrayList<>();

        records = measureRepository.getRecords(query, dateQuery);
        ArrayList<String> array = new ArrayList<>();
        // With no records both fields keep today's date.
        if (records.size() > 0) {
            array = displayDate(records.get(0).getStartedAt());
        }

        // displayDate already wrote the fields; here they are written again with its reformatted
        // strings.
        if (array.size() > 1) {
            startDateText.setText(array.get(0));
            endDateText.setText(array.get(1));
        }
    }
    /**
     * Shows the account memo as the title, builds the data for the current date range and draws
     * it; an empty map hides the chart with INVISIBLE, which keeps its space in the layout.
     */
    private void refreshChart() {
        ArrayList<String> names;

        String memo = currentGroupName();
        groupNameText.setText(memo);

        HashMap<Integer, ArrayList<Float>> mapList = loadChartData();

        names = new ArrayList<>();
        // Names and readings come from getGroupUsers, the same list collectMeasurements used to
        // key the map.
        ArrayList<Reading> keys = analysisController.getGroupUsers();
        for (int i = 0; i < keys.size(); i++) {
            names.add(keys.get(i).getLabel());
        }

        if (mapList.size() > 0) {
            drawChart(mapList, names, keys);
            analysisChart.setVisibility(View.VISIBLE);
        } else {
            analysisChart.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * The name shown is the memo stored on the local account record, not a value from the server.
     */
    private String currentGroupName() {
        String groupName;

        AccountController controller = new AccountController(context);
        ResultRecord account = controller.loadUser();
        groupName = account.getMemo();

        return groupName;
    }
    /**
     * The start and end field texts go into the Project's name and owner, and collectMeasurements
     * builds its queries from this object, so the chart follows whatever the two fields hold.
     */
    private HashMap<Integer, ArrayList<Float>> loadChartData() {
        Project projects = new Project();
        projects.setName(startDateText.getText().toString());
        projects.setOwner(endDateText.getText().toString());

        HashMap<Integer, ArrayList<Float>> mapList = collectMeasurements(projects);

        return mapList;
    }
    /**
     * Opens the invite view straight from the button, with no confirm step; after a successful
     * invite, WD_CHK_11 is shown and the group is reloaded.
     */
    private void showInviteDialog(View view) {
        new GroupInviteView(view.findViewById(android.R.id.content), context, getActivity(), new GroupInviteView.InviteListener() {
            @Override
            public void onInvited() {
                showAlertDialog("", getContext().getResources().getString(R.string.WD_CHK_11), (MessageDialogListener) null);
                loadGroup();
            }
        });
    }

    /**
     * Sends joinGroup with false for the chosen entry; it is reached from confirmRemove, and the
     * callback hides the progress shown there.
     */
    private void clearGroupStatus(Sample group) {
        groupController = new UserController(getContext());
        groupController.joinGroup(group, false, new UserController.SaveCallback() {
            @Override
            public void onResult(boolean result, String message) {
                 ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);

                if (result) {
                    loadGroup();
                } else {
                    showAlertDialog("", message, (MessageDialogListener) null);
                }
            }
        });
    }
    /**
     * Switches the authority switch, invite, breakup and member list on or off together; they are
     * off while the name is being edited.
     */
    private void setNameEditEnabled(boolean isEnabled) {
        authoritySwitch.setEnabled(isEnabled);
        inviteButton.setEnabled(isEnabled);
        breakupButton.setEnabled(isEnabled);
        memberList.setEnabled(isEnabled);
    }
    /**
     * Sends inviteGroup with the entry's group id and member detail; it is used by the flag 0 and
     * flag 3 member actions.
     */
    private void applyGroupSetting(Sample item) {
        groupController = new UserController(getContext());
        groupController.inviteGroup(item.getGroupId(), item.getMemberDetail(), new UserController.ActionCallback() {
            @Override
            public void onResult(boolean result, String message) {
                 ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);

                if (result) {
                    loadGroup();
                } else {
                    showAlertDialog("", message, (MessageDialogListener) null);
                }
            }
        });
    }
    /**
     * The listener writes the chosen date into the field with the given id and redraws the chart;
     * an unknown id returns without redrawing.
     */
    private void showDatePicker(final int viewId) {
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                switch (viewId) {
                    case R.id.textViewDataStart:
                        // DatePicker months count from zero, so 1 is added: year 2024, month 2,
                        // day 5 becomes "2024-03-05".
                        startDateText.setText(String.format("%d-%02d-%02d", year, month + 1, day));
                        break;
                    case R.id.textViewDataEnd:
                        endDateText.setText(String.format("%d-%02d-%02d", year, month + 1, day));
                        break;
                    default:
                        return;
                }

                refreshChart();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // An empty field skips the parsing below and the picker starts on today.
        // It expects the text to be in yyyy-MM-dd form, for example "2024-03-05" is split into
        // 2024, 3 and 5, and the month is reduced by 1.
        if (viewId == R.id.textViewDataStart && !TextUtils.isEmpty(startDateText.getText())) {
            String text = startDateText.getText().toString();
            String year = text.substring(0, text.indexOf("-"));
            String month = text.substring(text.indexOf("-") + 1, text.lastIndexOf("-"));
            String date = text.substring(text.lastIndexOf("-") + 1);

            picker.updateDate(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(date));
        } else if (viewId == R.id.textViewDataEnd && !TextUtils.isEmpty(endDateText.getText())) {
            String text = endDateText.getText().toString();
            String year = text.substring(0, text.indexOf("-"));
            String month = text.substring(text.indexOf("-") + 1, text.lastIndexOf("-"));
            String date = text.substring(text.lastIndexOf("-") + 1);

            picker.updateDate(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(date));
        }

        picker.show();
    }

    /**
     * Sends unsubscribeGroup for one user sequence; withdrawal passes the logged-in user and the
     * flag 0 member action passes the member's sequence.
     */
    private void removeMember(int userSeq) {
        groupController = new UserController(getContext());
        groupController.unsubscribeGroup(userSeq, new UserController.SendCallback() {
            @Override
            public void onResult(boolean result, String message) {
                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);

                if (result) {
                    loadGroup();
                } else {
                    showAlertDialog("", message, (MessageDialogListener) null);
                }
            }
        });
    }
    /**
     * Picks the row builder by groupType; type 3 and unknown types add no row.
     */
    private void bindMemberItem(int index) {
        switch (groupType) {
            case 0:
                bindOwnerItem(index);
                break;
            case 1:
                bindPendingItem(index);
                break;
            case 2:
                bindRequestItem(index);
                break;
        }
    }
    private void bindPendingItem(int index) {
        // Row 0 is the group header, built from entry 0's name and detail, with no icons and flag
        // 1.
        if (index == 0) {
            String title = groups.get(0).getName();
            String detail = groups.get(0).getDetail();
            String status = "";
            String message = getResources().getString(R.string.WD_h5_06);
            String dateMessage = "";
            Drawable rejectIcon = null;
            Drawable acceptIcon = null;
            memberAdapter.addItem(title, detail, status, message, dateMessage, rejectIcon, acceptIcon, 1);
        } else {
            // An empty request flag gives a WD_h5_08 row with flag 3, and "1" gives a WD_h5_07 row
            // with flag 0; both show the date and a trash icon, and any other flag value adds no
            // row.
            if (groups.get(index - 1).getRequestFlag().equals("")) {
                String title = groups.get(index - 1).getMemberName();
                String detail = groups.get(index - 1).getMemberDetail();
                String status = "";
                String message = getResources().getString(R.string.WD_h5_08);
                String dateMessage = groups.get(index - 1).getDate();
                Drawable rejectIcon = null;
                Drawable acceptIcon = getResources().getDrawable(R.drawable.ic_trash);
                memberAdapter.addItem(title, detail, status, message, dateMessage, rejectIcon, acceptIcon, 3);
            } else if (groups.get(index - 1).getRequestFlag().equals("1")) {
                String title = groups.get(index - 1).getMemberName();
                String detail = groups.get(index - 1).getMemberDetail();
                String status = "";
                String message = getResources().getString(R.string.WD_h5_07);
                String dateMessage = groups.get(index - 1).getDate();
                Drawable rejectIcon = null;
                Drawable acceptIcon = getResources().getDrawable(R.drawable.ic_trash);
                memberAdapter.addItem(title, detail, status, message, dateMessage, rejectIcon, acceptIcon, 0);
            }
        }
    }
    /**
     * Row 0 is the header with status WD_h5_06 and flag 1; every other row shows groups.get(index)
     * with no offset and no icons, so entry 0 appears only as the header.
     */
    private void bindOwnerItem(int index) {
        if (index == 0) {
            String title = groups.get(0).getName();
            String detail = groups.get(0).getDetail();
            String status = getResources().getString(R.string.WD_h5_06);
            String message = "";
            String dateMessage = "";
            Drawable rejectIcon = null;
            Drawable acceptIcon = null;
            memberAdapter.addItem(title, detail, status, message, dateMessage, rejectIcon, acceptIcon, 1);
        } else {
            String title = groups.get(index).getMemberName();
            String detail = groups.get(index).getMemberDetail();
            String status = "";
            String message = "";
            String dateMessage = "";
            Drawable rejectIcon = null;
            Drawable acceptIcon = null;
            memberAdapter.addItem(title, detail, status, message, dateMessage, rejectIcon, acceptIcon, 0);
        }
    }
    /**
     * One row per entry, with the entry's date and both refuse and accept icons; accept leads to
     * confirmInvite and refuse to confirmRemove.
     */
    private void bindRequestItem(int index) {
        String title = groups.get(index).getName();
        String detail = groups.get(index).getDetail();
        String status = "";
        String message = "";
        String dateMessage = "";
        dateMessage = groups.get(index).getDate();
        Drawable rejectIcon = getResources().getDrawable(R.drawable.ic_refuse);
        Drawable acceptIcon = getResources().getDrawable(R.drawable.ic_accept);
        memberAdapter.addItem(title, detail, status, message, dateMessage, rejectIcon, acceptIcon, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the screen, and this fragment's layout is inflated into its
        // constraintLayout field.
        final View v = super.onCreateView(inflater, container, savedInstanceState);

        getLayoutInflater().inflate(R.layout.layout_group_setting, constraintLayout);
        getActivity().setTitle(R.string.WD_AM_05);
        openScreen(R.color.colorWhiteTwo);

        activity = getActivity();
        context = getContext();
        // Controllers are created once here; groupController is replaced again before each server
        // call.
        groupController = new UserController(context);
        userController = new AccountController(context);
        measureRepository = new MeasureQueryBuilder(context);
        analysisController = new MeasureDataController(context);
        measureStore = new GroupMemberService(context);

        groupSelectGroup = v.findViewById(R.id.radioGroupGroupSelect);
        settingLayout = v.findViewById(R.id.constraintLayoutSetting);
        analysisLayout = v.findViewById(R.id.constraintLayoutAnalysis);
        authorityLabel = v.findViewById(R.id.textViewBrowseAuthoritySwitch);
        authoritySwitch = v.findViewById(R.id.switchBrowseAuthority);
        breakupButton = v.findViewById(R.id.buttonGroupBreakup);
        inviteButton = v.findViewById(R.id.buttonGroupInvite);
        withdrawalButton = v.findViewById(R.id.buttonWithdrawal);
        startDateText = v.findViewById(R.id.textViewDataStart);
        endDateText = v.findViewById(R.id.textViewDataEnd);
        groupNameEdit = v.findViewById(R.id.editTextGroupName);
        groupNameEditButton = v.findViewById(R.id.buttonGroupNameEdit);
        groupNameLayout = v.findViewById(R.id.constraintLayoutGroupName);
        authorityLayout = v.findViewById(R.id.constraintLayoutAuthority);
        statusFormatLayout = v.findViewById(R.id.constraintLayoutStatusFormat);
        groupNameText = v.findViewById(R.id.textViewSetGroupName);
        nonDateCheckBox = v.findViewById(R.id.checkBoxNonDate);
        statusText = v.findViewById(R.id.textViewStatus);
        inviteDateText = v.findViewById(R.id.textViewInviteDate);

        memberAdapter = new GroupListAdapter(getContext());
        memberList = v.findViewById(R.id.listViewGroupMember);
        memberList.setAdapter(memberAdapter);

        analysisChart = v.findViewById(R.id.barChartGroupAnalysis);

        groupSelectGroup.setOnCheckedChangeListener(this);
        authoritySwitch.setOnCheckedChangeListener(this);
        startDateText.setOnClickListener(this);
        endDateText.setOnClickListener(this);
        breakupButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        withdrawalButton.setOnClickListener(this);
        groupNameEditButton.setOnClickListener(this);
        // The checkbox uses a click listener, so the setChecked(false) in onClick does not call
        // onNonDateChecked.
        nonDateCheckBox.setOnClickListener(this);
        memberAdapter.setListener(memberActionListener);

        // The screen opens on the analysis pane; the group state is only fetched when the settings
        // pane is chosen.
        analysisLayout.setVisibility(View.VISIBLE);
        settingLayout.setVisibility(View.GONE);

        refreshGroupView();

        // The name stays locked until the edit button is pressed in onNameEditClick.
        groupNameEdit.setEnabled(false);

        // Registers the device callback whose onDisconnected posts the alert handled in onMessage.
        LumiTesterLink.getInstance().connect(getContext(), messageListener);

        return v;
    }

    @Override
    public void onMessage(Message msg) {
        // The only code handled is the one posted by the device callback; its title and message
        // come from the bundle.
        switch (msg.what) {
            // posted by the device callback when the connection is lost
            case 5722948:
                showAlertDialog(msg.getData().getString("dialog_title"), msg.getData().getString("dialog_msg"), (MessageDialogListener) null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Offline, the switch is set back and the label updated. CompoundButton does not call this
        // listener again for a setChecked made while it is calling it.
        if(!AppUtils.isNetworkConnected(getContext())){
            ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);
            showAlertDialog("", getResources().getString(R.string.WD_ERR_05), (MessageDialogListener) null);
            authoritySwitch.setChecked(!isChecked);
            updateAuthorityLabel(!isChecked);

            return;
        }

        // Copied into a final local so the callback can use it.
        final boolean isOpen = isChecked;
        String groupName = groupNameEdit.getText().toString();
        // With an empty name no request is sent, and the switch keeps its new position.
        if(TextUtils.isEmpty(groupName)) {
            return;
        }

        ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_08), true);

        groupController = new UserController(getContext());
        groupController.registGroup(groupName, isChecked, new UserController.UpdateCallback() {
            @Override
            public void onResult(boolean result, String message) {
                if(result){
                    // Entry 0's cached authority is updated at once, before loadGroup replaces the
                    // list with the server's copy.
                    Sample item = groups.get(0);
                    item.setBrowseAuthority(isOpen);

                    loadGroup();

                    updateAuthorityLabel(isOpen);
                } else {
                    ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), false);
                    showAlertDialog("", message, (MessageDialogListener) null);

                    // On failure the switch is reset with the listener detached, so nothing is
                    // sent again.
                    authoritySwitch.setOnCheckedChangeListener(null);
                    authoritySwitch.setChecked(!isOpen);
                    authoritySwitch.setOnCheckedChangeListener(GroupSettingFragment.this);
                    updateAuthorityLabel(!isOpen);

                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The analysis pane redraws from freshly loaded dates; the settings pane hides both panes
        // and shows progress until loadGroup reveals the settings on success.
        switch (checkedId) {
            case R.id.radioButtonSegmentedControlAnalysis:
                settingLayout.setVisibility(View.GONE);
                analysisLayout.setVisibility(View.VISIBLE);

                refreshGroupView();
                break;
            case R.id.radioButtonSegmentedControlSetting:
                settingLayout.setVisibility(View.GONE);
                analysisLayout.setVisibility(View.GONE);

                ((CommonActivity)getActivity()).showProgress(getContext().getResources().getString(R.string.WD_COMM_STATE_09), true);

                loadGroup();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping a date field unchecks the no-date box before the picker opens, so a chosen date
        // is used as the range again.
        switch (v.getId()) {
            case R.id.textViewDataStart:
            case R.id.textViewDataEnd:
                nonDateCheckBox.setChecked(false);
                showDatePicker(v.getId());
                break;
            case R.id.buttonGroupBreakup:
                onBreakupClick();
                break;
            case R.id.buttonGroupInvite:
                showInviteDialog(v);
                break;
            case R.id.buttonWithdrawal:
                onWithdrawalClick();
                break;
            case R.id.buttonGroupNameEdit:
                onNameEditClick();
                break;
            case R.id.checkBoxNonDate:
                onNonDateChecked();
                break;
        }
    }
}
