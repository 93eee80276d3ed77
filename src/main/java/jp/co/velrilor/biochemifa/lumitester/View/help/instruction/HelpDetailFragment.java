/*
 * Shows a help PDF from the app's assets, chosen by the app_language string resource, in a
 * vertically scrolling viewer, and warns the user when the device link drops. onCreateView builds
 * the inherited layout, inflates the PDF layout into the inherited constraintLayout and stores the
 * root view. It then loads the document through initPdfView and loadPdf, which find the viewer
 * under rootView. It also registers listener with the LumiTesterLink singleton. Only listener's
 * onDisconnected does anything: it packs a dialog title and message into a Bundle and passes it to
 * sendMessage under the code that onMessage switches on, and onMessage shows the alert.
 */
package jp.co.velrilor.biochemifa.lumitester.View.help.instruction;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * ヘルプ詳細画面
 *
 */
public class HelpDetailFragment extends NoButtonCommonFragment {

	/** ビュー */
	private View rootView;
	/**
	 * Asset-relative path of the document most recently handed to the viewer, set by loadPdf.
	 */
	private String pdfPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		// The base class view comes first; constraintLayout, the parent the help layout is
		// inflated into next, is inherited from the base class.
		View view = super.onCreateView(inflater, container, savedState);

		// フラグメントのレイアウトを作成してcontainerに追加する
		getLayoutInflater().inflate(R.layout.layout_help_detail, constraintLayout);
		// loadPdf finds the PDFView through rootView, so this assignment has to come before
		// initPdfView is called below.
		rootView = view;

		// タイトルを設定する
		getActivity().setTitle("");

		// 画面を開く
		openScreen(R.color.colorPaleGrey);

		// PDFビューワー
		initPdfView();

		// 切断時に呼び出すコールバックを登録する
		LumiTesterLink.getInstance().connect(getContext(), listener);

		return view;
	}

	/**
	 * onMessage
	 */
	@Override
	public void onMessage(Message msg) {
        // Only the disconnect code sent by listener.onDisconnected is handled; any other what
        // value does nothing. The dialog_title and dialog_msg keys read here must match the keys
        // put into the Bundle there.
        switch (msg.what) {
		   // 切断通知
		   case 5722948:

                // メッセージ表示
                showAlertDialog(msg.getData().getString("dialog_title"),msg.getData().getString("dialog_msg"),null);
                break;
		}
	}

	/**
	 * PDFビューワー
	 */
	private void initPdfView() {
		loadPdf();
	}

	/**
	 * PDF読み込み
	 */
	private void loadPdf() {
		// The folder name comes from the app_language string, so each localized resource set picks
		// its own copy. For example, a value of en gives HELP_FILES/AndroidPhone/en/Help.pdf,
		// which fromAsset resolves under the app's assets.
		pdfPath = "HELP_FILES/AndroidPhone/" +
				getResources().getString(R.string.app_language) +
				"/Help.pdf";
		final PDFView pdfView = (PDFView) rootView.findViewById(R.id.pdfView);
		// recycle releases any document the view already holds, so loading again starts from an
		// empty viewer.
		pdfView.recycle();
		// Vertical swiping, double-tap zoom and opening at page 0 are enabled, and annotations are
		// not drawn. No password or scroll handle is passed, DefaultLinkHandler handles taps on
		// links, and load() starts the rendering.
		pdfView.fromAsset(pdfPath)
				.enableSwipe(true)
				.swipeHorizontal(false)
				.enableDoubletap(true)
				.defaultPage(0)
				.onPageChange(new OnPageChangeListener(){
					// The page-change and page-scroll callbacks are supplied but have empty
					// bodies.
					@Override
					public void onPageChanged(int page, int pageCount) {
					}
				})
				.onPageScroll(new com.github.barteksc.pdfviewer.listener.OnPageScrollListener() {
					@Override
					public void onPageScrolled(int page, float pageOffset) {
					}
				})
				.enableAnnotationRendering(false)
				.password((String) null)
				.scrollHandle((com.github.barteksc.pdfviewer.scroll.ScrollHandle) null)
				.linkHandler(new com.github.barteksc.pdfviewer.link.DefaultLinkHandler(pdfView))
				.load();
	}

	/**
	 * Field initializers run when the fragment is constructed, so this object already exists when
	 * onCreateView passes it to connect. Only onDisconnected acts; every other device event is
	 * ignored on this screen.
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
			// Same what code that onMessage matches to show the alert dialog.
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
