/*
 * Shows the help menu of six buttons and routes each tap to one of four kinds of target: a
 * CommonActivity screen chosen by a fragment code, an external web page, an alert dialog, or the
 * terms-of-service dialog. onCreateView builds the inherited layout, inflates the menu layout into
 * the inherited constraintLayout and registers listener with the LumiTesterLink singleton. It then
 * looks up each button and sets this fragment as its click listener. onClick dispatches on the
 * clicked view's id. As on the other help screens, a device disconnect reaches onMessage through
 * sendMessage and is shown as an alert.
 */
package jp.co.velrilor.biochemifa.lumitester.View.help.menu;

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
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;

/**
 * ヘルプメニュー画面
 * 
 *
 */
public class HelpMenuFragment extends NoButtonCommonFragment implements View.OnClickListener {

	/** ビュー */
	private View rootView;

	/** このアプリについて */
	private Button aboutAppButton;
	/** 取扱説明書 */
	private Button descriptionButton;
	/** 製品紹介ページ */
	private Button productPageButton;
	/** アプリバージョン */
	private Button appVersionButton;
	/** 利用規約 */
	private Button termsOfServiceButton;
	/** 著作権表示 */
	private Button copyrightNoticeButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		// The base class view is built first; the menu layout is then inflated into the inherited
		// constraintLayout.
		View view = super.onCreateView(inflater, container, savedState);

		// フラグメントのレイアウトを作成してcontainerに追加する
		getLayoutInflater()
				.inflate(R.layout.fragment_help_menu, constraintLayout);

		// タイトルを設定する
		getActivity().setTitle(R.string.WD_AM_07);

		// 画面を開く
		openScreen(R.color.colorWhiteTwo);

		// 切断時に呼び出すコールバックを登録する
		LumiTesterLink.getInstance().connect(getContext(), listener);

		// ビュー
		rootView = view;

		// このアプリについて
		aboutAppButton = view.findViewById(R.id.buttonHelpAboutApp);
		// All six buttons share this fragment as their listener, so onClick tells them apart by
		// view id. A button added to the layout also needs a case there, or its taps do nothing.
		aboutAppButton.setOnClickListener( this);

		// 取扱説明書
		descriptionButton = view.findViewById(R.id.buttonHelpDescription);
		descriptionButton.setOnClickListener( this);

		// 製品紹介ページ
		productPageButton = view.findViewById(R.id.buttonHelpProductPage);
		productPageButton.setOnClickListener( this);

		// アプリバージョン
		appVersionButton = view.findViewById(R.id.buttonHelpAppVersion);
		appVersionButton.setOnClickListener( this);

		// 利用規約
		termsOfServiceButton = view.findViewById(R.id.buttonHelpTermsOfService);
		termsOfServiceButton.setOnClickListener( this);

		// 著作権表示
		copyrightNoticeButton = view.findViewById(R.id.buttonHelpCopyrightNotice);
		copyrightNoticeButton.setOnClickListener( this);

		return view;
	}

	@Override
	public void onMessage(Message msg) {
        // Only the disconnect code sent by listener.onDisconnected is handled. The dialog_title
        // and dialog_msg keys must match those put into the Bundle there.
        switch (msg.what) {
		   // 切断通知
		   case 5722948:

                // メッセージ表示
                showAlertDialog(msg.getData().getString("dialog_title"),msg.getData().getString("dialog_msg"),null);
                break;
		}
	}

	@Override
	public void onClick(View v) {

		Intent intent;

		// Any id without a case falls through with no action.
		switch( v.getId()) {
			// このアプリについて
			case R.id.buttonHelpAboutApp:

				// The intent is built on the application context. HELP=true is sent along with
				// fragment code 23.
				intent = new Intent( getActivity().getApplication(), CommonActivity.class);
				intent.putExtra("fragment", 23);
				intent.putExtra("HELP", true);
				startActivity(intent);
				break;

			// 取扱説明書
			case R.id.buttonHelpDescription:
				intent = new Intent( getActivity().getApplication(), CommonActivity.class);
				// No instruction extra is added here, unlike the row taps in
				// InstructionListFragment, which send the same fragment code 25.
				intent.putExtra("fragment", 25);
				startActivity(intent);
				break;

			// 製品紹介ページ
			case R.id.buttonHelpProductPage:
				// The page address is a string resource, so each localization can point to its own
				// page. ACTION_VIEW leaves the choice of app that opens it to the system.
				Uri uri = Uri.parse(getString(R.string.WD_h10_08)); // ウェブページURL
				Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(webIntent);
				break;


			// アプリバージョン
			case R.id.buttonHelpAppVersion:
				// Title from WD_h10_05, body the version name returned by
				// AppUtils.getAppVersionName.
				showAlertDialog(getString(R.string.WD_h10_05), AppUtils.getAppVersionName(getContext()), null);
				break;

			// 利用規約
			case R.id.buttonHelpTermsOfService:
				// The constructor alone shows the dialog and fills in the text, so no further call
				// is made on the object.
				TermsOfServiceView termsOfServiceView =
						new TermsOfServiceView(v.findViewById(android.R.id.content), getContext(), getActivity());
				break;

			// 著作権表示
			case R.id.buttonHelpCopyrightNotice:
				intent = new Intent( getActivity().getApplication(), CommonActivity.class);
				// Fragment code 21, sent with no extras.
				intent.putExtra("fragment", 21);
				startActivity(intent);
				break;

		}

	}

	/**
	 * Created with the fragment, so it exists before onCreateView passes it to connect. Only
	 * onDisconnected acts; all other device events are ignored.
	 */
	private LumiTesterLink.DeviceCallback listener = new LumiTesterLink.DeviceCallback() {

		@Override
		public void onStatusChanged(int status) {
		}

		@Override
		public void onProgress(int id, int total) {
		}

		@Override
		public void onDisconnected() {
			// 接続解除通知
			Bundle param = new Bundle();
			// With an empty title, the alert shows only the WD_COMM_STATE_05 message.
			param.putString("dialog_title", "");
			param.putString("dialog_msg",
					getContext().getResources().getString(R.string.WD_COMM_STATE_05));
			// Same what code that onMessage matches to show the alert.
			sendMessage(5722948, param);
		}

		@Override
		public void onSetupComplete(int typeId, int major, int minor, int patch) {
		}

		@Override
		public void onFlagReceived(int index, boolean on) {
		}

		@Override
		public void onFlagValueReceived(int index, boolean on, int value) {
		}

		@Override
		public void onFlagsReceived(int index, boolean on, int minValue, int maxValue) {
		}

		@Override
		public void onTimeout(int id) {
		}

		@Override
		public void onAbort() {
		}

		@Override
		public void onDone() {
		}

		@Override
		public void onStepFailed(int id, int status) {
		}

		@Override
		public void onLampStateChanged(boolean isOn) {
		}

		@Override
		public void onRangeReceived(int range) {
		}

		@Override
		public void onRangeError(int count, int max) {
		}

		@Override
		public void onMeasurementReceived(Result result) {

		}

		@Override
		public void onLiveModeChanged(boolean running) {
		}

		@Override
		public void onCompleted() {
		}

		@Override
		public void onMeasurement(Result result) {

		}

		@Override
		public void onStepProgress(int total){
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
		public void onCheckResult(int function, boolean valid) {
		}

		@Override
		public void onEnabledChanged(boolean enabled) {
		}
	};

}
