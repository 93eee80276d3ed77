/*
 * Shows one notice, read from the fragment arguments as a SampleRecord under the key "notice". The
 * notice has a title, start and end dates, and five slots that may each hold a photo, a text and a
 * link. onCreateView finds all views and fills one link map per slot, pairing the link text with
 * the address to open, then calls showNotice. showNotice shows each part only when its field is
 * non-empty, and makeLinks turns link text into a tappable span that opens the address with
 * ACTION_VIEW. The fragment also connects to LumiTesterLink; only a disconnect acts, sending
 * message code 5722948, which onMessage answers with an alert dialog.
 */
package jp.co.velrilor.biochemifa.lumitester.View.notice;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.SampleRecord;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;
import jp.co.velrilor.biochemifa.lumitester.util.PhotoManager;

public class NoticeDetailFragment extends NoButtonCommonFragment {

	private ImageView photo1View, photo2View, photo3View, photo4View, photo5View;
	private TextView link1View, link2View, link3View, link4View, link5View;
	private TextView titleView, startDateView, endDateView;
	private TextView text1View, text2View, text3View, text4View, text5View;

	// お知らせ詳細データ
	private SampleRecord notice;
	/**
	 * Created in onCreateView before showNotice runs, since loadBitmap depends on it.
	 */
	private PhotoManager imageFetcher;
	/**
	 * Each map pairs the text to make clickable in one link slot with the address opened when it
	 * is tapped. onCreateView puts one entry in each.
	 */
	private HashMap<String, String> linkMap1 = new HashMap<String, String>();
	private HashMap<String, String> linkMap2 = new HashMap<String, String>();
	private HashMap<String, String> linkMap3 = new HashMap<String, String>();
	private HashMap<String, String> linkMap4 = new HashMap<String, String>();
	private HashMap<String, String> linkMap5 = new HashMap<String, String>();

	/**
	 * Every callback except onDisconnected is empty, so the fragment reacts to the device only
	 * when the connection drops.
	 */
	private LumiTesterLink.DeviceCallback communicationListener = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onDisconnected() {

            // メッセージング処理 エラーメッセージ用Bundle作成
            Bundle bundle = new Bundle();
            // The title is left empty; only the message text comes from resources.
            bundle.putString("dialog_title", "");
            bundle.putString("dialog_msg", getContext().getResources().getString(R.string.WD_COMM_STATE_05));
            // エラーメッセージ用Messageにデータを格納
            sendMessage(5722948, bundle);
        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onProgress(int step, int total) {

        }

        @Override
        public void onSetupComplete(int status, int stripCode, int valid, int expired) {

        }

        @Override
        public void onFlagReceived(int flag, boolean isResult) {

        }

        @Override
        public void onFlagValueReceived(int flag, boolean isResult, int value) {

        }

        @Override
        public void onFlagsReceived(int value, boolean isResult, int mv, int tc) {

        }

        @Override
        public void onLiveModeChanged(boolean isLive) {

        }

        @Override
        public void onMeasurementReceived(Result result) {

        }

        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int count) {

        }

        @Override
        public void onBatchProgress(int remaining, int total) {

        }

        @Override
        public void onCheckResult(int state, boolean success) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onLampStateChanged(boolean noop) {

        }

        @Override
        public void onStepProgress(int step) {

        }

        @Override
        public void onTimeout(int step) {

        }

        @Override
        public void onStepFailed(int step, int code) {

        }

        @Override
        public void onRangeReceived(int value) {

        }

        @Override
        public void onRangeError(int value, int code) {

        }
    };

	/**
	 * For each map entry, finds the first literal occurrence of the key in str and covers it with
	 * a span whose tap opens the entry's value as a URI. For str "See manual here" and key
	 * "manual", the span runs from 4 to 10. When the key is empty or not found, start and end stay
	 * 0, giving an empty span at the start of the text.
	 */
	private SpannableString makeLinks(String str, Map<String, String> linkMap) {
		SpannableString spannableString = new SpannableString(str);
		for (final Map.Entry<String, String> entry : linkMap.entrySet()) {
			int startIndex = 0;
			int endIndex = 0;
			if (!TextUtils.isEmpty(entry.getKey())) {
				// the link text is searched literally
				Pattern pattern = Pattern.compile(Pattern.quote(entry.getKey()));
				Matcher matcher = pattern.matcher(str);
				if (matcher.find()) {
					startIndex = matcher.start();
					endIndex = matcher.end();
				}
            }
			// SPAN_INCLUSIVE_INCLUSIVE lets text inserted at either edge join the span.
			spannableString.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// If no app can view the URI, startActivity throws ActivityNotFoundException.
					Uri photoUri = Uri.parse(entry.getValue());
					Intent intent = new Intent(Intent.ACTION_VIEW, photoUri);
					startActivity(intent);
				}
			}, startIndex, endIndex, SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return spannableString;
	}

    /**
     * Fills the views from notice and returns without change when notice is null. Each photo, text
     * and link is made visible only when its source field is non-empty, so empty parts keep the
     * visibility the layout gives them. The views must already be found and imageFetcher created,
     * as onCreateView does before calling this.
     */
    private void showNotice() {
		if (notice == null) {
			return;
		}

		// お知らせタイトル
		titleView.setText(notice.getReagentName());

		// お知らせ開始日
		Date startDate = notice.getCreatedAt();
		// createdAt is shown as the start date and updatedAt as the end date, both formatted with
		// DateUtils.formatDate.
		String startDateText = DateUtils
				.formatDate(startDate);
		startDateView.setText(startDateText);

		// お知らせ終了日
		Date endDate = notice.getUpdatedAt();
		String endDateText = DateUtils
				.formatDate(endDate);
		endDateView.setText(endDateText);

		// １枚目画像
		if (!TextUtils.isEmpty(notice.getSampleId())) {
			// The field holds the photo file name passed to loadBitmap.
			Bitmap bitmap = loadBitmap(notice.getSampleId());
			// 画像の設定①
			photo1View.setImageBitmap(bitmap);
			photo1View.setVisibility(View.VISIBLE);
		}
		// １枚目テキスト
		if (!TextUtils.isEmpty(notice.getReagentLot())) {
			text1View.setText(notice.getReagentLot());
			text1View.setMovementMethod(LinkMovementMethod.getInstance());
			text1View.setVisibility(View.VISIBLE);

		}

		// １枚目リンク
		if (!TextUtils.isEmpty(notice.getDeviceSerial())) {
			// ハイパーリンク設定
			SpannableString link1 = makeLinks(notice.getDeviceSerial(), linkMap1);
			// The same field is both the shown text and the key in linkMap1, so makeLinks finds it
			// at index 0 and the span covers the whole text. Slots 2 to 5 work the same way.
			link1View.setText(link1);
			link1View.setMovementMethod(LinkMovementMethod.getInstance());
			link1View.setVisibility(View.VISIBLE);
		}

		// ２枚目画像
		if (!TextUtils.isEmpty(notice.getUnit())) {
			// Slots 2 to 5 repeat slot 1's photo, text and link steps with their own fields and
			// link maps.
			Bitmap bitmap = loadBitmap(notice.getUnit());
			// 画像の設定②
			photo2View.setImageBitmap(bitmap);
			photo2View.setVisibility(View.VISIBLE);
		}
		// ２枚目テキスト
		if (!TextUtils.isEmpty(notice.getComment())) {
			text2View.setText(notice.getComment());
			text2View.setMovementMethod(LinkMovementMethod.getInstance());
			text2View.setVisibility(View.VISIBLE);

		}
		// ２枚目リンク
		if (!TextUtils.isEmpty(notice.getSiteName())) {
			// ハイパーリンク設定
			SpannableString link2 = makeLinks(notice.getSiteName(), linkMap2);
			link2View.setText(link2);
			link2View.setMovementMethod(LinkMovementMethod.getInstance());
			link2View.setVisibility(View.VISIBLE);
		}
		// ３枚目画像
		if (!TextUtils.isEmpty(notice.getLimitLow())) {
			Bitmap bitmap = loadBitmap(notice.getLimitLow());
			// 画像の設定③
			photo3View.setImageBitmap(bitmap);
			photo3View.setVisibility(View.VISIBLE);
		}
		// ３枚目テキスト
		if (!TextUtils.isEmpty(notice.getResultFlag())) {
			text3View.setText(notice.getResultFlag());
			text3View.setMovementMethod(LinkMovementMethod.getInstance());
			text3View.setVisibility(View.VISIBLE);

		}
		// ３枚目リンク
		if (!TextUtils.isEmpty(notice.getAreaName())) {
			// ハイパーリンク設定
			SpannableString link3 = makeLinks(notice.getAreaName(), linkMap3);
			link3View.setText(link3);
			link3View.setMovementMethod(LinkMovementMethod.getInstance());
			link3View.setVisibility(View.VISIBLE);
		}
		// ４枚目画像
		if (!TextUtils.isEmpty(notice.getBlankValue())) {
			Bitmap bitmap = loadBitmap(notice.getBlankValue());
			// 画像の設定④
			photo4View.setImageBitmap(bitmap);
			photo4View.setVisibility(View.VISIBLE);
		}
		// ４枚目テキスト
		if (!TextUtils.isEmpty(notice.getLightValue())) {
			text4View.setText(notice.getLightValue());
			text4View.setMovementMethod(LinkMovementMethod.getInstance());
			text4View.setVisibility(View.VISIBLE);

		}
		// ４枚目リンク
		if (!TextUtils.isEmpty(notice.getInspector())) {
			// ハイパーリンク設定
			SpannableString link4 = makeLinks(notice.getInspector(), linkMap4);
			link4View.setText(link4);
			link4View.setMovementMethod(LinkMovementMethod.getInstance());
			link4View.setVisibility(View.VISIBLE);
		}
		// ５枚目画像
		if (!TextUtils.isEmpty(notice.getCheckNote())) {
			Bitmap bitmap = loadBitmap(notice.getCheckNote());
			// 画像の設定⑤
			photo5View.setImageBitmap(bitmap);
			photo5View.setVisibility(View.VISIBLE);
		}
		// ５枚目テキスト
		if (!TextUtils.isEmpty(notice.getDilution())) {
			text5View.setText(notice.getDilution());
			text5View.setMovementMethod(LinkMovementMethod.getInstance());
			text5View.setVisibility(View.VISIBLE);

		}
		// ５枚目リンク
		if (!TextUtils.isEmpty(notice.getApprover())) {
			// ハイパーリンク設定
			SpannableString link5 = makeLinks(notice.getApprover(), linkMap5);
			link5View.setText(link5);
			link5View.setMovementMethod(LinkMovementMethod.getInstance());
			link5View.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The notice layout is inflated into constraintLayout, inherited from the base fragment,
		// before the views below are looked up.
		getLayoutInflater().inflate(R.layout.layout_notice_details, constraintLayout);

		// Must exist before showNotice, whose loadBitmap calls use it.
		imageFetcher = new PhotoManager(getContext(), getActivity());

		// タイトルの設定
		getActivity().setTitle(R.string.WD_AM_02);
		// 背景色を変更
		openScreen(R.color.colorWhiteTwo);

		// お知らせタイトル
		titleView = (TextView) view
				.findViewById(R.id.textViewNoticeTitle);
		// 開始日
		startDateView = (TextView) view.findViewById(R.id.textViewStartDate);
		// 終了日
		endDateView = (TextView) view.findViewById(R.id.textViewEndDate);

		// １枚目表示テキスト
		text1View = (TextView) view.findViewById(R.id.textViewText1);
		// ２枚目表示テキスト
		text2View = (TextView) view.findViewById(R.id.textViewText2);
		// ３枚目表示テキスト
		text3View = (TextView) view.findViewById(R.id.textViewText3);
		// ４枚目表示テキスト
		text4View = (TextView) view.findViewById(R.id.textViewText4);
		// ５枚目表示テキスト
		text5View = (TextView) view.findViewById(R.id.textViewText5);

		// １枚目表示画像
		photo1View = (ImageView) view.findViewById(R.id.imageViewPhoto1);
		// ２枚目表示画像
		photo2View = (ImageView) view.findViewById(R.id.imageViewPhoto2);
		// ３枚目表示画像
		photo3View = (ImageView) view.findViewById(R.id.imageViewPhoto3);
		// ４枚目表示画像
		photo4View = (ImageView) view.findViewById(R.id.imageViewPhoto4);
		// ５枚目表示画像
		photo5View = (ImageView) view.findViewById(R.id.imageViewPhoto5);

		// １枚リンク
		link1View = (TextView) view.findViewById(R.id.textViewLinkText1);
		// ２枚目リンク
		link2View = (TextView) view.findViewById(R.id.textViewLinkText2);
		// ３枚目リンク
		link3View = (TextView) view.findViewById(R.id.textViewLinkText3);
		// ４枚目リンク
		link4View = (TextView) view.findViewById(R.id.textViewLinkText4);
		// ５枚目リンク
		link5View = (TextView) view.findViewById(R.id.textViewLinkText5);

		// The lines after this block dereference notice, so the arguments must carry a
		// SampleRecord under "notice".
		Bundle bundle = getArguments();
		if(bundle != null){
			notice = (SampleRecord) bundle.getSerializable("notice");
		}

		// Each slot's link text maps to the address its span opens. For example, slot 1 uses
		// getDeviceSerial as the text and getOperatorNote as the address. The maps are filled
		// before showNotice, which reads them through makeLinks.
		linkMap1.put(notice.getDeviceSerial(), notice.getOperatorNote());
		linkMap2.put(notice.getSiteName(), notice.getFirmware());
		linkMap3.put(notice.getAreaName(), notice.getRegionName());
		linkMap4.put(notice.getInspector(), notice.getPartNo());
		linkMap5.put(notice.getApprover(), notice.getRemark());

		showNotice();

		// Connecting after the notice is shown registers communicationListener, whose
		// onDisconnected raises the alert.
		LumiTesterLink.getInstance().connect(getContext(), communicationListener);

		return view;
	}

	@Override
	public void onMessage(Message msg) {
		// Only code 5722948, sent by onDisconnected, is handled. The dialog takes its title and
		// message from the Bundle and gets no listener.
		switch (msg.what) {
			// メッセージング処理
			case 5722948:
				// ダイアログタイトルとメッセージをセットして表示
				showAlertDialog(msg.getData().getString("dialog_title"), msg.getData().getString("dialog_msg"), null);
				break;
			default:
		}
	}

	/**
	 * 画像読み込み
	 *
	 * @return Bitmap
	 */
	public Bitmap loadBitmap(String fileName) {

		// アプリ情報のインスタンスを取得
		AppPrefs appPrefs = AppPrefs.getInstance();

		// ログイン中のユーザーシーケンスを取得
		int seq = appPrefs.getLoginUserSeq(getContext());

		// 画像ファイル取得処理
		Bitmap bitmap = imageFetcher.loadNoticePhoto(seq, fileName);

		// Returns whatever loadNoticePhoto gives for the logged-in user's seq and the file name.
		return bitmap;
	}

}
