/*
 * Shows the notice tab: loads SampleRecord entries for the logged-in user through
 * InfoListController, binds them to a NoticeAdapter, and shows the controller's count as a badge
 * on the second tab. The list is reloaded in onSetup and again in onResume, where the badge is
 * also refreshed. Tapping a row whose point count is 0 asks the controller to delete that entry,
 * marks the record with a point count of 1, and then opens CommonActivity with screen id 18 and
 * the record. The device link is connected with a callback whose only active method turns a
 * disconnect into message 5722948, which onMessage shows as an alert.
 */
package jp.co.velrilor.biochemifa.lumitester.View.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.InfoListController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.TabCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;

/**
 * Noticeデータ画面クラス
 */
public class NoticeFragment extends TabCommonFragment implements AdapterView.OnItemClickListener {

    /**
     * バッジ 未取得件数
     **/
    private TextView badgeView;

    private Context context;

    /** Notice一覧 **/
    private ListView noticeList;

    private NoticeAdapter adapter;

    private ArrayList<SampleRecord> notices;

    private InfoListController noticeController;

    private ResultRecord deviceSettings;


    /**
     * Only onDisconnected acts; every other device callback is left empty. The code it sends must
     * match the case handled in onMessage.
     */
    private LumiTesterLink.DeviceCallback commListener = new LumiTesterLink.DeviceCallback() {
        @Override
        public void onDisconnected() {
            // 通信切断メッセージ
            sendEmptyMessage(5722948);
        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onProgress(int current, int total) {

        }

        @Override
        public void onSetupComplete(int first, int second, int third, int fourth) {

        }

        @Override
        public void onFlagReceived(int index, boolean flag) {

        }

        @Override
        public void onFlagValueReceived(int index, boolean flag, int value) {

        }

        @Override
        public void onFlagsReceived(int index, boolean flag, int first, int second) {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onLiveModeChanged(boolean enabled) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int count) {

        }

        @Override
        public void onBatchProgress(int current, int total) {

        }

        @Override
        public void onCheckResult(int index, boolean passed) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onTimeout(int code) {

        }

        @Override
        public void onStepFailed(int step, int code) {

        }

        @Override
        public void onLampStateChanged(boolean on) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onRangeReceived(int range) {

        }

        @Override
        public void onRangeError(int range, int code) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int step) {

        }
    };


    /**
     * Noticeデータ最新結果データを取得する
     */
    private void refreshNotices() {
        // Replaces the field as well as the adapter's list, so onItemClick indexes the same list
        // the rows show.
        notices = noticeController.getInfos(false);
        adapter.setNotices(notices);
        adapter.notifyDataSetChanged();
    }

    /**
     * タブのバッジに件数を表示する.
     */
    private void updateBadge() {
        // Looks the badge up on each call from the custom view of the tab at index 1, so that tab
        // must exist and its custom view must contain textViewTabItemBadge.
        badgeView = (TextView)getTabLayout().getTabAt(1).getCustomView().findViewById(R.id.textViewTabItemBadge);

        int intTotal = noticeController.getCount();
        // A count of 3 shows "3"; zero or less hides the badge with INVISIBLE, which keeps its
        // layout space.
        if (intTotal > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeView.setText(String.valueOf(intTotal));
        } else {
            badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     *  ビューの生成　
     *
     *  @param layoutInflater LayoutInflaterオブジェクト
     *  @param container    表示画面に対応する親Viewクラス
     *  @param bundle      インタンセスの保存データ
     *
     *  @return ルートのView
     *  */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        this.context = getContext();
        View rootView = layoutInflater.inflate(R.layout.layout_notice, container, false);
        openScreen(R.color.colorWhiteTwo);

        // ログインユーザ情報を取得
        AccountController deviceSettingsController = new AccountController(context);
        // The user is loaded first because the controller is built from it.
        deviceSettings = deviceSettingsController.loadUser();

        noticeController = new InfoListController(context, deviceSettings);

        noticeList = (ListView) rootView.findViewById(R.id.listViewNotice);
        notices = new ArrayList<>();

        // Notice一覧を取得
        notices = noticeController.getInfos(false);

        // ListViewにArrayAdapterを設定する
        adapter = new NoticeAdapter(
                getContext(),
                R.layout.list_notice,
                notices);
        noticeList.setAdapter(adapter);
        noticeList.setOnItemClickListener(this);


        LumiTesterLink communicator = LumiTesterLink.getInstance();
        // Registers commListener with the shared link; onSetup repeats this registration.
        communicator.connect(getContext(), commListener);

        // バッジ更新
        updateBadge();

        return rootView;
    }

    @Override
    public void onMessage(Message msg) {
        // Only the disconnect code is handled; any other message is ignored.
        switch (msg.what) {
            // 通信切断
            case 5722948:
                showAlertDialog("", getContext().getString(R.string.WD_COMM_STATE_05), null);
                break;
        }
    }

    /**
     * 画面タイトルを設定し、一覧を更新する.
     */
    @Override
    public void onSetup() {
        super.onSetup();
        getActivity().setTitle(R.string.WD_AM_02);

        refreshNotices();

        LumiTesterLink communicator = LumiTesterLink.getInstance();
        communicator.connect(getContext(), commListener);
    }

    /**
     * スクリーンのオープン(開き処理)を実行. <br>
     * 背景色設定
     * @param color 背景色のカラーID
     */
    @Override
    protected void openScreen(int color) {
        super.openScreen(color);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only a point count of 0 triggers the delete; a count of 2, for example, shows the badge
        // but is left unchanged. If deleteInfo returns true, the same record gets a count of 1, so
        // after notify its badge becomes GONE. If it returns false, nothing changes.
        if(notices.get(position).getPointCount() != 1){
            if(notices.get(position).getPointCount() == 0) {
                SampleRecord updateDate = adapter.getNotice(position);
                if (noticeController.deleteInfo(updateDate)) {
                    updateDate.setPointCount(1);
                    adapter.setNoticeAt(updateDate, position);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The detail screen opens whether or not the delete ran or succeeded. For putExtra to
        // accept the record, SampleRecord must be Parcelable or Serializable.
        Intent intent = new Intent(getActivity().getApplication(), CommonActivity.class);
        intent.putExtra("fragment", 18);
        intent.putExtra("notice",(SampleRecord) adapter.getNotice(position));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 表示切り替え
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshNotices();
                updateBadge();
            }
        }, 0);
    }

}
