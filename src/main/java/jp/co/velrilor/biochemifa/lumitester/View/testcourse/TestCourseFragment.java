/*
 * Drives the test-course screen. A SyncController sync starts when the view is created, and each
 * sync result replaces the course list and builds a fresh TestCourseAdapter over it. Adding,
 * copying or opening a course stores that course's list index in selectedIndex and opens
 * TestCourseEditFragment with this fragment as its target, so the edited course returns through
 * onActivityResult into the same slot. Controller callbacks and upload errors are posted with
 * sendMessage under two codes, and handleMessage switches on these codes to close the progress
 * indicator and show error dialogs. A delete flags the course in the adapter, then deleteListener
 * validates the list and syncs again.
 */
package jp.co.velrilor.biochemifa.lumitester.View.testcourse;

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
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.sql.ChannelValidator;

public class TestCourseFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

    private Context context;
    private ListView courseList;
    private ImageButton addButton;
    private ImageView nothingImage;
    private Button copyButton;

    /**
     * This is assigned only in courseListener.onResult, so both it and courseAdapter stay null
     * until the first sync reports back. It also holds flagged entries, which the visible rows do
     * not show.
     */
    private ArrayList<Procedure> courses;
    private SyncController courseController;
    private TestCourseAdapter courseAdapter;

    /**
     * A list index into courses, not a visible position, naming the course last sent to the edit
     * screen; onActivityResult overwrites that slot.
     */
    private int selectedIndex = 0;
    private boolean enabled = true;
    /**
     * These are the bundle keys of every message handled in handleMessage: a boolean outcome and,
     * for code 5722948, the error text shown on failure.
     */
    private final String resultKey = "TEST_COURSE_FRAGMENT_KEY_RESULT";
    private final String errorMessageKey = "TEST_COURSE_FRAGMENT_KEY_ERROR_MESSAGE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_test_course, contentLayout);
        // ActionBarの設定
        getActivity().setTitle(R.string.WD_h12_02);
        this.setBaseBackground(R.color.colorWhiteTwo);
        this.setButtonText(getContext().getString(R.string.WD_SM_13));

        context = getContext();

        // エレメントの作成
        addButton = (ImageButton)result.findViewById(R.id.imageButtonAddCourse);
        courseList = (ListView)result.findViewById(R.id.listViewTestCourseList);
        nothingImage = (ImageView)result.findViewById(R.id.imageViewTestCourseNothing);
        copyButton = (Button)result.findViewById(R.id.buttonTestCourseCopy);

        // courseControllerの取得
        courseController = new SyncController(context);
        // The listener is attached before startSync so that the first onResult reaches this
        // fragment.
        courseController.setListener(courseListener);

        // クリックリスナーの設定
        addButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);

        // データの更新を始める
        ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_10),true);
        courseController.startSync();
        return result;
    }

    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();
        Bundle message = new Bundle();

        // 送信対象のコースが無い時は何もしない
        if(courseController.filterUploadable(courses).size() == 0){
            return;
        }

        ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02),true);
        // BLE接続時の処理
        if(!TextUtils.isEmpty(LumiTesterLink.getInstance().getConnectionInfo())){
            // 接続機器のバージョンが対応しているか
            if(ChannelValidator.isValid(LumiTesterLink.getInstance().getModelCode())){
                // 送信を開始できた場合は結果を待つ
                if(courseController.uploadRecords(courses)){
                    // The progress stays open here; the courseListener upload callbacks post the
                    // message that closes it.
                    return;
                }else{
                    message.putBoolean(resultKey,false);
                    message.putString(errorMessageKey,context.getString(R.string.WD_ERR_32));
                    // Code 5722948 closes the progress and shows the WD_ERR_32 text in a dialog.
                    sendMessage(5722948,message);
                }
            }else{
                ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02),false);
                message.putBoolean(resultKey,false);
                sendMessage(5722959,message);
            }
        }else{
            ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02),false);
            showMessageDialog("",getResources().getString(R.string.WD_ERR_04),confirmListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. On any other result the stored course is kept, and the list is
        // still redrawn.
        if(resultCode == -1){
            Procedure course = (Procedure)data.getSerializableExtra("android.intent.extra.INTENT");
            // The edited course replaces the entry at selectedIndex, so selectedIndex must not
            // change while the edit screen is open.
            courses.set(selectedIndex,course);
        }
        this.courseAdapter.notifyDataSetChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void handleMessage(Message pMes) {
        switch (pMes.what){
            // 「通信の結果が通知された場合」
            case 5722948:
                // Both values are read every time; onResult, onUploadFailure, onDataChanged,
                // deleteListener and the failed upload start each put both into the bundle.
                boolean uploadResult = (boolean)pMes.getData().get(resultKey);
                String uploadMessage = (String)pMes.getData().get(errorMessageKey);
                ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_02),false);

                // 成功した場合は何もしない
                if(!uploadResult){
                    showMessageDialog("",uploadMessage,new MessageDialog.MessageDialogListener(){
                        @Override
                        public void onConfirmed() {
                        }
                        @Override
                        public void onCancelled() {
                        }
                    });
                }
                break;

            // 「コースの送信の結果が通知された場合」
            case 5722959:
                // This code is posted with true by onUploadSuccess and with false by the
                // unsupported-model branch of onButtonClicked.
                boolean commResult = (boolean)pMes.getData().get(resultKey);

                if(commResult){
                    ((CommonActivity)getActivity()).showProgress(getResources().getString(R.string.WD_COMM_STATE_10),false);
                }else{
                    // The progress is left as it is here, because the sender of the failure has
                    // already closed it.
                    showMessageDialog("",getResources().getString(R.string.WD_ERR_33),new MessageDialog.MessageDialogListener(){
                        @Override
                        public void onConfirmed() {
                        }
                        @Override
                        public void onCancelled() {
                        }
                    });
                }

            default:break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.imageButtonAddCourse:
                addCourse();
                break;
            case R.id.buttonTestCourseCopy:
                // handleOption sees the label from before the toggle. WD_SEL_03 means copy mode is
                // active and this press confirms the copy; any other label turns copy mode on.
                handleOption(copyButton.getText().toString());
                // The label then flips between WD_SEL_03 and WD_BTN_34, so presses alternate
                // between entering copy mode and confirming it.
                if(copyButton.getText().equals(context.getString(R.string.WD_SEL_03))){
                    copyButton.setText(context.getString(R.string.WD_BTN_34));
                }else{
                    copyButton.setText(context.getString(R.string.WD_SEL_03));
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position,  long arg3) {
        if(courseAdapter.getMode() == TestCourseAdapter.OptionMode.OPTION_DELETE){
            // position is the visible row index; it is mapped to an index into courses, which
            // also holds flagged (deleted) entries.
            this.selectedIndex = courseAdapter.toDataIndex(position);
            // コースの編集画面に遷移
            Bundle bundle = new Bundle();
            bundle.putSerializable("test_course",courses.get(selectedIndex));
            TestCourseEditFragment fragment = new TestCourseEditFragment();
            // Making this fragment the target sends the edit screen's result back to
            // onActivityResult.
            fragment.setTargetFragment(this,0);
            fragment.setArguments(bundle);
            ((CommonActivity)getActivity()).replaceFragment(fragment);
        }else{
            // In copy mode the visible position is stored as is; handleOption maps it to a list
            // index when it copies.
            this.courseAdapter.toggleSelection(position);
            this.courseAdapter.notifyDataSetChanged();
        }
    }

    /**
     *   コース追加時の処理
     */
    private void addCourse(){
        Procedure newCourse = new Procedure();
        // コース名を自動で設定
        newCourse.setTitle(generateName());
        // setTimeLimit is given the getSequence value of the user loaded by AccountController.
        newCourse.setTimeLimit(new AccountController(context).loadUser().getSequence());
        this.courses.add(newCourse);
        // The new course is appended before editing, so its list index is the last one.
        this.selectedIndex = this.courses.size() - 1;
        //コースの編集画面に遷移
        Bundle bundle = new Bundle();
        bundle.putSerializable("test_course",courses.get(selectedIndex));
        TestCourseEditFragment fragment = new TestCourseEditFragment();
        fragment.setTargetFragment(this,0);
        fragment.setArguments(bundle);
        ((CommonActivity)getActivity()).replaceFragment(fragment);
    }

    /**
     *   コース名の自動作成メソッド
     */
    private String generateName(){
        String generateNamePattern = context.getResources().getString(R.string.WD_h12_03);
        String result = "";
        // Tries the pattern followed by 1 through 99 and keeps the first name that no visible
        // course uses. With pattern X and courses X1 and X2, X3 is returned. If all 99 names are
        // taken, the loop ends with X99.
        for(int i = 1;i < 100 ; i++){
            result = String.format("%s%d", generateNamePattern,i);
            boolean isUniq = true;
            for(int j = 0; j<courses.size(); j++){
                // Titles of flagged courses do not block a name.
                if(courses.get(j).getFlag() == 0){
                    if(courses.get(j).getTitle().equals(result)){
                        /* 同じ名前が存在した場合 */
                        isUniq = false;
                    }
                }
            }
            if(isUniq){
                break;
            }
        }
        return result;
    }

    /**
     *   オプションが選択された時の処理
     */
    private void handleOption(String selectedOption) {
        if (selectedOption.equals(context.getString(R.string.WD_SEL_03))) {
            if (this.courseAdapter.getSelectedPosition() != -1) {
                try {
                    // getSelectedPosition is a visible row index, mapped here to a data index.
                    Procedure newCourse = this.courses.get(this.courseAdapter.toDataIndex(this.courseAdapter.getSelectedPosition())).copyProcedure();
                    // The copy starts fresh: its level and number are set to 0 and startedAt is
                    // cleared before it is appended as a new course.
                    newCourse.setLevel(0);
                    newCourse.setNumber(0);
                    newCourse.setStartedAt(null);
                    this.courses.add(newCourse);
                    this.selectedIndex = this.courses.size() - 1;
                    //コースの編集画面に遷移
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("test_course", courses.get(selectedIndex));
                    TestCourseEditFragment fragment = new TestCourseEditFragment();
                    fragment.setTargetFragment(this, 0);
                    fragment.setArguments(bundle);
                    ((CommonActivity) getActivity()).replaceFragment(fragment);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            } else {
                // Confirming with no row selected leaves copy mode without copying anything.
                this.courseAdapter.setMode(TestCourseAdapter.OptionMode.OPTION_DELETE);
                this.courseAdapter.notifyDataSetChanged();
            }
        } else {
            this.courseAdapter.setMode(TestCourseAdapter.OptionMode.OPTION_COPY);
            this.courseAdapter.notifyDataSetChanged();
        }
    }

    private MessageDialog.MessageDialogListener confirmListener = new MessageDialog.MessageDialogListener() {
        @Override
        public void onConfirmed() {
            // fragment=13の画面に遷移
            Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
            // Opens a new CommonActivity with fragment 13 and the irregular_ble_open extra set to
            // true.
            intent.putExtra("fragment", 13);
            intent.putExtra("irregular_ble_open",true);
            startActivity(intent);
        }

        @Override
        public void onCancelled() {
        }
    };

    /**
     * Receives SyncController results. Each callback posts a message instead of showing dialogs
     * itself.
     */
    private SyncController.SyncListener courseListener = new SyncController.SyncListener(){
        // コースの送信が成功した場合
        @Override
        public void onUploadSuccess() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey,true);
            sendMessage(5722959,bundle);
        }

        // コースの取得結果が通知された場合
        @Override
        public void onResult(boolean result, String failureReason) {
            // Replacing both the list and the adapter drops any copy selection and returns the
            // adapter to delete mode.
            courses = courseController.loadRecords();
            courseAdapter = new TestCourseAdapter(getActivity(),context,courses,deleteListener);
            courseList.setAdapter(courseAdapter);

            // 登録済みコースが存在しない場合
            if(courses.size() == 0){
                courseList.setVisibility(View.GONE);
                nothingImage.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.GONE);
            }else{
                nothingImage.setVisibility(View.INVISIBLE);
                courseList.setVisibility(View.VISIBLE);
                copyButton.setVisibility(View.VISIBLE);
                // Item clicks are wired only when at least one course was loaded.
                courseList.setOnItemClickListener(TestCourseFragment.this);
                courseAdapter.notifyDataSetChanged();
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey,result);
            bundle.putString(errorMessageKey,failureReason);
            // This is posted on success too, so handleMessage closes the progress opened in
            // onCreateView or deleteListener.
            sendMessage(5722948,bundle);
        }

        @Override
        public void onUploadFailure() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey,false);
            // An upload failure is reported with the WD_COMM_STATE_03 text under the same code as
            // a failed sync.
            bundle.putString(errorMessageKey,context.getString(R.string.WD_COMM_STATE_03));
            sendMessage(5722948,bundle);
        }

        @Override
        public void onDataChanged() {
            Bundle bundle = new Bundle();
            bundle.putBoolean(resultKey,false);
            // A data change is reported as a failure with the WD_COMM_STATE_05 text.
            bundle.putString(errorMessageKey,context.getString(R.string.WD_COMM_STATE_05));
            sendMessage(5722948,bundle);
        }
    };

    private TestCourseAdapter.CourseDeleteListener deleteListener = new TestCourseAdapter.CourseDeleteListener() {
        @Override
        public void onCourseDeleted() {
            // Runs after the adapter has flagged a course. An empty message from validate lets the
            // sync go ahead.
            String message = courseController.validate(courses);
            // エラーが無い場合はコースを再取得する
            if(TextUtils.isEmpty(message)){
                CommonActivity act = (CommonActivity)getActivity();
                act.showProgress(getResources().getString(R.string.WD_COMM_STATE_10),true);
                // The sync ends in onResult, which reloads courses and rebuilds the adapter.
                courseController.startSync();
            }else{
                Bundle bundle = new Bundle();
                bundle.putBoolean(resultKey,false);
                // On a validation error the text from validate is not shown; WD_ERR_18 is shown
                // instead, and no sync starts.
                bundle.putString(errorMessageKey,context.getString(R.string.WD_ERR_18));
                sendMessage(5722948,bundle);
            }
        }
    };
}
