/*
 * Runs the group screen. The analysis pane reads measurements from the local store through
 * MeasureQueryBuilder and MeasureDataController, while the settings pane is filled from the server
 * through UserController. Row actions, renaming, breakup and withdrawal go through confirm, which
 * checks the network and shows the progress, and each ends in a ReloadCallback that calls
 * loadGroup. loadGroup hides the progress and, on success, stores groupType and groups and
 * rebuilds the pane in updateGroupViews. rowGroups is kept parallel to the member adapter, so a
 * row button's index finds the Sample that row came from.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.group;

import android.app.DatePickerDialog;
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

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureDataController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasureQueryBuilder;
import jp.co.velrilor.biochemifa.lumitester.Controller.UserController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Project;
import jp.co.velrilor.biochemifa.lumitester.model.Reading;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.Sample;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.sql.DateQuery;
import jp.co.velrilor.biochemifa.lumitester.sql.SqlFilters;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;

/**
 * Group screen with two panes: an analysis pane that charts each member's pass rate between two
 * dates, and a settings pane that shows the group and its members. groupType, set by each
 * successful loadGroup, picks the controls and rows of the settings pane: 0 member of a group,
 * 1 owner, 2 invited, 3 no group.
 */
public class GroupSettingFragment extends CommonFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private View settingLayout;
    private View analysisLayout;
    private TextView authorityLabel;
    private Switch authoritySwitch;
    private Button breakupButton;
    private Button inviteButton;
    private Button withdrawalButton;
    private TextView startDateText;
    private TextView endDateText;
    private EditText groupNameEdit;
    private Button groupNameEditButton;
    private View groupNameLayout;
    private View authorityLayout;
    private View statusFormatLayout;
    private TextView statusText;
    private TextView inviteDateText;
    private CheckBox nonDateCheckBox;
    private ListView memberList;
    private GroupListAdapter memberAdapter;
    private HorizontalBarChart analysisChart;

    private MeasureQueryBuilder measureRepository;
    private MeasureDataController analysisController;
    /**
     * Server result of the last successful loadGroup. For types 0 and 1 the first entry describes
     * the group itself.
     */
    private ArrayList<Sample> groups;
    /** The entry of groups each list row was made from. */
    private ArrayList<Sample> rowGroups = new ArrayList<>();
    /**
     * Values 0 to 3 as described above; any other value clears the rows and changes no control.
     */
    private int groupType;
    /**
     * True between the first and second press of the name button. While it is true, the switch,
     * the invite and breakup buttons and the list are disabled.
     */
    private boolean editingName = false;

    /**
     * Handles the row buttons. The row id given to addItem is its type: 0 joined member and 3
     * invited member (trash icon), 2 invitation to this user (refuse and accept icons).
     */
    private GroupListAdapter.ActionListener memberActionListener = new GroupListAdapter.ActionListener() {
        // The trash icon is passed in the accept slot by updateGroupViews, so both deleting a
        // member and accepting an invitation arrive here. Type 1 rows get no icon and have no
        // case.
        @Override
        public void onAccept(int index) {
            // index is the row's adapter position, which matches rowGroups because addRow fills
            // both lists together.
            final Sample group = rowGroups.get(index);
            switch ((int) memberAdapter.getItemId(index)) {
                case 0:
                    confirm(withName(R.string.WD_CHK_05, group.getMemberName()), new Runnable() {
                        @Override
                        public void run() {
                            // Two requests start at once, each with its own ReloadCallback. The
                            // group may therefore be loaded twice, and the progress is hidden by
                            // whichever finishes first.
                            new UserController(getContext()).inviteGroup(group.getGroupId(), group.getMemberDetail(), new ReloadCallback());
                            new UserController(getContext()).unsubscribeGroup(group.getMemberSeq(), new ReloadCallback());
                        }
                    });
                    break;
                case 2:
                    confirm(getString(R.string.WD_CHK_09), new Runnable() {
                        @Override
                        public void run() {
                            // true accepts the invitation; onRefuse sends the same request with
                            // false.
                            new UserController(getContext()).joinGroup(group, true, new ReloadCallback());
                        }
                    });
                    break;
                case 3:
                    confirm(withName(R.string.WD_CHK_17, group.getMemberName()), new Runnable() {
                        @Override
                        public void run() {
                            // For an invited member the confirmation uses WD_CHK_17, and only the
                            // invite request is sent.
                            new UserController(getContext()).inviteGroup(group.getGroupId(), group.getMemberDetail(), new ReloadCallback());
                        }
                    });
                    break;
            }
        }

        @Override
        public void onRefuse(int index) {
            // Only type 2 rows are given a refuse icon.
            final Sample group = rowGroups.get(index);
            confirm(getString(R.string.WD_CHK_10), new Runnable() {
                @Override
                public void run() {
                    new UserController(getContext()).joinGroup(group, false, new ReloadCallback());
                }
            });
        }
    };

    /**
     * Every callback but onDisconnected is empty. onCreateView registers this object with
     * LumiTesterLink.connect.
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
            // May run off the UI thread, so the dialog is shown from handleMessage.
            sendEmptyMessage(5722948);
        }
    };

    /**
     * Result of every group request: reloads the group on success (loadGroup hides the progress),
     * or hides the progress and shows the message on failure.
     */
    private class ReloadCallback implements UserController.SendCallback, UserController.ResetCallback,
            UserController.ActionCallback, UserController.UpdateCallback, UserController.DeleteCallback,
            UserController.SaveCallback {
        /**
         * One instance is made per request. On false the progress is hidden here, because
         * loadGroup, which would hide it, is not called.
         */
        @Override
        public void onResult(boolean result, String message) {
            if (result) {
                loadGroup();
            } else {
                showProgress(false);
                showSimpleDialog("", message, null);
            }
        }
    }

    /**
     * The same message is passed when hiding. TabCommonActivity.showProgress dismisses any open
     * dialog first, so repeated shows replace one dialog instead of stacking.
     */
    private void showProgress(boolean show) {
        ((TabCommonActivity) getActivity()).showProgress(getString(R.string.WD_COMM_STATE_09), show);
    }

    /**
     * The message templates hold the name placeholder in lower or upper case.
     */
    private String withName(int messageId, String name) {
        // Example: the template "Remove xxx?" with the name "Lab A" gives "Remove Lab A?". A null
        // name makes String.replace throw.
        return getString(messageId).replace("xxx", name).replace("XXX", name);
    }

    /**
     * Asks for confirmation; on OK (the dialog's negative button), checks the network, shows the progress and
     * runs the request.
     */
    private void confirm(String message, final Runnable request) {
        // onPositive and onDismiss do nothing, so cancelling sends no request and shows no
        // progress.
        showConfirmDialog("", message, new ConfirmDialog.ConfirmDialogCallback() {
            @Override
            public void onPositive() {
            }

            @Override
            public void onNegative() {
                // The network is checked before the progress is shown, so being offline never
                // leaves a progress dialog open.
                if (!AppUtils.isNetworkConnected(getContext())) {
                    showSimpleDialog("", getString(R.string.WD_ERR_05), null);
                    return;
                }
                showProgress(true);
                request.run();
            }

            @Override
            public void onDismiss() {
            }
        });
    }

    /**
     * Fetches the group from the server and rebuilds the settings pane. The progress must already
     * be shown; it is hidden here.
     */
    private void loadGroup() {
        // Being offline ends the load here. The progress and the settings pane are hidden, while
        // groups and groupType keep their last values.
        if (!AppUtils.isNetworkConnected(getContext())) {
            showProgress(false);
            showSimpleDialog("", getString(R.string.WD_ERR_05), null);
            settingLayout.setVisibility(View.GONE);
            return;
        }

        new UserController(getContext()).getInviteList(new UserController.LoadCallback() {
            @Override
            public void onLoaded(boolean result, String resultString, int type, ArrayList<Sample> array) {
                showProgress(false);
                // Only a successful load changes groupType and groups. On failure the pane keeps
                // its previous visibility, which is hidden when the settings tab was just chosen.
                if (result) {
                    groupType = type;
                    groups = array;
                    updateGroupViews();
                    settingLayout.setVisibility(View.VISIBLE);
                } else {
                    // The server's result string is turned into a message through ApiTask; an
                    // empty message falls back to WD_ERR_18.
                    String errorMessage = new ApiTask(getContext(), "CanLogin", new ResultRecord()).getMessage(resultString);
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getString(R.string.WD_ERR_18);
                    }
                    showSimpleDialog("", errorMessage, null);
                }
            }
        });
    }

    /**
     * The flags map in order to: the name row, the name edit button, the authority row, the
     * breakup and invite buttons together, the withdrawal button, the status row, the invite date
     * and the status text.
     */
    private void showControls(boolean nameRow, boolean nameEdit, boolean authority, boolean ownerButtons,
                              boolean withdrawal, boolean statusRow, boolean inviteDate, boolean status) {
        groupNameLayout.setVisibility(nameRow ? View.VISIBLE : View.GONE);
        groupNameEditButton.setVisibility(nameEdit ? View.VISIBLE : View.GONE);
        authorityLayout.setVisibility(authority ? View.VISIBLE : View.GONE);
        breakupButton.setVisibility(ownerButtons ? View.VISIBLE : View.GONE);
        inviteButton.setVisibility(ownerButtons ? View.VISIBLE : View.GONE);
        withdrawalButton.setVisibility(withdrawal ? View.VISIBLE : View.GONE);
        statusFormatLayout.setVisibility(statusRow ? View.VISIBLE : View.GONE);
        inviteDateText.setVisibility(inviteDate ? View.VISIBLE : View.GONE);
        statusText.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the controls of the current groupType and refills the member list.
     */
    private void updateGroupViews() {
        // Both lists are cleared together, so each adapter position keeps pointing at the
        // rowGroups entry it came from.
        memberAdapter.clearItems();
        rowGroups.clear();
        Drawable trashIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_trash);
        switch (groupType) {
            case 0:
                // Member view: name row, withdrawal and status row only. The first entry becomes
                // the group's own row (type 1); every further entry becomes a member row with no
                // icons.
                showControls(true, false, false, false, true, true, false, false);
                groupNameEdit.setText(groups.get(0).getGroupName());
                addRow(groups.get(0), groups.get(0).getName(), groups.get(0).getDetail(), getString(R.string.WD_h5_06), "", "", null, null, 1);
                for (int i = 1; i < groups.size(); i++) {
                    addRow(groups.get(i), groups.get(i).getMemberName(), groups.get(i).getMemberDetail(), "", "", "", null, null, 0);
                }
                break;
            case 1:
                // The owner's name is first taken from the stored account's memo. With no entries
                // the method returns here, before the controls, the list visibility and
                // notifyDataSetChanged are touched.
                groupNameEdit.setText(new AccountController(getContext()).loadUser().getMemo());
                if (groups.size() == 0) {
                    return;
                }
                // Owner view: every control except withdrawal.
                showControls(true, true, true, true, false, true, true, true);
                groupNameEdit.setText(groups.get(0).getGroupName());
                // setAuthority moves the switch without sending the value back to the server.
                setAuthority(groups.get(0).isBrowseAuthority());
                addRow(groups.get(0), groups.get(0).getName(), groups.get(0).getDetail(), "", getString(R.string.WD_h5_06), "", null, null, 1);
                // An empty group id means the group has no members yet.
                if (!TextUtils.isEmpty(groups.get(0).getGroupId())) {
                    // Every entry is checked, the first included. An empty request flag makes an
                    // invited row (type 3) and "1" makes a joined row (type 0), both with the
                    // trash icon; any other flag adds no row.
                    for (Sample member : groups) {
                        if (member.getRequestFlag().equals("")) {
                            addRow(member, member.getMemberName(), member.getMemberDetail(), "", getString(R.string.WD_h5_08), member.getDate(), null, trashIcon, 3);
                        } else if (member.getRequestFlag().equals("1")) {
                            addRow(member, member.getMemberName(), member.getMemberDetail(), "", getString(R.string.WD_h5_07), member.getDate(), null, trashIcon, 0);
                        }
                    }
                }
                break;
            case 2:
                // Invitation view: only the status row and the invite date. Each entry becomes a
                // type 2 row with refuse and accept icons.
                showControls(false, false, false, false, false, true, true, false);
                for (Sample invitation : groups) {
                    addRow(invitation, invitation.getName(), invitation.getDetail(), "", "", invitation.getDate(),
                            ContextCompat.getDrawable(getContext(), R.drawable.ic_refuse), ContextCompat.getDrawable(getContext(), R.drawable.ic_accept), 2);
                }
                break;
            case 3:
                // No group: the cleared name field and its edit button let a group be created. The
                // list is hidden and not refreshed.
                groupNameEdit.getText().clear();
                showControls(true, true, false, false, false, false, false, false);
                memberList.setVisibility(View.GONE);
                return;
            default:
                return;
        }
        // Reached only for type 0, for type 1 with entries, and for type 2.
        memberList.setVisibility(View.VISIBLE);
        memberAdapter.notifyDataSetChanged();
    }

    private void addRow(Sample group, String author, String place, String mailAddress, String ownState, String inviteDate,
                        Drawable refuseIcon, Drawable acceptIcon, int type) {
        // The only place rows are added, which keeps rowGroups and the adapter at the same length
        // and order.
        rowGroups.add(group);
        memberAdapter.addItem(author, place, mailAddress, ownState, inviteDate, refuseIcon, acceptIcon, type);
    }

    /**
     * Sets the browse-authority switch without sending it, and its label.
     */
    private void setAuthority(boolean isChecked) {
        // The listener is removed during the change; otherwise onCheckedChanged would send
        // registGroup for a value that came from the server or from a revert.
        authoritySwitch.setOnCheckedChangeListener(null);
        authoritySwitch.setChecked(isChecked);
        authoritySwitch.setOnCheckedChangeListener(this);
        authorityLabel.setText(getString(isChecked ? R.string.WD_SEL_05 : R.string.WD_SEL_06));
    }

    /**
     * The button first unlocks the name field; the second press sends the name: a rename for the
     * owner (type 1), a new group when there is none (type 3).
     */
    private void onNameEditClick() {
        // First press: the label becomes WD_SEL_03, the field unlocks and the other controls lock
        // until finishNameEdit.
        if (!editingName) {
            editingName = true;
            groupNameEditButton.setText(getString(R.string.WD_SEL_03));
            groupNameEdit.setEnabled(true);
            setNameEditEnabled(false);
            return;
        }

        final String groupName = groupNameEdit.getText().toString();
        // A second press under groupType 0 or 2 matches neither branch, so editing stays on.
        // showControls only shows this button for types 1 and 3.
        if (groupType == 1) {
            // An invalid length shows the error and keeps the field unlocked for another try.
            if (!InputValidator.isValidDescriptionLength(groupName)) {
                showSimpleDialog(getString(R.string.WD_ERR_06), getString(R.string.WD_ERR_28), null);
                return;
            }
            // Editing ends before the confirmation, so cancelling it leaves the typed name in the
            // locked field without sending it.
            finishNameEdit();
            confirm(getString(R.string.WD_CHK_18), new Runnable() {
                @Override
                public void run() {
                    // The rename also sends the switch's current state.
                    new UserController(getContext()).registGroup(groupName, authoritySwitch.isChecked(), new ReloadCallback());
                }
            });
        } else if (groupType == 3) {
            // An empty name returns silently, and editing stays on.
            if (TextUtils.isEmpty(groupName)) {
                return;
            }
            finishNameEdit();
            confirm(getString(R.string.WD_CHK_16), new Runnable() {
                @Override
                public void run() {
                    new UserController(getContext()).registGroupWithFlag(groupName, new ReloadCallback());
                }
            });
        }
    }

    /**
     * Undoes the first press of onNameEditClick: locks the field, enables the other controls again
     * and restores the WD_BTN_15 label.
     */
    private void finishNameEdit() {
        editingName = false;
        groupNameEdit.setEnabled(false);
        setNameEditEnabled(true);
        groupNameEditButton.setText(getString(R.string.WD_BTN_15));
    }

    /**
     * While the name is being edited, the switch, the invite and breakup buttons and the member
     * list are disabled.
     */
    private void setNameEditEnabled(boolean isEnabled) {
        authoritySwitch.setEnabled(isEnabled);
        inviteButton.setEnabled(isEnabled);
        breakupButton.setEnabled(isEnabled);
        memberList.setEnabled(isEnabled);
    }

    private void showInviteDialog() {
        // Only the outcome of the invite view is handled here.
        new GroupInviteView(getView(), getContext(), getActivity(), new GroupInviteView.GroupInviteListener() {
            @Override
            public void onInviteSent() {
                // The progress is shown before loadGroup, because loadGroup expects it shown and
                // hides it.
                showSimpleDialog("", getString(R.string.WD_CHK_11), null);
                showProgress(true);
                loadGroup();
            }

            @Override
            public void onInviteFailed(String message) {
                // A failed invite only shows the message; the group is not loaded again.
                showSimpleDialog("", message, null);
            }

            @Override
            public void onClose() {
            }
        });
    }

    /**
     * Calendar months start at 0, hence the +1. Month 2 and day 5 are written as year-03-05.
     */
    private String formatDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }

    /**
     * Sets both dates to the day of the newest stored measurement, or to today if there is none.
     */
    private void loadAnalysisDates() {
        // Rows with del_flg other than 0 are left out. The first record of the returned list gives
        // the day.
        ArrayList<Result> records = measureRepository.getRecords(SqlFilters.equalInt("del_flg", 0), DateQuery.orderBy("measure_date", false));
        String day = formatDay(records.size() > 0 ? records.get(0).getStartedAt() : new Date());
        startDateText.setText(day);
        endDateText.setText(day);
    }

    /**
     * Draws one stacked bar per group member: pass, caution and fail shares of the member's
     * measurements between the dates (all dates when both are empty). The first member is on top.
     */
    private void refreshChart() {
        // Project only carries the search: the start date in name, the end date in owner, and for
        // each member the gain value in target. buildSearchCondition takes it from there.
        Project project = new Project();
        project.setName(startDateText.getText().toString());
        project.setOwner(endDateText.getText().toString());
        project.setSynced(false);

        // With no members the chart is made invisible, keeping its space, and nothing else is set.
        ArrayList<Reading> members = analysisController.getGroupUsers();
        if (members.size() == 0) {
            analysisChart.setVisibility(View.INVISIBLE);
            return;
        }

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<BarEntry> entries = new ArrayList<>();
        int maxLength = 0;
        // Members are added from last to first, so x index 0 holds the last member. labels and
        // entries grow together, so label i belongs to bar i.
        for (int i = members.size() - 1; i >= 0; i--) {
            project.setTarget(String.valueOf(members.get(i).getGain()));
            ArrayList<Float> shares = analysisController.computePercentages(
                    analysisController.getRecordsWhere(measureRepository.buildSearchCondition(project)));
            // The pass share is cut, not rounded: 66.7 shows as "66%".
            String label = String.format("%s %d%%", members.get(i).getLabel(), shares.get(0).intValue());
            // The longest label's length in characters, doubled, becomes the extra left offset; a
            // 12-character label gives 24.
            maxLength = Math.max(maxLength, label.length());
            labels.add(label);
            // Each bar stacks the three shares. The x value is the bar's index, which
            // IndexAxisValueFormatter maps back to labels.
            entries.add(new BarEntry(entries.size(), new float[]{shares.get(0), shares.get(1), shares.get(2)}));
        }

        analysisChart.setScaleEnabled(false);
        analysisChart.setDrawGridBackground(false);
        analysisChart.getDescription().setEnabled(false);
        analysisChart.getLegend().setEnabled(false);
        analysisChart.setPinchZoom(false);
        analysisChart.setHighlightPerDragEnabled(false);
        analysisChart.setHighlightFullBarEnabled(false);
        XAxis xAxis = analysisChart.getXAxis();
        xAxis.setValueFormatter(new IndexAxisValueFormatter(labels.toArray(new String[0])));
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.colorCharcoalGrey));
        // Granularity 1 keeps one label per bar index.
        xAxis.setGranularity(1.0f);
        xAxis.setLabelCount(5);
        // Widens the left margin to fit the longest label.
        analysisChart.setExtraLeftOffset(maxLength * 2);
        analysisChart.getAxisLeft().setEnabled(false);
        analysisChart.getAxisLeft().setAxisMinimum(0);
        analysisChart.getAxisRight().setEnabled(false);

        BarDataSet set = new BarDataSet(entries, null);
        // Colours follow the stack order: pass, then caution, then fail.
        set.setColors(
                ContextCompat.getColor(getContext(), R.color.colorResultPass),
                ContextCompat.getColor(getContext(), R.color.colorSandyYellow),
                ContextCompat.getColor(getContext(), R.color.colorRedPink));
        set.setDrawValues(false);
        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);
        analysisChart.setData(new BarData(dataSets));

        // At most five bars are shown at a time; further bars are reached by dragging.
        analysisChart.setVisibleXRangeMaximum(5);
        // The view starts again at x 0 every time the chart is redrawn.
        analysisChart.moveViewToX(0);
        analysisChart.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a date picker on the field's date, or on today if the field is empty; the chosen date
     * is written as yyyy-MM-dd and the chart redrawn.
     */
    private void showDatePicker(final TextView dateText) {
        // The field holds either text written by formatDay or the picker as year-month-day, or
        // nothing, so splitting on '-' gives three numbers.
        Calendar calendar = Calendar.getInstance();
        String text = dateText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            String[] parts = text.split("-");
            // The stored month is 1-based; Calendar needs it 0-based.
            calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        }
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // The picker's month is 0-based. The chart is redrawn after every chosen date,
                // even while the other field is still empty.
                dateText.setText(String.format("%d-%02d-%02d", year, month + 1, day));
                refreshChart();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_group_setting, container, false);
        getActivity().setTitle(R.string.WD_AM_05);

        // Both must exist before loadAnalysisDates and refreshChart run below.
        measureRepository = new MeasureQueryBuilder(getContext());
        analysisController = new MeasureDataController(getContext());

        RadioGroup groupSelectGroup = v.findViewById(R.id.radioGroupGroupSelect);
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
        nonDateCheckBox = v.findViewById(R.id.checkBoxNonDate);
        statusText = v.findViewById(R.id.textViewStatus);
        inviteDateText = v.findViewById(R.id.textViewInviteDate);
        analysisChart = v.findViewById(R.id.barChartGroupAnalysis);

        memberAdapter = new GroupListAdapter(getContext());
        memberAdapter.setActionListener(memberActionListener);
        memberList = v.findViewById(R.id.listViewGroupMember);
        memberList.setAdapter(memberAdapter);

        // The radio group and the switch share this fragment as listener; the two onCheckedChanged
        // overloads tell them apart.
        groupSelectGroup.setOnCheckedChangeListener(this);
        authoritySwitch.setOnCheckedChangeListener(this);
        startDateText.setOnClickListener(this);
        endDateText.setOnClickListener(this);
        breakupButton.setOnClickListener(this);
        inviteButton.setOnClickListener(this);
        withdrawalButton.setOnClickListener(this);
        groupNameEditButton.setOnClickListener(this);
        nonDateCheckBox.setOnClickListener(this);

        // The name field starts locked; onNameEditClick unlocks it.
        groupNameEditButton.setText(getString(R.string.WD_BTN_15));
        groupNameEdit.setEnabled(false);

        // The analysis pane is shown first, from the local store.
        analysisLayout.setVisibility(View.VISIBLE);
        settingLayout.setVisibility(View.GONE);
        loadAnalysisDates();
        refreshChart();

        // Registers messageListener, so a lost connection posts 5722948 to handleMessage.
        LumiTesterLink.getInstance().connect(getContext(), messageListener);

        return v;
    }

    @Override
    public void handleMessage(Message msg) {
        // posted by the device callback when the connection is lost
        if (msg.what == 5722948) {
            showSimpleDialog("", getString(R.string.WD_COMM_STATE_05), null);
        }
    }

    /**
     * The browse-authority switch: sent with the current group name; reset on failure.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // Offline, the switch is put back through setAuthority, which does not call this method
        // again.
        if (!AppUtils.isNetworkConnected(getContext())) {
            showSimpleDialog("", getString(R.string.WD_ERR_05), null);
            setAuthority(!isChecked);
            return;
        }

        String groupName = groupNameEdit.getText().toString();
        // With an empty name the switch stays at its new position and nothing is sent.
        if (TextUtils.isEmpty(groupName)) {
            return;
        }

        showProgress(true);
        // It uses its own callback rather than ReloadCallback so that a failure can also put the
        // switch back.
        new UserController(getContext()).registGroup(groupName, isChecked, new UserController.UpdateCallback() {
            @Override
            public void onResult(boolean result, String message) {
                if (result) {
                    loadGroup();
                } else {
                    showProgress(false);
                    showSimpleDialog("", message, null);
                    setAuthority(!isChecked);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radioButtonSegmentedControlAnalysis) {
            settingLayout.setVisibility(View.GONE);
            analysisLayout.setVisibility(View.VISIBLE);
            // Returning to the analysis pane resets both dates, so dates chosen earlier are lost.
            loadAnalysisDates();
            refreshChart();
        } else if (checkedId == R.id.radioButtonSegmentedControlSetting) {
            // Both panes stay hidden until loadGroup succeeds; a failed load leaves neither pane
            // visible.
            settingLayout.setVisibility(View.GONE);
            analysisLayout.setVisibility(View.GONE);
            showProgress(true);
            loadGroup();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks come from the date fields, the three buttons, the name button and the no-date
        // box. Unticking the box matches no branch, so the dates stay empty until one is picked.
        int id = v.getId();
        if (id == R.id.textViewDataStart || id == R.id.textViewDataEnd) {
            // A chosen date replaces "no date limit".
            nonDateCheckBox.setChecked(false);
            // The checkbox is cleared before the picker opens, even if the picker is then
            // cancelled.
            showDatePicker((TextView) v);
        } else if (id == R.id.buttonGroupBreakup) {
            confirm(getString(R.string.WD_CHK_04), new Runnable() {
                @Override
                public void run() {
                    // The breakup request carries the current name and switch state.
                    new UserController(getContext()).registGroupWithSubscription(groupNameEdit.getText().toString(), authoritySwitch.isChecked(), new ReloadCallback());
                }
            });
        } else if (id == R.id.buttonGroupInvite) {
            showInviteDialog();
        } else if (id == R.id.buttonWithdrawal) {
            // Leaving removes the logged-in user from the group.
            confirm(getString(R.string.WD_CHK_15), new Runnable() {
                @Override
                public void run() {
                    new UserController(getContext()).unsubscribeGroup(AppPrefs.getInstance().getLoginUserSeq(getContext()), new ReloadCallback());
                }
            });
        } else if (id == R.id.buttonGroupNameEdit) {
            onNameEditClick();
        } else if (id == R.id.checkBoxNonDate && nonDateCheckBox.isChecked()) {
            // No date limit: both dates are cleared.
            startDateText.setText("");
            endDateText.setText("");
            refreshChart();
        }
    }
}
