package jp.co.velrilor.biochemifa.lumitester.View.copyright;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

public class CopyrightListFragment extends NoButtonCommonFragment implements AdapterView.OnItemClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /* Activityのレイアウト */
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The list layout is added to the base class's constraintLayout container, and the view
        // from super is what gets returned.
        getLayoutInflater().inflate(R.layout.layout_copyright, constraintLayout);
        getActivity().setTitle(R.string.WD_h10_07);
        openScreen(R.color.colorWhiteTwo);

        ListView listView = (ListView)view.findViewById(R.id.listViewCopyright);

        // コピーライトファイルの一覧
        CopyrightLibraries libraries = new CopyrightLibraries();

        // リスト作成
        String[] items = new String[libraries.getCount()];
        // Names are filled in index order, so row position i is library index i, the value passed
        // on to the details screen.
        for (int i = 0; i < items.length; i++) {
            items[i] = libraries.getName(i);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items);
        listView.setAdapter(adapter);
        // Taps go to this fragment's onItemClick.
        listView.setOnItemClickListener(this);

        /* ライトインスタンス取得 */
        LumiTesterLink device = LumiTesterLink.getInstance();

        device.connect(getContext(), copyrightListener);

        return view;
    }

    // レスポンスを取得するリスナー
    private LumiTesterLink.DeviceCallback copyrightListener = new LumiTesterLink.DeviceCallback() {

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

            // This code must equal the case in onMessage below, where the dialog is actually
            // shown.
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
        // Messages with any other what-code are ignored.
        switch (msg.what) {

            case 5722948:
                // ダイアログ表示

                Bundle args = msg.getData();
                String title = args.getString("dialog_title");
                String arg = args.getString("dialog_msg");

                // No listener is passed, so closing the dialog does nothing more.
                showAlertDialog(title, arg, (MessageDialog.MessageDialogListener)null);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // startActivity is called on the fragment, so the application context used to build the
        // Intent only names the target class.
        Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
        intent.putExtra("fragment", 22);
        intent.putExtra("Copyright", position);
        startActivity(intent);
    }
}
