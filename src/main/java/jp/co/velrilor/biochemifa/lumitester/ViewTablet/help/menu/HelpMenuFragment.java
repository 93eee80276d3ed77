package jp.co.velrilor.biochemifa.lumitester.ViewTablet.help.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.settings.copyright.CopyrightDialog;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.help.manual.InstructionPdfView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

public class HelpMenuFragment extends CommonFragment implements View.OnClickListener {

    private Button aboutAppButton;
    private Button descriptionButton;
    private Button productPageButton;
    private Button appVersionButton;
    private Button termsOfServiceButton;
    private Button copyrightButton;

    private View rootView;

    /**
     * Only onDisconnected acts; every other device event from the link is ignored by this screen.
     */
    private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onStatusChanged(int status) { }
        @Override
        public void onProgress(int which, int total) { }
        @Override
        public void onTimeout(int step) { }
        @Override
        public void onDisconnected() {
            // This code must equal the one handleMessage checks; changing one without the other
            // leaves disconnects unreported.
            sendEmptyMessage(5722948);
        }
        @Override
        public void onSetupComplete(int nowSetting, int maxSetting, int nowAverage, int maxAverage) { }
        @Override
        public void onFlagReceived(int flag, boolean on) { }
        @Override
        public void onFlagValueReceived(int flag, boolean on, int value) { }
        @Override
        public void onFlagsReceived(int mode, boolean g, int t, int order) { }
        @Override
        public void onMeasurementReceived(Result data) { }
        @Override
        public void onLiveModeChanged(boolean isSuccess) { }

        @Override
        public void onStop() { }

        @Override
        public void onBatchCount(int count) { }

        @Override
        public void onBatchProgress(int nowCount, int maxCount) { }

        @Override
        public void onCheckResult(int type, boolean val) { }

        @Override
        public void onMeasurement(Result result) { }

        @Override
        public void onEnabledChanged(boolean enabled) { }

        @Override
        public void onCompleted() { }

        @Override
        public void onStepFailed(int step, int errorCode) { }

        @Override
        public void onStepProgress(int currentProgress) { }

        @Override
        public void onLampStateChanged(boolean isExecute) { }

        @Override
        public void onAbort() { }

        @Override
        public void onRangeReceived(int id) { }

        @Override
        public void onRangeError(int rangeStatus, int rangeID) {
        }

        @Override
        public void onDone() { }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_menu, container, false);
        getActivity().setTitle(R.string.WD_AM_07);
        goToTab(R.color.colorWhiteTwo);

        // connect is called on every view creation and hands over this fragment's callback, so
        // disconnects reach this screen.
        LumiTesterLink.getInstance().connect(getContext(), communicationListener);
        rootView = view;

        aboutAppButton = rootView.findViewById(R.id.buttonHelpAboutApp);
        aboutAppButton.setOnClickListener(this);

        descriptionButton = rootView.findViewById(R.id.buttonHelpDescription);
        descriptionButton.setOnClickListener(this);

        productPageButton = rootView.findViewById(R.id.buttonHelpProductPage);
        productPageButton.setOnClickListener(this);

        appVersionButton = rootView.findViewById(R.id.buttonHelpAppVersion);
        appVersionButton.setOnClickListener(this);

        termsOfServiceButton = rootView.findViewById(R.id.buttonHelpTermsOfService);
        termsOfServiceButton.setOnClickListener(this);

        copyrightButton = rootView.findViewById(R.id.buttonHelpCopyrightNotice);
        copyrightButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void handleMessage(Message message) {
        // 通信切断
        if (message.what == 5722948) {
            // The notice has an empty title and a null third argument; after showing it, the host
            // activity is also sent 5722947.
            showConfirmDialog("", getContext().getString(R.string.WD_COMM_STATE_05),
                    null);
            ((TabCommonActivity) getActivity()).sendEmptyMessage(5722947);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.buttonHelpAboutApp:
                // Opens CommonActivity with extra fragment 20 and HELP set to true; "HELP" is the
                // same key LandingFragment reads from its arguments to switch to help mode.
                intent  = new Intent(getActivity().getApplication(), CommonActivity.class);
                intent.putExtra("fragment", 20);
                intent.putExtra("HELP", true);
                startActivity(intent);
                break;
            case R.id.buttonHelpDescription:
                // view here is the clicked button, passed as the anchor the popup is shown over.
                new InstructionPdfView(view, getContext(), getActivity());
                break;
            case R.id.buttonHelpProductPage:
                // The product URL comes from a string resource, so each locale can point to its
                // own page; ACTION_VIEW lets the system choose the app that opens it.
                Uri uri = Uri.parse(getString(R.string.WD_h10_08));
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            case R.id.buttonHelpAppVersion:
                // The version dialog shows the string from AppUtils.getAppVersionName as its message.
                showConfirmDialog(getString(R.string.WD_h10_05),
                        AppUtils.getAppVersionName(getContext()), null);
                break;
            case R.id.buttonHelpTermsOfService:
                new TermsOfServiceView(view.findViewById(android.R.id.content), getContext(), getActivity());
                break;
            case R.id.buttonHelpCopyrightNotice:
                new CopyrightDialog(view, getContext(), getActivity());
                break;
        }
    }
}
