/*
 * Shows the logged-in user's notices in a list, marks a tapped notice read when the controller
 * check passes, and opens it in a detail popup. onCreateView builds the InfoListController and
 * NoticeAdapter, and refreshNotices later reuses both, so onCreateView must run before onResume or
 * a tap. Each refresh reloads the list and pushes the controller's count to the host activity's
 * badge. A LumiTesterLink device callback reacts only to disconnection, which is posted as a
 * message and handled in handleMessage as an alert dialog.
 */
package jp.co.velrilor.biochemifa.lumitester.ViewTablet.notification;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.InfoListController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.notice.NoticeAdapter;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.CommonFragment;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.Common.TabCommonActivity;
import jp.co.velrilor.biochemifa.lumitester.ViewTablet.alerts.AlertView;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

/**
 * お知らせ一覧画面. A tap marks the notice read and opens it in a popup; the unread count is shown
 * on the menu badge.
 */
public class NotificationFragment extends CommonFragment implements AdapterView.OnItemClickListener {

    /** Notice一覧 **/
    private ListView noticeList;

    /**
     * Holds the same list as notices; refreshNotices hands it each new list and notifies it.
     */
    private NoticeAdapter adapter;

    /**
     * Replaced on every refresh rather than changed in place.
     */
    private ArrayList<SampleRecord> notices;

    /**
     * Created in onCreateView for the user returned by AccountController.loadUser; refreshNotices
     * and onItemClick rely on it being set.
     */
    private InfoListController noticeController;

    /**
     * Passed to LumiTesterLink.connect; only onDisconnected does anything, and every other device
     * event is ignored on this screen.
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
     * Noticeデータ最新結果データを取得し、バッジを更新する
     */
    private void refreshNotices() {
        // Uses the same getInfos(false) query as onCreateView, so the first load and later reloads
        // show the same set of notices.
        notices = noticeController.getInfos(false);
        adapter.setNotices(notices);
        // Without this notify the ListView keeps drawing the old rows; the next step casts the
        // host to TabCommonActivity, so any other host activity throws ClassCastException.
        adapter.notifyDataSetChanged();
        ((TabCommonActivity) getActivity()).setInfoBadge(noticeController.getCount());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the container adds it
        // itself.
        View rootView = inflater.inflate(R.layout.layout_notice, container, false);
        getActivity().setTitle(R.string.WD_AM_02);

        // ログインユーザ情報を取得
        noticeController = new InfoListController(getContext(), new AccountController(getContext()).loadUser());

        // This is the first load; onResume reloads the list right after, so the badge is also set
        // on first display.
        notices = noticeController.getInfos(false);
        adapter = new NoticeAdapter(getContext(), R.layout.list_notice, notices);
        noticeList = rootView.findViewById(R.id.listViewNotice);
        noticeList.setAdapter(adapter);
        noticeList.setOnItemClickListener(this);

        // Registers the callback here and again in every onResume.
        LumiTesterLink.getInstance().connect(getContext(), commListener);

        return rootView;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only the disconnect code is handled; any other message code falls through with no
        // effect.
        switch (msg.what) {
            // 通信切断
            case 5722948:
                // Empty title, the disconnect text as the message, and null as the third argument.
                showSimpleDialog("", getContext().getString(R.string.WD_COMM_STATE_05), null);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the adapter's current list.
        SampleRecord notice = adapter.getNotice(position);
        // 未読なら既読にする
        if (notice.getPointCount() == 0 && noticeController.deleteInfo(notice)) {
            // Reloads the list and badge only when the notice's point count is 0 and deleteInfo
            // returns true. For example, tapping a notice with point count 0 whose deleteInfo
            // succeeds lowers the badge count, while a notice with count 1 is left as it is.
            refreshNotices();
        }
        // Runs on every tap, whether or not the notice was marked read.
        showNotice(view, notice);
    }

    /**
     * Opens the notice in a popup: title, period and up to five text, photo and link blocks. A
     * block stays hidden while its field is empty; a link opens its address.
     */
    private void showNotice(View view, SampleRecord notice) {
        AlertView alertView = new AlertView(getContext(), getActivity());
        alertView.show(view, R.layout.layout_notice_details, getString(R.string.WD_AM_02), 16);
        // The detail widgets below are looked up in this child view, fetched after show was called
        // with layout_notice_details.
        View child = alertView.getChildView();

        ((TextView) child.findViewById(R.id.textViewNoticeTitle)).setText(notice.getReagentName());
        ((TextView) child.findViewById(R.id.textViewStartDate)).setText(DateUtils.formatDate(notice.getCreatedAt()));
        ((TextView) child.findViewById(R.id.textViewEndDate)).setText(DateUtils.formatDate(notice.getUpdatedAt()));

        // The seven arrays are parallel, and index i fills slot i+1. For i = 0: text from
        // getReagentLot, photo name from getSampleId, link label from getDeviceSerial, address
        // from getOperatorNote.
        int[] textIds = {R.id.textViewText1, R.id.textViewText2, R.id.textViewText3, R.id.textViewText4, R.id.textViewText5};
        int[] photoIds = {R.id.imageViewPhoto1, R.id.imageViewPhoto2, R.id.imageViewPhoto3, R.id.imageViewPhoto4, R.id.imageViewPhoto5};
        int[] linkIds = {R.id.textViewLinkText1, R.id.textViewLinkText2, R.id.textViewLinkText3, R.id.textViewLinkText4, R.id.textViewLinkText5};
        String[] texts = {notice.getReagentLot(), notice.getComment(), notice.getResultFlag(), notice.getLightValue(), notice.getDilution()};
        String[] photos = {notice.getSampleId(), notice.getUnit(), notice.getLimitLow(), notice.getBlankValue(), notice.getCheckNote()};
        String[] links = {notice.getDeviceSerial(), notice.getSiteName(), notice.getAreaName(), notice.getInspector(), notice.getApprover()};
        final String[] urls = {notice.getOperatorNote(), notice.getFirmware(), notice.getRegionName(), notice.getPartNo(), notice.getRemark()};

        PhotoManager photoManager = new PhotoManager(getContext(), getActivity());
        // The logged-in user's seq is passed with each photo name to PhotoManager.loadNoticePhoto.
        int userSeq = AppPrefs.getInstance().getLoginUserSeq(getContext());
        for (int i = 0; i < 5; i++) {
            TextView textView = child.findViewById(textIds[i]);
            textView.setText(texts[i]);
            // TextUtils.isEmpty is true for both null and "", so either hides the text block.
            textView.setVisibility(TextUtils.isEmpty(texts[i]) ? View.GONE : View.VISIBLE);

            ImageView photoView = child.findViewById(photoIds[i]);
            // Hidden first so a slot with no photo name stays hidden.
            photoView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(photos[i])) {
                photoView.setImageBitmap(photoManager.loadNoticePhoto(userSeq, photos[i]));
                photoView.setVisibility(View.VISIBLE);
            }

            TextView linkView = child.findViewById(linkIds[i]);
            linkView.setText(links[i]);
            // Visibility follows the label only; the click listener below is attached only when
            // the address is non-empty.
            linkView.setVisibility(TextUtils.isEmpty(links[i]) ? View.GONE : View.VISIBLE);
            // Copied to a final local so the anonymous listener captures this slot's address and
            // not the loop index.
            final String url = urls[i];
            if (!TextUtils.isEmpty(url)) {
                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_VIEW with the parsed address lets whatever app handles that URI
                        // open it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the screen so the list and badge reflect changes made
        // elsewhere.
        refreshNotices();
        // Registers the callback again on each resume.
        LumiTesterLink.getInstance().connect(getContext(), commListener);
    }
}
