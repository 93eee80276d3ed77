/*
 * Runs a modal editor over a list of test courses (Procedure objects): a course list on one side
 * and, for the selected course, its name, display name, assigned measurer, smart-set switch and an
 * ordered list of measurement-point steps. selectedIndex holds a position in the course list, and
 * nearly every access to courses goes through courseAdapter.getVisibleIndex, so courses,
 * courseAdapter and pointAdapter have to be refreshed together whenever the list changes. Edits
 * change the Procedure objects in place, while courseCopies holds copies taken at construction and
 * after each successful save; closing the dialog hands those copies to
 * EditCallback.onCoursesChanged. The Set button validates and starts a sync through
 * SyncController, and saveListener reloads the stored records when it finishes. Step order is kept
 * in each ProcedureStep's duration field, which movePoint and removePoint renumber.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.ChoiceDialog;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.ProcedureStep;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * Edit Test Course
 */
public class TestCourseEditor implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Live course list that every edit changes in place; it is replaced by the reloaded records
     * after a successful save.
     */
    private ArrayList<Procedure> courses;
    /**
     * Copies of courses taken by backupCourses; these, not the edited objects, are what the close
     * listener reports back, so closing without a successful save drops unsaved edits.
     */
    private ArrayList<Procedure> courseCopies;
    private AlertView alertView;
    private Context context;
    /**
     * Position in the course list view, not an index into courses; translate it with
     * courseAdapter.getVisibleIndex before indexing courses.
     */
    private int selectedIndex = 0;
    private Switch sortSwitch;
    private Button copyButton;
    private ImageButton addCourseButton;
    private Button deleteButton;

    private EditText courseNameInput;
    private ImageButton courseNameEditButton;
    private EditText displayNameInput;
    private ImageButton displayNameEditButton;

    private Switch smartSetSwitch;
    private ImageButton addPointButton;
    private TextView measurerText;
    private TextView courseText;
    private TextView smartSetText;
    private TextView smartDisplayNameText;
    private ImageView measurerArrow;

    private Button setButton;
    private ListView courseList;
    private RecyclerView pointList;
    private CoursePointAdapter pointAdapter;
    private CourseAdapter courseAdapter;
    /**
     * While true, closing the dialog clears courseCopies before reporting them; a successful save
     * sets it back to false.
     */
    private boolean isNewCourse = false;
    private Activity activity;
    private TextView courseNameOk;
    private TextView displayNameOk;

    private MeasurerController measurerListLoader;
    private ArrayList<Reminder> measurers;

    /**
     * Set to the add-point button when the point picker opens; it is not read anywhere below.
     */
    private View pendingView;

    /**
     * Created at the end of the constructor, so a save cannot start before the views and adapters
     * exist.
     */
    private SyncController courseStore;

    /**
     * Attached to pointList only while the sort switch is on, which is what enables
     * drag-to-reorder and swipe-to-remove.
     */
    private ItemTouchHelper touchHelper;
    /**
     * Lets the owner react to the Set button and receive the course list when the editor closes or
     * the last course is deleted.
     */
    public interface EditCallback {
        void onSetRequested();
        void onCoursesChanged(ArrayList<Procedure> courses);
    }
    private EditCallback editCallback;

    /**
     * Receives taps on point rows: a tap on the row renames its measurement point, and a tap on
     * the icon asks to remove the step.
     */
    private CoursePointAdapter.CourseClickListener pointListener = new CoursePointAdapter.CourseClickListener() {
        @Override
        public void onCourseClick(int position) {
            // The position comes from the point adapter, so it indexes the selected course's step
            // list directly.
            Item item = courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().get(position).getItem();

            showPointNameDialog(item, position);
        }
        @Override
        public void onCourseIconClick(final int position) {
            // The removal only happens after the user confirms; dismissing or choosing negative
            // leaves the steps untouched.
            new ConfirmDialog("", context.getString(R.string.WD_CHK_06), new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onDismissed() {
                    // nop
                }
                @Override
                public void onNegative() {
                // nop
                }
                @Override
                public void onPositive() {
                    // removePoint also renumbers the remaining steps, so every row after the
                    // removed one has a new order value.
                    removePoint(position);
                    pointList.getAdapter().notifyItemRemoved(position);
                    // Re-attaching the adapter makes RecyclerView rebind every row, so the
                    // positions the rows show match the renumbered list.
                    pointList.setAdapter(pointAdapter);
                }
            }).show(activity.getFragmentManager(), "dialog");
        }
    };

    /**
     * Rows can be dragged up or down to reorder them and swiped toward the end edge to delete
     * them; it is active only while touchHelper is attached.
     */
    private ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN | ItemTouchHelper.UP, ItemTouchHelper.END) {

        @Override
        public void onSwiped(RecyclerView.ViewHolder x, int i) {
            // A swipe deletes without confirmation, unlike the icon tap, and the step is gone from
            // the course at once.
            final int position = x.getAdapterPosition();
            removePoint(position);
            pointList.getAdapter().notifyItemRemoved(position);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder x, RecyclerView.ViewHolder x1) {
            // ItemTouchHelper calls this repeatedly during one drag, each time with the current
            // and the hovered row, so the list is rearranged one move at a time.
            int position = x.getAdapterPosition();
            int target = x1.getAdapterPosition();
            // The model is changed first and the adapter notified afterwards, so the adapter sees
            // the list already in the new order.
            movePoint(position, target);
            pointList.getAdapter().notifyItemMoved(position, target);
            return true;
        }
    };
    /**
     * Runs when the alert view is closed and returns the backup copies rather than the edited
     * list.
     */
    private AlertView.AlertViewCloseListener alertCloseListener = new AlertView.AlertViewCloseListener() {
        @Override
        public void onButtonClick() {
            // For a freshly opened new course the backup is emptied, so the owner receives an
            // empty list.
            if (isNewCourse) {
                courseCopies.clear();
            }
            if (editCallback != null) {
                editCallback.onCoursesChanged(courseCopies);
            }
        }
    };

    /**
     * Receives the points picked in MeasurementPointSelectDialog; an empty selection does nothing.
     */
    private MeasurementPointSelectDialog.OnPointsSelectedListener pointPickListener = new MeasurementPointSelectDialog.OnPointsSelectedListener() {
        @Override
        public void onPointsSelected(ArrayList<Item> items) {
            // A single point goes through the name dialog with position -1, which appends it only
            // once a name is entered; several points are appended at once without naming.
            if (items.size() == 1) {
                showPointNameDialog(items.get(0), -1);
            } else if (items.size() > 1) {
                for (Item item : items) {
                    ProcedureStep step = new ProcedureStep();
                    // If any course already holds a step with the same point index, that Item
                    // instance is reused, so a later name change on it shows in every course that
                    // uses it.
                    Item master = findPointInCourses(courses, item);
                    if (master != null) {
                        item = master;
                    }

                    // New steps go to the end, with an order value equal to the current step
                    // count; for a course with 3 steps the first added point gets 3, the next 4.
                    step.setDuration(courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().size());
                    step.setItem(item);
                    step.setVolume(item.getSequence());
                    courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().add(step);
                }
                pointAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Handles the result of startSync: on success it reloads the stored courses, otherwise it
     * shows an error message.
     */
    private SyncController.SyncListener saveListener = new SyncController.SyncListener() {
        @Override
        public void onResult(boolean success, String text) {
            ((TabCommonActivity)activity).showProgress(context.getString(R.string.WD_COMM_STATE_02), false);

            // The progress indicator is hidden first in both outcomes.
            if (success) {
                // Once saved, the courses are no longer treated as new, so closing later returns
                // the saved copies instead of an empty list.
                isNewCourse = false;
                // The reloaded list replaces courses, so a new adapter is built over it; the old
                // adapter would still point at the previous list.
                courses = courseStore.loadRecords();
                if (courses.size() != 0) {
                    courseAdapter = new CourseAdapter(context, courses);
                    courseList.setAdapter(courseAdapter);
                    showCourse(selectedIndex);
                    courseAdapter.notifyDataSetChanged();
                    // The backup is refreshed so a later close reports the state just saved.
                    backupCourses();

                } else {
                    // When nothing is left after saving (for example after the last course was
                    // deleted), the owner gets the empty list and the editor closes.
                    if (editCallback != null) {
                        editCallback.onCoursesChanged(courses);
                    }
                    alertView.dismiss();
                }
            } else {
                // On failure the edited courses stay as they are so the user can retry.
                new MessageDialog("", context.getString(R.string.WD_ERR_18), null)
                        .show(activity.getFragmentManager(), "dialog");
            }
        }

        @Override
        public void onUploadSuccess() {

        }

        @Override
        public void onUploadFailure() {

        }

        @Override
        public void onDataChanged() {

        }
    };

    /**
     * Shows the editor inside an AlertView and fills it for the course at selectedIndex; courses
     * must be non-empty and selectedIndex a valid list position, since showCourse reads that
     * course at once.
     */
    public TestCourseEditor(View view, Activity activity, ArrayList<Procedure> courses, boolean isNewCourse, int selectedIndex, EditCallback editCallback) {

        context = view.getContext();
        this.editCallback = editCallback;
        this.courses = courses;
        this.isNewCourse = isNewCourse;
        this.selectedIndex = selectedIndex;
        // The backup is taken before any view exists, so it reflects the courses exactly as passed
        // in.
        backupCourses();

        alertView = new AlertView(context, activity);
        alertView.show(view, R.layout.layout_edit_test_course, context.getResources().getString(R.string.WD_h12_2_01), 16);
        alertView.setAlertViewCloseEvent(alertCloseListener);
        this.activity = activity;
        // initialize views
        View childView = alertView.getChildView();
        courseNameInput = childView.findViewById(R.id.editTextCorseName);
        courseNameEditButton = childView.findViewById(R.id.imageButtonCourseName);
        displayNameInput = childView.findViewById(R.id.editTextSmartDisplayNameInput);
        displayNameEditButton = childView.findViewById(R.id.imageButtonDisplayName);
        pointList = childView.findViewById(R.id.recyclerViewTestCoursePoint);
        sortSwitch = childView.findViewById(R.id.switchSortEnable);
        courseList = childView.findViewById(R.id.listViewTestCourseList);
        setButton = childView.findViewById(R.id.buttonEditTestCourseSet);
        smartSetSwitch = childView.findViewById(R.id.switchSmartSet);
        addPointButton = childView.findViewById(R.id.imageButtonAddMeasurementPoint);
        measurerText = childView.findViewById(R.id.textViewMeasurerSelect);
        courseNameOk = childView.findViewById(R.id.textViewCourseNameOk);
        displayNameOk = childView.findViewById(R.id.textViewDisplayNameOk);
        deleteButton = childView.findViewById(R.id.buttonTestCourseDelete);
        copyButton = childView.findViewById(R.id.buttonTestCourseCopy);
        addCourseButton = childView.findViewById(R.id.imageButtonCourseAdd);
        smartSetText = childView.findViewById(R.id.textViewSmartSet);
        smartDisplayNameText = childView.findViewById(R.id.textViewSmartDisplayName);
        courseText = childView.findViewById(R.id.textViewTestCourse);
        measurerArrow = childView.findViewById(R.id.imageViewMeasurerArrow);

        // The course adapter has to exist before showCourse, which uses it for selection and index
        // translation.
        courseAdapter = new CourseAdapter(context, courses);
        courseList.setAdapter(courseAdapter);

        courseAdapter.notifyDataSetChanged();
        // set listeners
        courseNameEditButton.setOnClickListener(this);
        displayNameEditButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        addPointButton.setOnClickListener(this);
        smartSetSwitch.setOnCheckedChangeListener(this);
        sortSwitch.setOnCheckedChangeListener(this);
        measurerText.setOnClickListener(this);
        courseList.setOnItemClickListener(this);
        deleteButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        addCourseButton.setOnClickListener(this);
        // Created before showCourse runs, because resetting the sort switch there can fire
        // onCheckedChanged, which uses touchHelper.
        touchHelper = new ItemTouchHelper(dragCallback);
        AccountController user = new AccountController(context);
        measurerListLoader = new MeasurerController(context, user.loadUser());
        measurers = measurerListLoader.loadUserList();

        // Listeners are already registered, so setting the smart-set switch here also writes the
        // same version value back into the course.
        showCourse(this.selectedIndex);
        setDisplayNameEditing(false);
        setCourseNameEditing(false);
        setViewsVisible(true);
        // Sync results arrive through saveListener, which relies on the views and adapters set up
        // above.
        courseStore = new SyncController(context);
        courseStore.setListener(saveListener);
    }

    /**
     * Returns the first Item in any course whose index matches the given item's, searching courses
     * in order and steps in order, or null when none matches.
     */
    private Item findPointInCourses(ArrayList<Procedure> courses, Item item) {
        Item master = null;
        for (Procedure procedure : courses) {
            for (int i = 0; i < procedure.getSteps().size(); i++) {
                // Items are matched by their index value, not by object identity, so a freshly
                // picked Item maps onto the instance already used in a course.
                if (item.getIndex() == procedure.getSteps().get(i).getItem().getIndex()) {
                    master = procedure.getSteps().get(i).getItem();
                    break;
                }
            }
            if (master != null) {
                break;
            }
        }
        return master;
    }

    /**
     * Replaces courseCopies with a new list of copies; a course whose copy throws is logged and
     * left out of the backup.
     */
    private void backupCourses() {
        courseCopies = new ArrayList<>();
        for (Procedure procedure : courses) {
            try {
                courseCopies.add(procedure.copyProcedure());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes the list position index the selected course and loads its fields, measurer, smart-set
     * state and steps into the right-hand views.
     */
    private void showCourse(int index) {
        selectedIndex = index;
        courseAdapter.setSelectedPosition(selectedIndex);
        courseAdapter.notifyDataSetChanged();
        // Each value is read through getVisibleIndex because index is a list position, not an
        // index into courses.
        courseNameInput.setText(courses.get(courseAdapter.getVisibleIndex(index)).getTitle());
        displayNameInput.setText(courses.get(courseAdapter.getVisibleIndex(index)).getNote());
        // Mode 1 means the course is assigned to the logged-in user; the measurer label shows that
        // user's unit only when the account's sequence matches the course's count, otherwise it is
        // blank.
        if (courses.get(courseAdapter.getVisibleIndex(index)).getMode() == 1) {
            AccountController user = new AccountController(context);

            // コースの担当者とアカウント情報のIDが一致
            if (user.loadUser().getSequence() == courses.get(courseAdapter.getVisibleIndex(index)).getCount()) {
                measurerText.setText(user.loadUser().getUnit());
            } else {
                measurerText.setText("");
            }
        } else {
            // In any other mode the label shows the title of the stored measurer, or stays blank
            // when none is set.
            if (courses.get(courseAdapter.getVisibleIndex(index)).getCondition() != null) {
                measurerText.setText(courses.get(courseAdapter.getVisibleIndex(index)).getCondition().getTitle());
            } else {
                measurerText.setText("");
            }
        }
        // The smart-set switch is on exactly when the course version is 1.
        if (courses.get(courseAdapter.getVisibleIndex(index)).getVersion() == 1) {
            smartSetSwitch.setChecked(true);
        } else {
            smartSetSwitch.setChecked(false);
        }
        // A new point adapter is built over the course's own step list, so changes made through it
        // go straight into the course.
        pointAdapter = new CoursePointAdapter(activity, context, courses.get(courseAdapter.getVisibleIndex(index)).getSteps(), pointListener);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        pointList.setLayoutManager(layoutManager);
        pointList.setAdapter(pointAdapter);
        pointAdapter.notifyDataSetChanged();
        // Switching course always turns sort mode off; if it was on, this detaches the touch
        // helper and re-enables editing through onCheckedChanged.
        sortSwitch.setChecked(false);
        // Ending both edit modes writes the input texts back into the course; the inputs were just
        // filled from this course, so the stored values do not change.
        setCourseNameEditing(false);
        setDisplayNameEditing(false);
    }

    /**
     * Moves one step from position to target and updates the order value of the two slots
     * involved, as ItemTouchHelper moves one row at a time.
     */
    private void movePoint(int position, int target) {
        ProcedureStep step = courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().get(position);
        courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().remove(position);
        courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().add(target, step);
        // For steps A, B, C and a move from 0 to 1 the list becomes B, A, C; B gets order 0 and A
        // gets order 1.
        courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().get(position).setDuration(position);
        courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().get(target).setDuration(target);
    }

    /**
     * Handles every button in the editor; a finished name edit is the only path that falls through
     * to hiding the keyboard.
     */
    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
            case R.id.buttonTestCourseCopy:
                // 選択中のコースを複製して、一番下に表示し、選択状態にする
                try {
                    // The copy keeps the source course's title, which the delete button later uses
                    // to treat it as a new course.
                    Procedure course = courses.get(courseAdapter.getVisibleIndex(selectedIndex)).copyProcedure();
                    // Level, number and start time are reset so the copy is not tied to the stored
                    // record of its source.
                    course.setLevel(0);
                    course.setNumber(0);
                    course.setStartedAt(null);
                    courses.add(course);
                    // The new course is appended last, so its list position is the adapter count
                    // minus one.
                    selectedIndex = courseAdapter.getCount() - 1;
                    showCourse(selectedIndex);

                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                return;
            // Deletes the selected course after confirmation and selects the previous position, or
            // position 0 when the first is deleted.
            case R.id.buttonTestCourseDelete:
                new ConfirmDialog("", context.getString(R.string.WD_CHK_22), new ConfirmDialog.ConfirmDialogListener() {
                    @Override
                    public void onPositive() {
                        int count = 0;
                        // The course is captured before any change, so the branches below work on
                        // the one the user confirmed.
                        final Procedure course = courses.get(courseAdapter.getVisibleIndex(selectedIndex));
                        // 新規追加したコースをキャンセルするときは、アレイから削除する
                        if (course.getLevel() == 0 && hasDuplicateName(course)) {
                            courses.remove(course);
                            courseAdapter = new CourseAdapter(context, courses);
                            courseList.setAdapter(courseAdapter);
                            if (selectedIndex == 0) {
                                showCourse(0);
                            } else {
                                showCourse(selectedIndex - 1);
                            }
                            courseAdapter.notifyDataSetChanged();
                        } else {
                            // 選択中のコースを削除し、前のコースを選択状態にする
                            courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setFlag((byte) 1);
                            // The course is only flagged here, so it stays in courses until the
                            // sync reports the deletion.
                            if (selectedIndex == 0) {
                                showCourse(0);
                            } else {
                                showCourse(selectedIndex - 1);
                            }
                            courseAdapter.notifyDataSetChanged();

                            // Counts courses whose flag is still 0; when none remain, the save
                            // starts immediately and its result closes the editor.
                            for (Procedure procedure : courses) {
                                if (procedure.getFlag() == 0) {
                                    count++;
                                }
                            }
                            if (count == 0) {
                                saveCourses();
                            }
                        }
                    }

                    @Override
                    public void onDismissed() {

                    }

                    @Override
                    public void onNegative() {

                    }
                }).show(activity.getFragmentManager(), "dialog");
                return;

            // Appends a new default course, up to the limit checked in addCourse.
            case R.id.imageButtonCourseAdd:
                addCourse();
                return;

            // The same button toggles editing: when the OK label is visible an edit is in progress
            // and this press ends it.
            case R.id.imageButtonCourseName:
                // 選択中のコース名の編集
                if (courseNameOk.getVisibility() == View.VISIBLE) {
                    // Ending the edit stores the typed name in the course and re-enables the other
                    // controls.
                    setCourseNameEditing(false);
                    setEnabledExceptCourseName(true);
                } else {
                    setCourseNameEditing(true);
                    setEnabledExceptCourseName(false);
                    return;
                }
                break;
            // Works like the course name toggle but for the display name, which is stored as the
            // course note.
            case R.id.imageButtonDisplayName:
                // 選択中のコースの表示名称の編集
                if(displayNameOk.getVisibility() == View.VISIBLE) {
                    // Ending the edit stores the typed display name in the course and re-enables
                    // the other controls.
                    setDisplayNameEditing(false);
                    setEnabledExceptDisplayName(true);
                } else {
                    setDisplayNameEditing(true);
                    setEnabledExceptDisplayName(false);
                    return;
                }
                break;
            // The picker opens only while the course has fewer than 200 steps; at 200 the button
            // does nothing.
            case R.id.imageButtonAddMeasurementPoint:
                if (courses.get(selectedIndex).getSteps().size() < 200) {
                    new MeasurementPointSelectDialog(view, activity, pointPickListener);
                    pendingView = view;
                }
                return;
            // The owner is told first, then the save starts; whether it succeeds is known only
            // later in saveListener.
            case R.id.buttonEditTestCourseSet:
                if (editCallback != null) {
                    editCallback.onSetRequested();
                }

                saveCourses();
                return;
            // Offers every loaded measurer by title; the chosen list index also indexes measurers.
            case R.id.textViewMeasurerSelect:
                ArrayList<String> measurerNames = new ArrayList<>();

                // The dialog's choice index is an index into measurers, so names must be added in
                // that same order.
                for (Reminder reminder : measurers) {
                    measurerNames.add(reminder.getTitle());
                }

                new ChoiceDialog(view, context, activity, measurerNames, view.getId(), new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(int result) {
                        // -1 means no choice was made, and the course is left unchanged.
                        if (result != -1) {
                            courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setCondition(measurers.get(result));
                            // Choice 0 is the logged-in user: its level becomes the course count
                            // and the mode becomes 1, which showCourse uses to display the user's
                            // unit.
                            if (result == 0) {
                                // ログインユーザー名
                                courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setCount(measurers.get(result).getLevel());
                                // Mode 1 makes showCourse compare the account sequence with this
                                // count when deciding what to show.
                                courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setMode((byte)1);
                            } else {
                                // リスト上で指定されたユーザー名
                                courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setCount(measurers.get(result).getCount());
                                // Mode 0 makes showCourse show the stored measurer's title
                                // instead.
                                courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setMode((byte)0);
                            }
                        }
                    }
                } );

                return;
            default:
                return;
        }
        // only reached after finishing a name edit
        AppUtils.hideKeyboard(context, view);
    }

    /**
     * Counts list positions whose course has the same title as the given course, itself included,
     * so true means at least one other course shares that title.
     */
    private boolean hasDuplicateName(Procedure course) {
        int count = 0;

        for (int index = 0; index < courseAdapter.getCount(); index++) {
            if (course.getTitle().equals(courses.get(courseAdapter.getVisibleIndex(index)).getTitle())) {
                count++;
            }
        }

        // A course always matches itself, so a count of 1 means its title is unique.
        return count >= 2;
    }

    /**
     * Saves only when validation returns no message; otherwise the message is shown and nothing is
     * sent.
     */
    private void saveCourses() {
        // validate & show error
        String text = courseStore.validate(courses);

        // An empty or null result counts as valid.
        if (TextUtils.isEmpty(text)) {
            ((TabCommonActivity) activity).showProgress(context.getString(R.string.WD_COMM_STATE_10), true);
            // The progress indicator shown here is hidden again in saveListener.onResult.
            courseStore.startSync();

        } else {
            // The message text comes from the validator, so the user sees the exact rule that
            // failed.
            new MessageDialog("", text, null)
                    .show(activity.getFragmentManager(), "dialog");
        }
        // set courses if valid(in onResult)
    }

    /**
     * Removes the step at the given position and renumbers all remaining steps 0, 1, 2, and so on.
     */
    private void removePoint(int position) {
        courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().remove(position);

        // Full renumbering keeps order values continuous; removing the middle of 3 steps leaves
        // orders 0 and 1.
        for (int i = 0; i < courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().size(); i++) {
            courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().get(i).setDuration(i);
        }
    }

    /**
     * Locks or unlocks every editing control except the course name ones, so nothing else can
     * change while a name is being typed.
     */
    private void setEnabledExceptCourseName(boolean enabled) {
        displayNameEditButton.setEnabled(enabled);
        smartSetSwitch.setEnabled(enabled);
        addPointButton.setEnabled(enabled);
        measurerText.setEnabled(enabled);
        setButton.setEnabled(enabled);
        pointAdapter.setClickable(enabled);
        sortSwitch.setEnabled(enabled);
        copyButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        courseList.setEnabled(enabled);
        addCourseButton.setEnabled(enabled);
    }

    /**
     * Same as the course name version but leaves the display name controls usable and locks the
     * course name button.
     */
    private void setEnabledExceptDisplayName(boolean enabled) {
        courseNameEditButton.setEnabled(enabled);
        smartSetSwitch.setEnabled(enabled);
        addPointButton.setEnabled(enabled);
        measurerText.setEnabled(enabled);
        setButton.setEnabled(enabled);
        pointAdapter.setClickable(enabled);
        sortSwitch.setEnabled(enabled);
        copyButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        courseList.setEnabled(enabled);
        addCourseButton.setEnabled(enabled);
    }

    /**
     * Adds a course only while the list shows fewer than 100; at the limit the button does
     * nothing.
     */
    private void addCourse() {
        // The new course gets a generated unique name and the current user's sequence, is appended
        // and then selected.
        if (courseAdapter.getCount() < 100) {
            // コースを追加(新規入力、編集中、それ以外) > 選択中のコースをデフォルト状態にする
            Procedure course = new Procedure();
            course.setTitle(generateCourseName());
            // The account's sequence is stored through setTimeLimit, as the model names it.
            course.setTimeLimit(new AccountController(context).loadUser().getSequence());
            courses.add(course);
            // Appended last, so it sits at the final list position.
            selectedIndex = courseAdapter.getCount() - 1;
            showCourse(selectedIndex);
            courseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tries the resource prefix followed by 1, 2, and so on, returning the first name no active
     * course uses.
     */
    private String generateCourseName() {
        String newName = "";
        int index = 1;
        boolean exists = true;

        // If the prefix with 1 and 2 is taken, the third pass returns the prefix with 3; the
        // search stops after 99, returning the last name tried even if it is taken.
        while (exists && index < 100) {
            newName = String.format("%s%d",
                    context.getResources().getString(R.string.WD_h12_03),
                    index++);
            exists = false;

            for (int i = 0; i < courses.size(); i++) {
                // Courses flagged as deleted are ignored, so their names can be reused.
                if (courses.get(i).getFlag() == 0 && courses.get(i).getTitle().equals(newName)) {
                    exists = true;
                }
            }
        }

        // Returns the candidate from the last pass of the loop.
        return newName;
    }

    /**
     * false makes the course name read-only and saves its text into the selected course; true
     * makes it editable and shows the OK label that onClick uses as the edit-state flag.
     */
    private void setCourseNameEditing(boolean edit) {
        if (!edit) {
            // コース名の表示(編集不可)
            courseNameOk.setVisibility(View.INVISIBLE);
            // The pencil icon on grey marks the read-only state; the edit state uses a blank image
            // on a highlight colour.
            courseNameEditButton.setImageResource(R.drawable.ic_edit);
            courseNameEditButton.setBackground(ContextCompat.getDrawable(context, R.color.colorCharcoalGrey));
            courseNameInput.setClickable(false);
            courseNameInput.setFocusable(false);
            courseNameInput.setFocusableInTouchMode(false);
            // The field no longer takes focus here, so focus moves to another view and leaves the
            // field.
            courseNameInput.requestFocus();
            // This write-back is the only place the typed course name reaches the model.
            courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setTitle(courseNameInput.getText().toString());
        } else {

            // コース名の表示(編集可)
            courseNameOk.setVisibility(View.VISIBLE);
            // Clearing the image leaves just the highlight colour while editing.
            courseNameEditButton.setImageResource(0);
            courseNameEditButton.setBackground(ContextCompat.getDrawable(context, R.color.color75_191_255));
            courseNameInput.setClickable(true);
            courseNameInput.setFocusable(true);
            courseNameInput.setFocusableInTouchMode(true);
            courseNameInput.requestFocus();
        }
    }

    /**
     * Display-name counterpart of setCourseNameEditing, storing the text as the course note.
     */
    private void setDisplayNameEditing(boolean edit) {
        if (!edit) {
            // 表示名称の表示(編集不可)
            displayNameOk.setVisibility(View.INVISIBLE);
            displayNameEditButton.setImageResource(R.drawable.ic_edit);
            displayNameEditButton.setBackground(ContextCompat.getDrawable(context, R.color.colorCharcoalGrey));
            displayNameInput.setClickable(false);
            displayNameInput.setFocusable(false);
            displayNameInput.setFocusableInTouchMode(false);
            displayNameInput.requestFocus();
            // This write-back is the only place the typed display name reaches the model.
            courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setNote(displayNameInput.getText().toString());
        } else {
            // 表示名称の表示(編集可)
            displayNameOk.setVisibility(View.VISIBLE);
            displayNameEditButton.setImageResource(0);
            displayNameEditButton.setBackground(ContextCompat.getDrawable(context, R.color.color75_191_255));
            displayNameInput.setClickable(true);
            displayNameInput.setFocusable(true);
            displayNameInput.setFocusableInTouchMode(true);
            displayNameInput.requestFocus();
        }
    }

    /**
     * Shows or hides the right-hand detail views together; the constructor shows them.
     */
    private void setViewsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        courseNameInput.setVisibility(visibility);
        courseNameEditButton.setVisibility(visibility);
        displayNameInput.setVisibility(visibility);
        displayNameEditButton.setVisibility(visibility);
        pointList.setVisibility(visibility);
        sortSwitch.setVisibility(visibility);
        setButton.setVisibility(visibility);
        smartSetSwitch.setVisibility(visibility);
        addPointButton.setVisibility(visibility);
        measurerText.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
        copyButton.setVisibility(visibility);
        smartSetText.setVisibility(visibility);
        smartDisplayNameText.setVisibility(visibility);
        courseText.setVisibility(visibility);
        measurerArrow.setVisibility(visibility);
    }

    /**
     * A tap on the course list selects that position; clicks from any other list are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {
            case R.id.listViewTestCourseList:
                // 選択中のコースにする
                showCourse(position);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for the display name of a point: position -1 appends a new step for the item, any other
     * position renames the step already there.
     */
    private void showPointNameDialog(final Item item, final int position) {
        final View pointNameDialog = View.inflate(context, R.layout.layout_edit_smart_display_measurement_point_name, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setView(pointNameDialog);

        final AlertDialog dialog = builder.create();
        final TextView nameValue = pointNameDialog.findViewById(R.id.textViewSmartDisplayNameValue);
        final Button okButton = pointNameDialog.findViewById(R.id.buttonMeasurementPointOk);
        ImageView pointImage = pointNameDialog.findViewById(R.id.imageViewMeasurementPoint);
        TextView pointText = pointNameDialog.findViewById(R.id.textViewMeasurementPoint);
        TextView ref1 = pointNameDialog.findViewById(R.id.textViewReference1Value);
        TextView ref2 = pointNameDialog.findViewById(R.id.textViewReference2Value);
        final ConstraintLayout layout = pointNameDialog.findViewById(R.id.constraintLayoutSmartDisplayPointName);
        // If a course already uses a point with the same index, that shared Item is shown and
        // named instead of the picked one.
        final Item master = findPointInCourses(courses, item);
        // The name set below is stored on this Item, so it changes every step that holds the same
        // instance.
        final Item target = master != null ? master : item;

        pointImage.setImageBitmap(new PhotoManager(context, activity).circularCrop(new IconResources(context).loadBitmap(target.getIconFile())));
        pointText.setText(target.getSubtitle());
        // Both reference values are shown as whole numbers through an int cast.
        ref1.setText(String.valueOf((int)target.getScale()));
        ref2.setText(String.valueOf((int)target.getOffset()));

        // An existing name is pre-filled; otherwise the field keeps its layout default.
        if(!TextUtils.isEmpty(target.getTag())) {
            nameValue.setText(target.getTag());
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name leaves the dialog open, and since the dialog cannot be cancelled,
                // a name is needed to close it.
                if(!TextUtils.isEmpty(nameValue.getText())) {

                    // A new step is appended with order equal to the step count and its item's
                    // sequence as volume, like a multi-point pick.
                    if (position == -1) {
                        ProcedureStep step = new ProcedureStep();
                        step.setDuration(courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().size());
                        step.setItem(target);
                        step.setVolume(target.getSequence());
                        step.getItem().setTag(nameValue.getText().toString());
                        courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().add(step);

                    } else {
                        // An existing step is renamed through its own item, not through the shared
                        // one looked up above.
                        courses.get(courseAdapter.getVisibleIndex(selectedIndex)).getSteps().get(position).getItem().setTag(nameValue.getText().toString());
                    }

                    pointAdapter.notifyDataSetChanged();
                    // The keyboard is hidden and focus moved to the layout before dismissing so
                    // the soft input does not stay open.
                    InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    layout.requestFocus();
                    dialog.dismiss();
                }
            }
        });

        // Back presses and outside taps are ignored, leaving OK as the only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Locks or unlocks all editing controls except the sort switch itself, so sort mode can still
     * be turned off.
     */
    private void setEditEnabled(boolean e) {
        courseNameEditButton.setEnabled(e);
        displayNameEditButton.setEnabled(e);
        smartSetSwitch.setEnabled(e);
        addPointButton.setEnabled(e);
        measurerText.setEnabled(e);
        setButton.setEnabled(e);
        pointAdapter.setClickable(e);
        copyButton.setEnabled(e);
        deleteButton.setEnabled(e);
        courseList.setEnabled(e);
        addCourseButton.setEnabled(e);
    }

    /**
     * Handles both switches: smart set stores the course version, and sort toggles drag mode.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (compoundButton.getId()) {
            // Version 1 means smart set is on; the course list is refreshed so it can show the
            // change.
            case R.id.switchSmartSet:
                if (checked) {
                    courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setVersion((byte)1);
                } else {
                    courses.get(courseAdapter.getVisibleIndex(selectedIndex)).setVersion((byte)0);
                }
                courseAdapter.notifyDataSetChanged();
                break;
            // While sorting, all other editing is locked, so steps change only through drag and
            // swipe.
            case R.id.switchSortEnable:
                if (checked) {
                    // Attaching the helper enables the drag and swipe handling in dragCallback.
                    touchHelper.attachToRecyclerView(pointList);
                    setEditEnabled(false);
                } else {
                    // Passing null detaches the helper and turns drag and swipe off again.
                    touchHelper.attachToRecyclerView(null);
                    setEditEnabled(true);
                }
                break;
            default:
                break;
        }
    }
}
