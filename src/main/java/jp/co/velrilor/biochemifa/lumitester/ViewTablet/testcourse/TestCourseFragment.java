/*
 * Shows the stored test courses in a list, lets the user add, edit and hide them, and uploads them
 * to a connected device. Creating the view starts a sync through SyncController. Its listener
 * loads the records, builds the adapter and posts result bundles under two message codes, which
 * handleMessage turns into progress changes and error dialogs. The courses list is shared by
 * reference with the adapter and with each TestCourseEditor, and replaceCourses refills it in
 * place so the adapter keeps seeing the same object.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.testcourse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.SyncController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.sql.ChannelValidator;

public class TestCourseFragment extends CommonFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageButton addCourseButton;
    private ListView courseListView;
    private ImageView emptyImage;
    private Button buttonSetCourse;
    private TestCourseAdapter adapter;

    private ArrayList<Procedure> courses;
    private SyncController controller;

    private Context context;

    /**
     * Bundle keys for the messages posted here: a boolean outcome and, with the 5722948 code, an
     * error text.
     */
    private final String resultKey = "TEST_COURSE_FRAGMENT_KEY_RESULT";
    private final String errorMessageKey = "TEST_COURSE_FRAGMENT_KEY_ERROR_MESSAGE";

    /**
     * When true, onResult replaces courses with freshly loaded records; when false it rebuilds the
     * adapter around the current list.
     */
    private boolean shouldReload = true;

    /**
     * Offered when there is no connection info: on OK it adds irregular_ble_open to the activity's
     * intent and asks the activity to switch to screen 13 with it.
     */
    private MessageDialog.DialogCallback bleRetryCallback = new MessageDialog.DialogCallback() {
        @Override
        public void onPositive() {
            Intent intent = getActivity().getIntent();
            intent.putExtra("irregular_ble_open", true);
            ((TabCommonActivity) getActivity()).changeScreen(13, intent);
        }

        @Override
        public void onNegative() {

        }
    };

    public TestCourseFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.layout_test_course, container, false);
        // Kept for string lookups and for the controllers and dialogs created later in callbacks.
        context = getContext();

        this.addCourseButton = (ImageButton) v.findViewById(R.id.imageButtonAddCourse);
        this.courseListView = (ListView) v.findViewById(R.id.listViewTestCourseList);
        this.emptyImage = (ImageView) v.findViewById(R.id.imageViewTestCourseNothing);
        this.buttonSetCourse = (Button) v.findViewById(R.id.buttonTestCourseSet);
        this.controller = new SyncController(context);
        // The listener is attached before startSync so the sync's callbacks reach
        // controllerListener.
        this.controller.setListener(controllerListener);

        this.addCourseButton.setOnClickListener(this);
        this.buttonSetCourse.setOnClickListener(this);
        // The adapter and course list exist only after onResult runs, so the list click
        // handlers assume that sync has already finished.
        this.controller.startSync();

        ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_10), true);

        return v;
    }

    @Override
    public void handleMessage(Message msg) {
        // 5722948 carries a sync or upload outcome with an error text, and 5722959 carries either
        // a failed model check or a successful upload.
        switch (msg.what) {
            case 5722948:
                Bundle bundle = msg.getData();
                // The cast unboxes the value, so a bundle without resultKey would throw here;
                // every sender in this class puts the boolean.
                boolean result = (boolean) bundle.get(resultKey);
                String message = (String) bundle.get(errorMessageKey);

                ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);

                if (!result) {
                    showSimpleDialog("", message, new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive() {

                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                }
                break;
            case 5722959:
                Bundle message1 = msg.getData();
                boolean aBoolean = (boolean) message1.get(resultKey);
                // A failure on this code comes only from the model-code check in onClick, hence
                // the fixed WD_ERR_33 text.
                if (aBoolean) {
                    ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_10), false);
                } else {
                    showSimpleDialog("", getResources().getString(R.string.WD_ERR_33), new MessageDialog.DialogCallback() {
                        @Override
                        public void onPositive() {

                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();

        switch (v.getId()) {
            case R.id.buttonTestCourseSet:
                // With nothing to upload it returns before any progress is shown.
                if (controller.filterUploadable(courses).size() == 0) {
                    return;
                }
                ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), true);
                // No connection info shows the retry dialog, an invalid model code posts a 5722959
                // failure, and otherwise the records are uploaded.
                if (!TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo())) {
                    if (ChannelValidator.isValid(LumiTesterLink.getInstance().getModelCode())) {
                        boolean isOk = controller.uploadRecords(courses);
                        // On true the progress stays up until onUploadSuccess or onUploadFailure
                        // posts a message.
                        if (isOk) {
                            return;
                        } else {
                            bundle.putBoolean(resultKey, false);
                            bundle.putString(errorMessageKey, context.getString(R.string.WD_ERR_32));

                            sendMessage(5722948, bundle);
                        }
                    } else {
                        ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                        bundle.putBoolean(resultKey, false);
                        sendMessage(5722959, bundle);
                    }
                } else {
                    ((TabCommonActivity) getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02), false);
                    showSimpleDialog("", getResources().getString(R.string.WD_ERR_04), bleRetryCallback);
                }
                break;
            case R.id.imageButtonAddCourse:
                // courses.size() counts hidden courses too, so addCourse runs only when the stored
                // list is fully empty; otherwise the editor opens with false and index 0.
                if (courses.size() == 0) {
                    addCourse();
                } else {
                    new TestCourseEditor(v, getActivity(), courses, false, 0, new TestCourseEditor.EditCallback() {
                        @Override
                        public void onCoursesChanged(ArrayList<Procedure> courses) {
                            TestCourseFragment.this.replaceCourses(courses);
                        }

                        @Override
                        public void onSetRequested() {
                            adapter.notifyDataSetChanged();
                        }

                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long l) {
        // index is the visible row position and is passed to the editor unchanged.
        new TestCourseEditor(view, getActivity(), courses, false, index, new TestCourseEditor.EditCallback() {
            @Override
            public void onCoursesChanged(ArrayList<Procedure> courses) {
                TestCourseFragment.this.replaceCourses(courses);
            }

            @Override
            public void onSetRequested() {
                adapter.notifyDataSetChanged();
            }

        });
    }

    private void addCourse() {
        // at most 100 courses
        if (adapter.getCount() < 100) {
            Procedure p = new Procedure();
            p.setTitle(generateCourseName());
            // The time limit is taken from the sequence of the user record that AccountController
            // loads.
            p.setTimeLimit(new AccountController(context).loadUser().getSequence());

            // Appended to the shared list before the editor opens, so the editor receives the list
            // with the new course in it.
            courses.add(p);
            adapter.notifyDataSetChanged();
            if (adapter.getCount() >= 1) {
                courseListView.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.INVISIBLE);
                // Attached here because onResult leaves the list without an item listener when it
                // finds no courses.
                courseListView.setOnItemClickListener(this);
            }
            // Opened with true and index 0; this callback ignores onSetRequested.
            new TestCourseEditor(this.getView(), getActivity(), courses, true, 0, new TestCourseEditor.EditCallback() {
                @Override
                public void onCoursesChanged(ArrayList<Procedure> courses) {
                    TestCourseFragment.this.replaceCourses(courses);
                }

                @Override
                public void onSetRequested() {

                }
            });
        }
    }


    /**
     * Each callback reports through a bundle posted with sendMessage; only onResult also updates
     * the list views itself.
     */
    private SyncController.SyncListener controllerListener = new SyncController.SyncListener() {
        @Override
        public void onUploadSuccess() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey, true);

            sendMessage(5722959, bundle);
        }

        @Override
        public void onResult(boolean result, String message) {
            if (shouldReload) {
                courses = controller.loadRecords();
            }

            // A new adapter is built on every result and shares the courses list by reference with
            // this fragment.
            adapter = new TestCourseAdapter(getActivity(), context, courses);
            courseListView.setAdapter(adapter);

            // The item listener is set only when rows exist, so an empty list gets one later from
            // addCourse or replaceCourses.
            if (adapter.getCount() != 0) {
                emptyImage.setVisibility(View.GONE);
                courseListView.setVisibility(View.VISIBLE);
                courseListView.setOnItemClickListener(TestCourseFragment.this);
            } else {
                courseListView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.VISIBLE);
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey, result);
            bundle.putString(errorMessageKey, message);

            // Posted after the list is set up, so the message is handled with the adapter already
            // in place.
            sendMessage(5722948, bundle);
        }

        @Override
        public void onUploadFailure() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey, false);
            // An upload failure uses the sync-result code, so handleMessage closes the progress
            // and shows the WD_COMM_STATE_03 text.
            bundle.putString(errorMessageKey, context.getString(R.string.WD_COMM_STATE_03));

            sendMessage(5722948, bundle);
        }

        @Override
        public void onDataChanged() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey, false);
            bundle.putString(errorMessageKey, context.getString(R.string.WD_COMM_STATE_05));

            sendMessage(5722948, bundle);

            ((TabCommonActivity) getActivity()).goBack();
        }
    };

    /**
     * Returns the WD_h12_03 prefix plus the smallest n from 1 to 99 that no visible course uses as
     * its title. E.g. with visible titles prefix1 and prefix2 and a hidden prefix3, it returns
     * prefix3. If all 99 names are taken, the loop ends without a break and returns the last name
     * it tried, prefix99.
     */
    private String generateCourseName () {
        int n = 1;
        String result = "";

        for (n = 1; n < 100; n++) {
            result = String.format("%s%d", context.getResources().getString(R.string.WD_h12_03), n);
            boolean isMatch = true;

            for (int index = 0; index < courses.size(); index++) {
                // Hidden courses are skipped, so their titles can be reused.
                if (courses.get(index).getFlag() == (byte) 0x00)
                    if (courses.get(index).getTitle().equals(result)) {
                        isMatch = false;
                    }
            }
            if (isMatch) break;
        }

        return result;
    }

    /**
     * Refills the shared list in place with copies of the given procedures, so the adapter, which
     * holds the same object, shows them after notifyDataSetChanged. A procedure whose copy throws
     * CloneNotSupportedException is left out. The empty check uses courses.size(), which counts
     * hidden entries, and removes the item listener when nothing remains.
     */
    private void replaceCourses (ArrayList<Procedure> list) {
        courses.clear();
        for (Procedure procedure : list) {
            try {
                courses.add(procedure.copyProcedure());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        if (courses.size() != 0) {
            emptyImage.setVisibility(View.GONE);
            courseListView.setVisibility(View.VISIBLE);
            courseListView.setOnItemClickListener(this);
            adapter.notifyDataSetChanged();
        } else {
            emptyImage.setVisibility(View.VISIBLE);
            courseListView.setVisibility(View.INVISIBLE);
            courseListView.setOnItemClickListener(null);
            adapter.notifyDataSetChanged();
        }
    }

}
