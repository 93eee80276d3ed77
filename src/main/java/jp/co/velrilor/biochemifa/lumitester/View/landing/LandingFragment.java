/*
 * Runs the four-page introduction, either at first launch or as help when the "HELP" argument is
 * set. onCreateView records that the landing was shown, wires a ViewPager to LandingPagerAdapter
 * with dot tabs, and hooks the Skip and Next buttons to onClick. Next walks pages 0 to 3. On the
 * last page it either opens CommonActivity with extra "fragment" 9 or, in help mode, only finishes
 * the activity. In help mode the device link is also started, and its disconnect callback reaches
 * the user through a message that onMessage handles.
 */
package jp.co.velrilor.biochemifa.lumitester.View.landing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;

public class LandingFragment extends NoButtonCommonFragment implements View.OnClickListener {
    private ViewPager  viewPager;
    private TabLayout tabLayout;
    private FragmentPagerAdapter pagerAdapter;

    private Button skipButton;
    private Button nextButton;

    private int pageIndex = 0;

    /**
     * Set only from the "HELP" argument and stays false when there are no arguments. When true, it
     * hides Skip, connects the device link, and makes the last Next press finish without starting
     * another screen.
     */
    private boolean helpMode;

    @SuppressLint("ResourceAsColor")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;

        view = super.onCreateView(inflater, container, savedInstanceState);

        // The landing layout goes into the inherited constraintLayout of the view built by super,
        // which is why the later findViewById calls on view find its widgets.
        getLayoutInflater().inflate(R.layout.layout_landing, constraintLayout);

        getActivity().setTitle("");

        // 画面表示処理
        openScreen(R.color.colorWhiteTwo);

        // Marks the landing as shown in preferences as soon as the view is created, before the
        // user pages through or skips.
        AppPrefs.getInstance().setShowLanding(getContext());

        viewPager = (ViewPager)view.findViewById(R.id.viewPagerLanding);
        pagerAdapter = new LandingPagerAdapter(getFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout)view.findViewById(R.id.dots);
        // With autoRefresh true, the dot tabs are rebuilt from the adapter whenever it changes,
        // giving one dot per page.
        tabLayout.setupWithViewPager(viewPager, true);

        skipButton = (Button) view.findViewById(R.id.buttonSkip);
        skipButton.setOnClickListener(this);

        nextButton = (Button)view.findViewById(R.id.buttonNext);
        nextButton.setOnClickListener(this);

        Bundle bundle = getArguments();
        if (bundle != null) {
            helpMode = bundle.getBoolean("HELP", false);
        }

        if (helpMode) {
            // INVISIBLE rather than GONE, so Skip keeps its space and the layout does not shift.
            skipButton.setVisibility(View.INVISIBLE);
            // 通信サービスの起動
            LumiTesterLink link = LumiTesterLink.getInstance();
            link.connect(getContext(), communicationListener);
            ((CommonActivity)getActivity()).setLeftButtonEnabled(false);
        } else {
            ((CommonActivity)getActivity()).setLeftButtonEnabled(true);
        }

        return view;
    }

    /**
     * Only onDisconnected does anything; every other device event is ignored on this screen.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onStatusChanged(int connectState) {

        }

        @Override
        public void onProgress(int progress, int total) {

        }

        @Override
        public void onSetupComplete(int id, int v, int serialNo, int mfdYear) {

        }

        @Override
        public void onFlagReceived(int id, boolean value) {

        }

        @Override
        public void onFlagValueReceived(int id, boolean value, int defaultValue) {

        }

        @Override
        public void onFlagsReceived(int id, boolean value, int mask, int data) {

        }

        @Override
        public void onMeasurementReceived(Result item) {

        }

        @Override
        public void onLiveModeChanged(boolean isLiveMode) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int total) {

        }

        @Override
        public void onBatchProgress(int progress, int total) {

        }

        @Override
        public void onCheckResult(int ret, boolean connectUnit) {

        }

        @Override
        public void onMeasurement(Result item) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onTimeout(int position) {

        }

        @Override
        public void onStepFailed(int step, int position) {

        }

        @Override
        public void onStepProgress(int position) {

        }

        @Override
        public void onLampStateChanged(boolean on) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onRangeReceived(int position) {

        }

        @Override
        public void onRangeError(int step, int position) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onDisconnected() {
            // Packs an empty title and the WD_COMM_STATE_05 text into a bundle and hands it to
            // sendMessage with the same what value that onMessage switches on; change both
            // together or the dialog is never shown.
            Bundle bundle = new Bundle();
            bundle.putString("dialog_title", "");
            bundle.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));
            sendMessage(5722948, bundle);
        }
    };

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 5722948:
                // Passes a null listener, so this fragment takes no action when the disconnect
                // dialog is closed.
                showAlertDialog(msg.getData().getString("dialog_title"), msg.getData().getString("dialog_msg"),
                        (MessageDialog.MessageDialogListener) null);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSkip:
                onClickGoToTop(view);
                break;
            case R.id.buttonNext:
                onClickNext(view);
                break;
        }
    }

    public void onClickGoToTop(View view){
        Intent intent = new Intent(getContext(), CommonActivity.class);
        // Same target as the last page's Next outside help mode; finishing afterwards removes the
        // landing activity from the back stack.
        intent.putExtra("fragment", 9);
        startActivity(intent);
        getActivity().finish();
    }

    public void onClickNext(View view) {
        // Worked example: on index 1, Next moves the pager to index 2; on index 3, the last of the
        // adapter's four pages, it leaves the screen. These case values must stay in step with
        // getCount in LandingPagerAdapter.
        int index = viewPager.getCurrentItem();

        switch (index) {
            case 0:
            case 1:
            case 2:
                viewPager.setCurrentItem(++index);
                break;
            case 3:
                // In help mode no new screen is started; the activity only finishes.
                if (!helpMode) {
                    Intent intent = new Intent(getContext(), CommonActivity.class);
                    intent.putExtra("fragment", 9);
                    startActivity(intent);
                }
                getActivity().finish();
                break;
            default:
                // Any other index sends the pager back to the first page.
                viewPager.setCurrentItem(0);
                break;
        }
    }
}
