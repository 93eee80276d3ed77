/*
 * Lets the user edit a Procedure: its title and note, the smart-set flag, the measurer, and its
 * ordered list of steps. onCreateView reads the course from the arguments, keeps a copy for
 * discarding, wires the views and calls populateViews. All edits change the course object in
 * place, and CoursePointAdapter shows its step list directly, so each change to the list is
 * followed by an adapter notify. Saving sends the edited course to SyncController and back to the
 * target TestCourseFragment, while the home button returns the unedited copy instead. Step order
 * is kept in each step's duration, which the add, move and remove paths set to the step's index.
 */
package jp.co.velrilor.biochemifa.lumitester.View.testcourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.SyncController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.alert.AlertView;
import jp.co.velrilor.biochemifa.lumitester.View.alert.SelectionPopup;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.ProcedureStep;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * Fragment for editing a test course.
 */
public class TestCourseEditFragment extends BaseFragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Set from getContext in onCreateView before any other method uses it.
     */
    private Context context;
    private EditText courseNameEdit;
    private ImageButton courseNameButton;
    private EditText displayNameEdit;
    private ImageButton displayNameButton;
    private Switch smartSetSwitch;
    private RecyclerView pointList;
    private TextView measurerSelectText;
    private ImageButton addPointButton;
    private Switch sortSwitch;
    private CoursePointAdapter pointAdapter;
    private MeasurerController measurerController;
    private ArrayList<Reminder> measurers;
    /**
     * The object being edited; the adapter, dialogs and switches all change it in place.
     */
    private Procedure course;
    /**
     * Snapshot taken before any edit; onOptionsItemSelected returns it when the user leaves with
     * the home button.
     */
    private Procedure originalCourse;
    private TextView courseNameOkText;
    private TextView displayNameOkText;

    /**
     * Attached to pointList only while the sort switch is on, so dragging works only in sort mode.
     */
    private ItemTouchHelper touchHelper;
    /**
     * The view that opened the point selector, recorded in onClick.
     */
    private View addPointAnchor;

    /**
     * Instantiates an object {@link CoursePointAdapter.CoursePointListener}.
     */
    private CoursePointAdapter.CoursePointListener pointListener
            = new CoursePointAdapter.CoursePointListener() {
        /**
         * Shows an edit measurement point name dialog when point is clicked.
         *
         * @param position Position of point item in the list
         */
        @Override
        public void onPointClick(int position) {
            // The index can be used on course.getSteps() because the adapter displays that same
            // list.
            Item clickedPoint = course.getSteps().get(position).getItem();
            showPointNameDialog(clickedPoint, position);
        }

        /**
         * Asks for confirmation, then removes point item from the list and updates display.
         *
         * @param position Position of point item in the list
         */
        @Override
        public void onPointDelete(final int position) {
            ConfirmDialog dialog = new ConfirmDialog("",
                    context.getString(R.string.WD_CHK_06),
                    new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onPositive() {
                            // The step is removed from the course first; after the removal notify,
                            // the adapter is set again so every row is rebound and each trash
                            // listener gets its current index.
                            removePoint(position);
                            pointList.getAdapter().notifyItemRemoved(position);
                            pointList.setAdapter(pointAdapter);
                        }

                        @Override
                        public void onNegative() {

                        }

                        @Override
                        public void onDismissed() {

                        }
                    });

            dialog.show(getActivity().getFragmentManager(), "dialog");
        }
    };


    /**
     * Allows dragging rows up and down; each move changes the course's step list and then tells
     * the adapter, in that order.
     */
    private ItemTouchHelper.SimpleCallback dragCallback
            = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN, 32) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();

            // The data is moved before notifyItemMoved, so the adapter already sees the new order
            // when it animates.
            swapPoints(from, to);

            pointList.getAdapter().notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // A swipe removes the step at once, with no confirmation dialog.
            int position = viewHolder.getAdapterPosition();
            removePoint(position);
            pointList.getAdapter().notifyItemRemoved(position);
        }
    };


    private AlertView.ButtonClickListener buttonListener
            = new AlertView.ButtonClickListener() {
        @Override
        public void onButtonClick() {
        }
    };

    /**
     * Adds the points chosen in the point selector to the course.
     */
    private PointSelectorView.PointsSelectedListener addPointListener
            = new PointSelectorView.PointsSelectedListener() {
        @Override
        public void onPointsSelected( ArrayList<Item> selectedPoints) {
            // One selected point opens the name dialog with position -1, so it is added only once
            // a name is confirmed; several points are added directly without names; an empty
            // selection changes nothing.
            if (selectedPoints.size() == 1) {
                Item selectedItem = selectedPoints.get(0);
                showPointNameDialog(selectedItem, -1);
            } else if (selectedPoints.size() > 1) {
                for (Item selectedPoint : selectedPoints) {
                    ProcedureStep newStep = new ProcedureStep();
                    // When the course already has an item with the same index, that Item object is
                    // reused, so both steps share one item and a later tag change shows on both.
                    Item editablePoint = findMatchingPoint(course.getSteps(), selectedPoint);
                    if (editablePoint == null) {
                        editablePoint = selectedPoint;
                    }
                    // The new step's duration is its index in the list, since size is read before
                    // the add; for example, with 3 steps the new one gets 3 and lands at index 3.
                    newStep.setDuration(course.getSteps().size());
                    newStep.setItem(editablePoint);
                    // The step's volume is copied from the item's sequence.
                    newStep.setVolume(editablePoint.getSequence());
                    course.getSteps().add(newStep);
                }

                pointAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Returns the Item of the first step whose item has the same index as point, compared with ==,
     * or null when no step matches or the list is empty.
     */
    private Item findMatchingPoint(ArrayList<ProcedureStep> points, Item point) {
        Item res = null;
        for (int i = 0; i < points.size(); i++) {
            if (point.getIndex() == points.get(i).getItem().getIndex()) {
                res = points.get(i).getItem();
                break;
            }
        }

        return res;
    }

    /**
     * Opens a non-cancelable dialog showing the point's icon, subtitle and two reference values,
     * and lets the user set its tag; position -1 adds a new step on OK, and any other value
     * renames the step at that position.
     */
    private void showPointNameDialog(final Item clickedPoint, final int position){
        Item editablePoint = clickedPoint;
        View parent = addPointAnchor;

        View mSelectedPointView = View.inflate(context, R.layout.layout_edit_smart_display_measurement_point_name, null);

        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(getActivity());
        mAlertDialogBuilder.setView(mSelectedPointView);
        final AlertDialog mAlertDialog = mAlertDialogBuilder.create();

        final TextView nameText = mSelectedPointView.findViewById(R.id.textViewSmartDisplayNameValue);
        Button okBtn = mSelectedPointView.findViewById(R.id.buttonMeasurementPointOk);
        final ImageView imageView = mSelectedPointView.findViewById(R.id.imageViewMeasurementPoint);
        final TextView measurementPointText = mSelectedPointView.findViewById(R.id.textViewMeasurementPoint);
        final TextView reference1Text = mSelectedPointView.findViewById(R.id.textViewReference1Value);
        final TextView reference2Text = mSelectedPointView.findViewById(R.id.textViewReference2Value);
        final ConstraintLayout layout = mSelectedPointView.findViewById(R.id.constraintLayoutSmartDisplayPointName);

        Item finalEditablePoint = editablePoint;
        // If the course already holds an item with this index, that existing object is shown and
        // edited instead of the one passed in.
        Item matchingPoint = findMatchingPoint(course.getSteps(), finalEditablePoint);
        if (matchingPoint != null){
            finalEditablePoint = matchingPoint;
        }
        final Item target = finalEditablePoint;

        PhotoManager processor = new PhotoManager(context, getActivity());
        IconResources icons = new IconResources(context);

        Bitmap original = icons.loadBitmap(finalEditablePoint.getIconFile());

        Bitmap circularBitmap = processor.circularCrop(original);
        imageView.setImageBitmap(circularBitmap);
        measurementPointText.setText(finalEditablePoint.getSubtitle());
        // Both values are cast to int before display, so any fractional part is dropped; 12.9
        // shows as 12.
        reference1Text.setText(String.valueOf((int) finalEditablePoint.getScale()));
        reference2Text.setText(String.valueOf((int) finalEditablePoint.getOffset()));


        // An empty tag leaves the name field as the layout defines it.
        if (!TextUtils.isEmpty(finalEditablePoint.getTag())) {
            nameText.setText(finalEditablePoint.getTag());
        }


        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name does nothing, and because the dialog is not cancelable it stays
                // open until a name is entered.
                if (!TextUtils.isEmpty(nameText.getText())){
                    // -1 means a newly selected point that is not in the course yet
                    if (position == -1){
                        ProcedureStep newStep = new ProcedureStep();
                        // Duration is set to the size before the add, which is the index the new
                        // step gets.
                        newStep.setDuration(course.getSteps().size());
                        newStep.setItem(target);
                        newStep.setVolume(target.getSequence());
                        newStep.getItem().setTag(nameText.getText().toString());
                        // The item's date is set to now both when a step is added and when an
                        // existing one is renamed.
                        newStep.getItem().setDate(DateUtils.now());
                        course.getSteps().add(newStep);
                    } else {
                        // The rename changes the Item object itself, so any other step sharing
                        // that item shows the new tag too.
                        course.getSteps().get(position).getItem().setTag(nameText.getText().toString());
                        course.getSteps().get(position).getItem().setDate(DateUtils.now());
                    }

                    pointAdapter.notifyDataSetChanged();
                    // The keyboard is hidden and focus moved to the dialog layout before
                    // dismissing.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    layout.requestFocus();

                    mAlertDialog.dismiss();
                }
            }
        });

        // Back and outside taps cannot close the dialog; only a confirmed name closes it.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();

    }

    /**
     * Populates input fields with test course data.
     */
    private void populateViews() {
        // A new adapter is built on course.getSteps() itself, so later list changes only need a
        // notify.
        courseNameEdit.setText(course.getTitle());
        displayNameEdit.setText(course.getNote());
        pointAdapter = new CoursePointAdapter(getActivity(), context, course.getSteps(), pointListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        pointList.setLayoutManager(layoutManager);
        pointList.setAdapter(pointAdapter);
        pointAdapter.notifyDataSetChanged();

        // In mode 1 the measurer text shows the signed-in user's unit only when that user's
        // sequence equals the course count, and is otherwise blank.
        if (course.getMode() == 1) {
            AccountController mAccountController = new AccountController(context);
            if (mAccountController.loadUser().getSequence() == course.getCount()) {
                measurerSelectText.setText(mAccountController.loadUser().getUnit());
            } else {
                measurerSelectText.setText("");
            }

        } else {
            // In other modes the measurer text shows the condition's title, or stays empty when
            // there is none.
            measurerSelectText.setText(
                    course.getCondition() != null
                            ? course.getCondition().getTitle()
                            : ""
            );
        }

        // smartSetSwitch is checked only when the version is 1; onCheckedChanged then writes the
        // same value back to the course.
        if (course.getVersion() == 1) {
            smartSetSwitch.setChecked(true);
        } else {
            smartSetSwitch.setChecked(false);
        }

        // Starts outside sort mode with both name fields locked; locking also writes each field's
        // current text back to the course.
        sortSwitch.setChecked(false);
        setCourseNameEditing(false);
        setDisplayNameEditing(false);
    }

    /**
     * Moves a point from one position to another in test course point data.
     *
     * @param from Original point index
     * @param to New point index
     */
    private void swapPoints(int from, int to) {
        // Removes the step at from and inserts it at to; for example, moving from 2 to 1 puts the
        // step at index 1, the former index-1 step shifts to 2, and those two get durations 1 and
        // 2.
        ProcedureStep pointToMove = course.getSteps().get(from);
        course.getSteps().remove(from);
        course.getSteps().add(to, pointToMove);
        course.getSteps().get(from).setDuration(from);
        course.getSteps().get(to).setDuration(to);
    }

    /**
     * Used for sort mode: locks every edit control and row tap, but leaves sortSwitch enabled so
     * sort mode can be turned off.
     */
    private void setAllEnabled(boolean b) {
        courseNameButton.setEnabled(b);
        displayNameButton.setEnabled(b);
        smartSetSwitch.setEnabled(b);
        addPointButton.setEnabled(b);
        measurerSelectText.setEnabled(b);
        setButtonEnabled(b);
        pointAdapter.setClickEnabled(b);
    }

    /**
     * Removes a point from test course point data.
     *
     * @param position Position of point in the list
     */
    private void removePoint(int position) {
        // After the removal, every remaining step is renumbered so each duration equals its index;
        // removing index 1 from four steps turns durations 0,2,3 into 0,1,2.
        course.getSteps().remove(position);
        for (int i = 0; i < course.getSteps().size(); i++) {
            course.getSteps().get(i).setDuration(i);
        }
    }

    /**
     * Used while the display name is being edited, so displayNameButton stays enabled and can
     * confirm the edit.
     */
    private void setPointControlsEnabled(boolean enabled) {
        courseNameButton.setEnabled(enabled);
        smartSetSwitch.setEnabled(enabled);
        addPointButton.setEnabled(enabled);
        measurerSelectText.setEnabled(enabled);
        setButtonEnabled(enabled);
        pointAdapter.setClickEnabled(enabled);
        sortSwitch.setEnabled(enabled);
    }

    /**
     * Used while the course name is being edited, so courseNameButton stays enabled and can
     * confirm the edit.
     */
    private void setDisplayNameControlsEnabled(boolean enabled) {
        displayNameButton.setEnabled(enabled);
        smartSetSwitch.setEnabled(enabled);
        addPointButton.setEnabled(enabled);
        measurerSelectText.setEnabled(enabled);
        setButtonEnabled(enabled);
        pointAdapter.setClickEnabled(enabled);
        sortSwitch.setEnabled(enabled);
    }

    /**
     * The OK text's visibility also marks the editing state that onClick reads; only the locking
     * branch copies the field text into the course title.
     */
    private void setCourseNameEditing(boolean enabled) {
        if (!enabled) {
            courseNameOkText.setVisibility(View.INVISIBLE);
            courseNameButton.setImageResource(R.drawable.ic_edit);
            courseNameButton.setBackground(ContextCompat.getDrawable(context, R.color.colorCharcoalGrey));
            courseNameEdit.setClickable(false);
            courseNameEdit.setFocusable(false);
            courseNameEdit.setFocusableInTouchMode(false);
            courseNameEdit.requestFocus();
            course.setTitle(courseNameEdit.getText().toString());
        } else {
            courseNameOkText.setVisibility(View.VISIBLE);
            // Clearing the image drops the edit icon, and the visible OK text marks the button as
            // the confirm action.
            courseNameButton.setImageResource(0);
            courseNameButton.setBackground(ContextCompat.getDrawable(context, R.color.color75_191_255));
            courseNameEdit.setClickable(true);
            courseNameEdit.setFocusable(true);
            courseNameEdit.setFocusableInTouchMode(true);
            courseNameEdit.requestFocus();
        }
    }

    /**
     * Same scheme as setCourseNameEditing, but the display name field is written into the course
     * note when it is locked.
     */
    private void setDisplayNameEditing(boolean enabled) {
        if (!enabled) {
            displayNameOkText.setVisibility(View.INVISIBLE);
            displayNameButton.setImageResource(R.drawable.ic_edit);
            displayNameButton.setBackground(ContextCompat.getDrawable(context, R.color.colorCharcoalGrey));
            displayNameEdit.setClickable(false);
            displayNameEdit.setFocusable(false);
            displayNameEdit.setFocusableInTouchMode(false);
            displayNameEdit.requestFocus();
            course.setNote(displayNameEdit.getText().toString());
        } else {
            displayNameOkText.setVisibility(View.VISIBLE);
            displayNameButton.setImageResource(0);
            displayNameButton.setBackground(ContextCompat.getDrawable(context, R.color.color75_191_255));
            displayNameEdit.setClickable(true);
            displayNameEdit.setFocusable(true);
            displayNameEdit.setFocusableInTouchMode(true);
            displayNameEdit.requestFocus();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment builds the outer view, and the editor layout is inflated into its
        // contentLayout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_edit_test_course, contentLayout);
        getActivity().setTitle(R.string.WD_h12_2_01);

        setContentBackground(R.color.colorWhiteTwo);
        setButtonText(getContext().getString(R.string.WD_SEL_03));

        Bundle data = getArguments();
        if (data != null) {
            // The course comes from the "test_course" argument; without arguments it stays null.
            course = (Procedure) data.getSerializable("test_course");
        }
        originalCourse = new Procedure();

        // If copying fails, the trace is printed and originalCourse stays the empty Procedure
        // created above.
        try {
            originalCourse = course.copyProcedure();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        button.setVisibility(View.VISIBLE);
        context = getContext();
        courseNameEdit = (EditText) view.findViewById(R.id.editTextCorseName);
        courseNameButton = (ImageButton) view.findViewById(R.id.imageButtonCourseName);
        displayNameEdit = (EditText) view.findViewById(R.id.editTextSmartDisplayNameInput);
        displayNameButton = (ImageButton) view.findViewById(R.id.imageButtonDisplayName);
        pointList = (RecyclerView) view.findViewById(R.id.recyclerViewTestCoursePoint);
        sortSwitch = (Switch) view.findViewById(R.id.switchSortEnable);
        smartSetSwitch = (Switch) view.findViewById(R.id.switchSmartSet);
        addPointButton = (ImageButton) view.findViewById(R.id.imageButtonAddMeasurementPoint);
        measurerSelectText = (TextView) view.findViewById(R.id.textViewMeasurerSelect);
        courseNameOkText = (TextView) view.findViewById(R.id.textViewCourseNameOk);
        displayNameOkText = (TextView) view.findViewById(R.id.textViewDisplayNameOk);

        courseNameButton.setOnClickListener(this);
        displayNameButton.setOnClickListener(this);
        addPointButton.setOnClickListener(this);
        smartSetSwitch.setOnCheckedChangeListener(this);
        sortSwitch.setOnCheckedChangeListener(this);
        measurerSelectText.setOnClickListener(this);

        // Created once here and attached or detached only by the sort switch.
        touchHelper = new ItemTouchHelper(dragCallback);


        // The measurer list is loaded once for the signed-in user; onClick shows it in the same
        // order, and index 0 is handled specially.
        AccountController mAccountController = new AccountController(context);
        measurerController = new MeasurerController(context, mAccountController.loadUser());
        measurers = measurerController.loadUserList();

        // Both name fields are locked again after populateViews; doing so only writes the current
        // field text back into the course.
        populateViews();
        setDisplayNameEditing(false);
        setCourseNameEditing(false);
        return view;
    }


    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();
        SyncController syncController = new SyncController(context);
        // An empty message from saveRecord is taken as a successful save; any other text is shown
        // to the user and the editor stays open.
        String message = syncController.saveRecord(course);
        if (TextUtils.isEmpty(message)) {
            CommonActivity activity = (CommonActivity) getActivity();
            // After going back, the saved course is handed straight to the target fragment through
            // onActivityResult with RESULT_OK.
            activity.goBack();
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_INTENT, course);
            TestCourseFragment fragment = (TestCourseFragment) getTargetFragment();
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        } else {
            showMessageDialog("", message, (MessageDialog.MessageDialogListener) null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean res;

        switch (id) {
            // Leaving with home returns the copy taken before editing, so the target fragment gets
            // back the course without these edits.
            case android.R.id.home: {
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_INTENT, originalCourse);
                TestCourseFragment fragment = (TestCourseFragment) getTargetFragment();
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                res = true;
                break;
            }
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    //region Override CompoundButton.OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            // The switch state is written into the course version right away as 1 or 0.
            case R.id.switchSmartSet: {
                if (isChecked) {
                    course.setVersion((byte) 1);
                } else {
                    course.setVersion((byte) 0);
                }
                break;
            }
            case R.id.switchSortEnable: {
                ItemTouchHelper helper = null;
                // Turning sort on locks all other controls and enables dragging; turning it off
                // detaches the helper and unlocks them.
                if (isChecked) {
                    setAllEnabled(false);
                    helper = touchHelper;
                    helper.attachToRecyclerView(pointList);
                } else {
                    setAllEnabled(true);
                    touchHelper.attachToRecyclerView(null);
                }
                break;
            }
        }
    }
    //endregion

    //region Override View.OnClickListener
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.imageButtonDisplayName: {
                // A visible OK text means the field is being edited, so this tap confirms and
                // locks it; otherwise editing starts.
                if (displayNameOkText.getVisibility() == View.VISIBLE) {
                    setDisplayNameEditing(false);
                    AppUtils.hideKeyboard(context, v);
                    setPointControlsEnabled(true);
                } else {
                    setDisplayNameEditing(true);
                    setPointControlsEnabled(false);
                }
                break;
            }
            case R.id.imageButtonCourseName: {
                if (courseNameOkText.getVisibility() == View.VISIBLE) {
                    setCourseNameEditing(false);
                    setDisplayNameControlsEnabled(true);
                    AppUtils.hideKeyboard(context, v);
                } else {
                    setCourseNameEditing(true);
                    setDisplayNameControlsEnabled(false);
                }
                break;
            }
            case R.id.imageButtonAddMeasurementPoint: {
                // New points can be added only while the course has fewer than 200 steps; at 200
                // the tap does nothing.
                if (course.getSteps().size() < 200) {
                    PointSelectorView selectorView =
                            new PointSelectorView(v, getActivity(), addPointListener);
                    addPointAnchor = v;
                }

                break;
            }
            case R.id.textViewMeasurerSelect: {
                ArrayList<String> measurerNames = new ArrayList<>();
                for (Reminder measurer : measurers) {
                    measurerNames.add(measurer.getTitle());
                }

                // The popup lists measurer titles in the same order as measurers, so the selected
                // index can be used on that list.
                SelectionPopup popup = new SelectionPopup(v, context, getActivity(), measurerNames, v.getId(), new SelectionPopup.SelectionListener() {
                    @Override
                    public void onSelected(int position) {
                        // An index of -1 is ignored and leaves the course unchanged.
                        if (position != -1){
                            course.setCondition(measurers.get(position));
                            // Choosing the first measurer sets mode 1 with its level as the count,
                            // which populateViews later compares with the user's sequence; any
                            // other choice sets mode 0 with that measurer's count.
                            if (position == 0){
                                course.setCount(measurers.get(position).getLevel());
                                course.setMode((byte) 1);
                            } else {
                                course.setCount(measurers.get(position).getCount());
                                course.setMode((byte) 0);
                            }
                        }
                    }
                });
            }
        }


    }
    //endregion
}
