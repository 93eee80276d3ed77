package jp.co.velrilor.biochemifa.lumitester.View.copyright;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class CopyrightDetailsFragment extends NoButtonCommonFragment {
    /**
     * Assigned in onCreateView, and readLicenseText dereferences it, so readLicenseText may only
     * run after that assignment.
     */
    private CopyrightLibraries libraries;

    /**
     * コピーライトファイルのテキストを取得する
     */
    private String readLicenseText(int index) {
        // Lines are read one by one and joined again with "\n", so the result always ends with a
        // newline and any CRLF endings in the resource become LF.
        StringBuilder buffer = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(libraries.openLicenseStream(getContext(), index)));
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }

        } catch (Exception e) {
            // Any exception is printed and whatever was read so far is returned. For an index
            // outside 0–3, openLicenseStream gives null, the InputStreamReader constructor throws
            // a NullPointerException, and the result is an empty string.
            e.printStackTrace();
        } finally {
            // The reader is still null if opening failed, hence the check. Closing the
            // BufferedReader also closes the wrapped raw resource stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return buffer.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Activityのレイアウト */
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The details layout is added to the base class's constraintLayout container, while the
        // method returns the root view from super.
        getLayoutInflater().inflate(R.layout.layout_copyright_details, constraintLayout);
        openScreen(R.color.colorWhiteTwo);

        TextView textView = (TextView) view.findViewById(R.id.textViewCopyrightDetails);

        libraries = new CopyrightLibraries();
        // Stays 0, the first library, when the fragment has no arguments. getInt also yields 0
        // when the key is missing.
        int index = 0;

        Bundle b = getArguments();
        if (b != null) {
            index = b.getInt("Copyright");
        }

        // For an index with no entry, getName returns null and readLicenseText returns an empty
        // string, so the screen shows no title text and no license.
        getActivity().setTitle(libraries.getName(index));
        textView.setText(readLicenseText(index));

        /* ライトインスタンス取得 */
        LumiTesterLink device = LumiTesterLink.getInstance();

        // Registers deviceCallback with the shared instance each time the view is created. The
        // empty methods below mean those device events are ignored on this screen.
        device.connect(getContext(), deviceCallback);

        return view;
    }

    // レスポンスを取得するリスナー
    private LumiTesterLink.DeviceCallback deviceCallback = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onSetupComplete(int battery, int lamp, int lightInterval, int currentIndex) {}

        @Override
        public void onFlagReceived(int flagNo, boolean isLampOn) {}

        @Override
        public void onRangeReceived(int index) {}

        @Override
        public void onMeasurementReceived(Result result) {}

        @Override
        public void onFlagValueReceived(int flagNo, boolean isLampOn, int value) {}

        @Override
        public void onLiveModeChanged(boolean isLiveMode) {}

        @Override
        public void onFlagsReceived(int value, boolean usePluralFlag, int countFlag, int noteFlag) {
        }

        @Override
        public void onStepProgress(int step) {}

        @Override
        public void onProgress(int value, int step) {}

        @Override
        public void onCompleted() {}

        @Override
        public void onRangeError(int value, int minValue) {}

        @Override
        public void onTimeout(int flagNo) {}

        @Override
        public void onStepFailed(int value, int minValue) {}

        @Override
        public void onStatusChanged(int minValue) {}

        @Override
        public void onAbort() {}

        @Override
        public void onStop() {}

        @Override
        public void onMeasurement(Result result) {}

        @Override
        public void onBatchCount(int value) {}

        @Override
        public void onBatchProgress(int value, int step) {}

        @Override
        public void onCheckResult(int value, boolean isDrift) {}

        @Override
        public void onDisconnected() {
            // The title is left empty, and only the message carries text.
            Bundle args = new Bundle();
            args.putString("dialog_title", "");                                                     // ダイアログタイトル
            args.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));  // ダイアログメッセージ

            // This code must equal the case in onMessage below. The dialog is shown from
            // onMessage, not directly inside this callback.
            sendMessage(5722948, args);
        }

        @Override
        public void onDone() {}

        @Override
        public void onEnabledChanged(boolean value) {}

        @Override
        public void onLampStateChanged(boolean isLampOn) {}
    };

    @Override
    public void onMessage(Message msg) {
        // Messages with any other what-code fall through and are ignored.
        switch (msg.what) {

            case 5722948:
                // ダイアログ表示

                Bundle args = msg.getData();
                String title = args.getString("dialog_title");
                String arg = args.getString("dialog_msg");

                // No listener is passed, so closing the dialog triggers nothing further here.
                showAlertDialog(title, arg, (MessageDialog.MessageDialogListener)null);
                break;
        }
    }
}
