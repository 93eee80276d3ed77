/*
 * Lists the instruction topic titles from string resources and, when a row is tapped, starts
 * CommonActivity with a fragment code and the tapped row's position. onCreateView builds the
 * inherited layout, inflates the instruction layout into the inherited constraintLayout, fills the
 * ListView through an ArrayAdapter and makes the fragment its item-click listener. It also
 * registers listener with the LumiTesterLink singleton. A disconnect is turned into a Bundle,
 * passed to sendMessage and shown as an alert in onMessage.
 */
package jp.co.velrilor.biochemifa.lumitester.View.help.instruction;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.NoButtonCommonFragment;
import jp.co.velrilor.biochemifa.lumitester.model.Result;

/**
 * 使用方法画面
 *
 */
public class InstructionListFragment extends NoButtonCommonFragment implements AdapterView.OnItemClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

		// The base class view is built first; the instruction layout is then inflated into the
		// inherited constraintLayout.
		View view = super.onCreateView(inflater, container, savedState);

		// フラグメントのレイアウトを作成してcontainerに追加する
		getLayoutInflater()
				.inflate(R.layout.layout_instruction, constraintLayout);

		// タイトルを設定する
		getActivity().setTitle(R.string.WD_h10_03);

		// 画面を開く
		openScreen(R.color.colorWhiteTwo);

		// リスト
		ListView listView = (ListView) view.findViewById(R.id.listViewInstruction);
		// The order of this array fixes each row's position, and so the instruction value sent
		// from onItemClick: TITLE_01 to TITLE_08 take positions 0 to 7 and TITLE_99 takes 8.
		// Inserting or reordering entries changes the value sent by every row after the change.
		String[] ary_vocabularySpanish = {
				getResources().getString(R.string.WD_ISR_TITLE_01),
				getResources().getString(R.string.WD_ISR_TITLE_02),
				getResources().getString(R.string.WD_ISR_TITLE_03),
				getResources().getString(R.string.WD_ISR_TITLE_04),
				getResources().getString(R.string.WD_ISR_TITLE_05),
				getResources().getString(R.string.WD_ISR_TITLE_06),
				getResources().getString(R.string.WD_ISR_TITLE_07),
				getResources().getString(R.string.WD_ISR_TITLE_08),

				getResources().getString(R.string.WD_ISR_TITLE_99),
		};
		// simple_list_item_1 shows each string as a single text row.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, ary_vocabularySpanish);
		listView.setAdapter(adapter);
		// Taps are handled by this fragment's own onItemClick.
		listView.setOnItemClickListener(this);

		// 切断時に呼び出すコールバックを登録する
		LumiTesterLink.getInstance().connect(getContext(), listener);

		return view;
	}

	/**
	 * onMessage
	 */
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

	/**
	 * アイテムクリック
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		// Fragment code 25 is the same one HelpMenuFragment sends for its manual button; here the
		// instruction extra is added as well.
		intent = new Intent( getActivity().getApplication(), CommonActivity.class);
		intent.putExtra("fragment", 25);
		// position is zero-based and follows the array order. Tapping the first row sends 0, and
		// tapping the last row (TITLE_99) sends 8, not 99.
		intent.putExtra("instruction", position);
		startActivity(intent);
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
