/*
 * Edits the list of measurers. The first entry is shown as the manager, with its own icon button
 * and label, and the rows appear in a ListView through MeasurerListAdapter, where they can get a
 * new icon or be deleted. Data comes either from memberController.loadUserList() directly or, when
 * the screen is opened from the measurement top, through startFetch while the device link is
 * connected. Saving validates the names, calls saveUsers and then startFetch again. The shared
 * submitting flag tells memberCallback whether a result answers a save, which leads to navigation,
 * or a load, which refills the list. The saving flag blocks a second save until that callback
 * runs.
 */
package jp.co.velrilor.biochemifa.lumitester.View.measurer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.Controller.MeasurerController;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.View.Common.BaseFragment;
import jp.co.velrilor.biochemifa.lumitester.View.Common.CommonActivity;
import jp.co.velrilor.biochemifa.lumitester.View.Common.ConfirmDialog.ConfirmDialogListener;
import jp.co.velrilor.biochemifa.lumitester.View.Common.MessageDialog.MessageDialogListener;
import jp.co.velrilor.biochemifa.lumitester.View.connect.ConnectDeviceFragment;
import jp.co.velrilor.biochemifa.lumitester.model.IconResources;
import jp.co.velrilor.biochemifa.lumitester.model.Reminder;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.AppPrefs;
import jp.co.velrilor.biochemifa.lumitester.util.InputValidator;

public class MemberSettingFragment extends BaseFragment {
    private Context context;
    private Activity activity;

    private ListView memberList;
    private ImageButton addButton;
    private ImageButton authorIcon;
    private TextView managerName;
    private MeasurerListAdapter memberAdapter;
    /**
     * Set just before an IconPickerDialog opens: 0 for the manager button, or the tapped row
     * position otherwise. onMemberIconSelected compares it with a running count of rows whose kind
     * is not 1.
     */
    private int selectedIndex = -1;
    /**
     * True only while a save started by onButtonClicked waits for its startFetch result. It
     * decides which branch memberCallback takes.
     */
    private boolean submitting = false;
    /**
     * Read from the "from_measurement_top" argument. It picks the button label, whether the device
     * link is connected, how the list is first loaded and where a finished save navigates.
     */
    private boolean fromMeasurement = false;
    /**
     * Guards onButtonClicked against re-entry. It is cleared at the end of memberCallback, or
     * right away when validation fails.
     */
    private boolean saving = false;
    private MeasurerController memberController;

    /**
     * アイコンを選択したときに呼び出されるリスナです
     */
    private IconPickerDialog.IconPickerListener iconCallback = new IconPickerDialog.IconPickerListener() {

        @Override
        public void onIconSelected(String iconName) {

            // An empty name arrives when the picker was confirmed with no icon tapped, and then
            // nothing changes.
            if (!TextUtils.isEmpty(iconName)) {
                IconResources iconRes = new IconResources(context);
                authorIcon.setImageBitmap(iconRes.loadBitmap(iconName));
                ArrayList<Reminder> measurers = memberAdapter.getAllMeasurers();
                // The first entry of the full list is the manager. The list must hold at least one
                // entry for get(0) to succeed.
                measurers.get(0).setIconFile(iconName);
                memberAdapter.setMeasurers(measurers);
            }
        }

        @Override
        public void onMemberIconSelected(String iconName) {

            if (!TextUtils.isEmpty(iconName)) {
                // index counts only rows whose kind is not 1, while i counts every visible row.
                // For example, with kinds [0,1,0] and selectedIndex 1, i=0 raises index to 1, i=1
                // is skipped, and i=2 matches, so the icon goes to visible row 2.
                int index = 0;
                for (int i = 0; i < memberAdapter.getVisibleMeasurers().size(); i++) {
                    Reminder item = memberAdapter.getVisibleMeasurers().get(i);
                    if (item.getKind() != 1) {
                        if (index == selectedIndex) {
                            // The chosen icon is set through the adapter, with the visible index i.
                            memberAdapter.setMeasurerIcon(i, iconName);
                        }
                        index++;
                    }
                }
                // A single redraw after the loop shows the changed icon.
                memberAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * ユーザ情報の処理が完了したときに呼ばれます
     */
    private MeasurerController.LoadResultListener memberCallback = new MeasurerController.LoadResultListener() {
        @Override
        public void onResult(boolean result, String itemCode) {

            // submitting true means this result answers a save. Otherwise it answers the initial
            // load that onCreateView started when opened from the measurement top.
            if (submitting == true) {
                ((CommonActivity) activity).showProgress(
                        context.getResources().getString(R.string.WD_COMM_STATE_10),
                        false);
                // In both branches showProgress is called again with false, the opposite of the
                // true passed before startFetch.
                if (result == false) {
                    // 画面へのメッセージを表示
                    MessageDialogListener listener = new MessageDialogListener() {
                        @Override
                        public void onCancelled() {

                        }

                        @Override
                        public void onConfirmed() {

                            if (fromMeasurement) {
                                // 計測トップを出す
                                ((CommonActivity) activity).showMeasurementTop();
                            } else {
                                ((CommonActivity) activity).replaceFragment(new ConnectDeviceFragment());
                            }
                        }
                    };

                    // itemCode becomes the message body. Navigation waits until the user confirms
                    // the dialog, so a failed save still leaves the screen after that.
                    showMessageDialog(
                            "",
                            itemCode,
                            listener);
                } else {
                    // 成功した。画面遷移する
                    if (fromMeasurement) {
                        // 計測トップを出す
                        ((CommonActivity) activity).showMeasurementTop();
                    } else {
                        ((CommonActivity) activity).replaceFragment(new ConnectDeviceFragment());
                    }
                }
            } else {
                ((CommonActivity) activity).showProgress(
                        context.getResources().getString(R.string.WD_COMM_STATE_10),
                        false);
                // A failed load still rebuilds the list from loadUserList once the user confirms
                // the message.
                if (result == false) {
                    // 画面へのメッセージを表示
                    MessageDialogListener listener = new MessageDialogListener() {

                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onConfirmed() {
                            memberAdapter.setMeasurers(
                                    memberController.loadUserList());
                            // 一人目をマネージャとして表示する
                            ArrayList<Reminder>
                                    members2 = memberAdapter.getAllMeasurers();
                            // The manager label is the title followed by the WD_r5_02 string in
                            // parentheses; a title "A" gives "A(x)", where x is that string.
                            String buf2 = String.format(
                                    "%s(%s)",
                                    members2.get(0).getTitle(),
                                    context.getResources().getString(R.string.WD_r5_02));

                            IconResources iconRes = new IconResources(context);

                            String iconPath2 = members2.get(0).getIconFile();
                            // The stored icon value is passed through stripPath before loadBitmap.
                            iconPath2 = iconRes.stripPath(iconPath2);
                            authorIcon.setImageBitmap(iconRes.loadBitmap(iconPath2));
                            managerName.setText(buf2);


                            // members2 is handed back to the adapter after the manager header has
                            // been filled from it.
                            memberAdapter.setMeasurers(
                                    members2);
                            memberAdapter.notifyDataSetChanged();
                        }
                    };

                    showMessageDialog("", itemCode, listener);
                } else {
                    // リストを取得
                    memberAdapter.setMeasurers(
                            memberController.loadUserList());
                    // 一人目をマネージャとして表示する
                    ArrayList<Reminder>
                            members2 = memberAdapter.getAllMeasurers();
                    String buf2 = String.format(
                            "%s(%s)",
                            members2.get(0).getTitle(),
                            context.getResources().getString(R.string.WD_r5_02));

                    IconResources iconRes = new IconResources(context);

                    String iconPath2 = members2.get(0).getIconFile();
                    iconPath2 = iconRes.stripPath(iconPath2);
                    authorIcon.setImageBitmap(iconRes.loadBitmap(iconPath2));
                    managerName.setText(buf2);


                    memberAdapter.setMeasurers(
                            members2);
                    memberAdapter.notifyDataSetChanged();
                }
            }
            // Cleared after every result, whether load or save, success or failure, so the save
            // button works again.
            saving = false;
        }
    };

    /**
     * 表示位置に対応するリスト上の位置を返します
     *
     * @param origIndex 表示位置
     * @return リスト上の位置
     */
    private int toListIndex(int origIndex) {
        // Maps origIndex, counted over kind-0 rows only, to that row's position in the visible
        // list. With kinds [1,0,1,0] and origIndex 1, position 1 is the first kind-0 row, so ret
        // becomes 1. Position 3 then satisfies 1 <= 1, and 3 is returned.
        ArrayList<Reminder> memArray = memberAdapter.getVisibleMeasurers();
        // リストのindexには表示していないデータも存在する
        int ret = 0;
        Reminder mem;

        for (int iterator = 0; iterator < memArray.size(); iterator++) {
            mem = memArray.get(iterator);
            if (mem.getKind() == 0) {
                if (origIndex <= ret) {
                    return iterator;
                }
                ret++;

            }
        }

        // Reached only when origIndex is at least the number of kind-0 rows. The count of kind-0
        // rows is returned then.
        return ret;
    }

    /**
     * 計測器とのコミュニケーションにおけるコールバックを実装します
     */
    private LumiTesterLink.DeviceCallback commCallback = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onDisconnected() {
            // Posts a message rather than acting here. handleMessage matches the same code and
            // shows the WD_COMM_STATE_05 message.
            sendEmptyMessage(5722948);
        }

        // This and every later callback in the block is empty, so the screen reacts only to
        // disconnection.
        @Override
        public void onFlagReceived(int flag, boolean value) {

        }

        @Override
        public void onFlagValueReceived(int val, boolean check, int grade) {

        }

        @Override
        public void onFlagsReceived(int step, boolean flag, int mode, int setting) {

        }


        @Override
        public void onEnabledChanged(boolean enabled) {

        }

        @Override
        public void onMeasurement(Result result) {

        }

        @Override
        public void onSetupComplete(int number, int number1, int number2, int value) {

        }

        @Override
        public void onLiveModeChanged(boolean b) {

        }

        @Override
        public void onMeasurementReceived(Result result) {
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onCheckResult(int count, boolean result) {

        }

        @Override
        public void onBatchProgress(int count, int number) {

        }

        @Override
        public void onTimeout(int index) {

        }

        @Override
        public void onLampStateChanged(boolean state) {

        }

        @Override
        public void onStepFailed(int index, int error) {

        }

        @Override
        public void onStepProgress(int value) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onStatusChanged(int battery) {

        }

        @Override
        public void onProgress(int currentIndex, int total) {

        }

        @Override
        public void onRangeReceived(int responseCode) {

        }

        @Override
        public void onRangeError(int responseCode, int expectedCode) {

        }

        @Override
        public void onBatchCount(int count) {

        }
    };

    /**
     * すでに同じ名前が存在するか調べる
     *
     * @param userName ユーザ名
     * @return true あり
     */
    private boolean isDuplicateName(String userName) {

        // Counts every entry with exactly this title, the checked entry included, so 2 or more
        // means another entry shares it. Titles [A, B, A] give pool 2 for A and so return true.
        int pool = 0;
        Reminder mem;
        for (int iterator = 0; iterator < memberAdapter.getCount(); iterator++) {
            mem = (Reminder) memberAdapter.getItem(iterator);
            if (userName.equals(mem.getTitle())) {
                pool++;
            }
        }

        return 2 <= pool ? true : false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base class returns the outer view, and this screen's own layout is inflated into the
        // base's contentLayout.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getLayoutInflater().inflate(R.layout.layout_set_measurer, contentLayout);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without a bundle, fromMeasurement stays false.
            fromMeasurement = bundle.getBoolean("from_measurement_top");
        }

        activity = getActivity();
        context = getContext();

        // From the measurement top, the button reads WD_SEL_03 and the device link is connected
        // with commCallback, so a disconnect can be reported.
        if (fromMeasurement) {
            setButtonText(context.getResources().getString(R.string.WD_SEL_03));
            //計測器と通信するとき
            LumiTesterLink.getInstance().connect(context, commCallback);
        } else {
            setButtonText(context.getResources().getString(R.string.WD_BTN_02));
        }

        activity.setTitle(R.string.WD_REG_04);
        setContentBackground(R.color.colorWhiteTwo);
        setBaseBackground(R.color.colorWhiteTwo);

        addButton = (ImageButton) view.findViewById(R.id.imageButtonAddMember);
        authorIcon = (ImageButton) view.findViewById(R.id.imageButtonAuthorIcon);
        managerName = (TextView) view.findViewById(R.id.textViewManager);

        memberAdapter = new MeasurerListAdapter(context);
        memberList = (ListView) view.findViewById(R.id.listViewMember);
        memberList.setAdapter(memberAdapter);

        authorIcon.setBackgroundResource(R.drawable.measurer_background);
        authorIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 一人目のアイコン変更モード
                selectedIndex = 0;
                new IconPickerDialog(
                        view.findViewById(android.R.id.content), //ダイアログを表示するビュー
                        activity.getApplicationContext(), //Context
                        activity, //Activity
                        iconCallback, //アイコン選択時に呼ばれるリスナー
                        true); //一人目のアイコンを変更するかどうか
            }
        });

        // メンバー追加ボタンの処理
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Reminder member = new Reminder();
                // A new member gets the logged-in user's sequence as its level, a blank title and
                // the default icon. kind 0 makes it count in toListIndex and in the name checks of
                // onButtonClicked.
                member.setLevel(AppPrefs.getInstance().getLoginUserSeq(context));
                member.setTitle("");
                // デフォルトアイコンを設定
                IconResources iconRes = new IconResources(context);
                String iconPath = iconRes.getDefaultIcon();
                member.setIconFile(iconPath);
                member.setKind((byte) 0);
                // 追加する
                memberAdapter.addMeasurer(member);
                memberAdapter.notifyDataSetChanged();
            }
        });

        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                // The switch dispatches on the id of the view passed with the click. Only the icon
                // and trash ids act, and any other id does nothing.
                int controlId = view.getId();
                switch (controlId) {
                    case R.id.imageButtonIcon_secret:
                        // アイコンを変更する
                        selectedIndex = position;
                        new IconPickerDialog(
                                view.findViewById(android.R.id.content), //ダイアログを表示するビュー
                                activity.getApplicationContext(), //Context
                                activity, //Activity
                                iconCallback, //アイコン選択時に呼ばれるリスナー
                                false); //一人目のアイコンを変更するかどうか
                        break;

                    case R.id.imageButtonTrash:
                        final ConfirmDialogListener listener =
                                new ConfirmDialogListener() {
                                    @Override
                                    public void onNegative() {
                                    }

                                    @Override
                                    public void onPositive() {
                                        // 削除する
                                        // ただしそのときに，このユーザがログインユーザの場合には何もせずエラー表示する
                                        if (fromMeasurement) {
                                            String loginname = AppPrefs.getInstance().getMeasurer(
                                                    AppPrefs.getInstance().getLoginUserSeq(context),
                                                    context);
                                            Reminder loginUser = memberController.findUserByCode(loginname);
                                            if (loginUser != null && memberController.checkSessionValid() == false) {
                                                // 削除対象がログインユーザの場合
                                                ArrayList<Reminder> members = memberAdapter.getVisibleMeasurers();
                                                // toListIndex turns the row position into a
                                                // visible-list index before the orders are compared.
                                                Reminder delUser = members.get(toListIndex(position));

                                                int delUserOrder = delUser.getOrder();
                                                int logUserOrder = loginUser.getOrder();

                                                // Matching orders identify the same user. An error
                                                // is shown and the return leaves the list unchanged.
                                                if (delUserOrder == logUserOrder) {
                                                    showMessageDialog(
                                                            "",
                                                            context.getResources().getString(R.string.WD_ERR_22),
                                                            (MessageDialogListener) null
                                                    );
                                                    return;
                                                }
                                            }
                                        }

                                        // toListIndex is applied again for each adapter call
                                        // below, so all of them address the same entry.
                                        Reminder mem = (Reminder) memberAdapter.getItem(toListIndex(position));
                                        // The entry is removed outright only when its order is 0
                                        // and isDuplicateName finds another entry with the same
                                        // title. In every other case markMeasurer is called
                                        // instead of removeMeasurer.
                                        boolean newUser1 = mem.getOrder() == 0 ? true : false;
                                        boolean dupUser1 = isDuplicateName(mem.getTitle());
                                        if (dupUser1 & newUser1) {
                                            memberAdapter.removeMeasurer(toListIndex(position));
                                            memberAdapter.notifyDataSetChanged();
                                        } else {
                                            memberAdapter.markMeasurer(toListIndex(position));
                                            memberAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onDismissed() {
                                    }
                                };

                        showConfirmDialog(
                                "",
                                getResources().getString(R.string.WD_CHK_03),
                                listener);
                        break;

                    default:
                        break;
                }
            }
        });

        // テーブルから取得する
        AccountController accountController = new AccountController(context);
        // memberController is created only after the listeners above are registered. Those
        // listeners use it only when they fire later.
        memberController = new MeasurerController(context, accountController.loadUser());

        if (fromMeasurement) {

            ((CommonActivity) activity).showProgress(
                    context.getResources().getString(R.string.WD_COMM_STATE_10),
                    true);
            // false routes the coming result to the load branch of memberCallback.
            submitting = false;
            memberController.startFetch(memberCallback);
        } else {
            // Without the measurement top, the list loads directly and the first entry fills the
            // manager header. The list must hold at least one entry.
            memberAdapter.setMeasurers(
                    memberController.loadUserList());
            // 一人目をマネージャとして表示する
            ArrayList<Reminder>
                    memberBuf = memberAdapter.getAllMeasurers();
            String buf = String.format(
                    "%s(%s)",
                    memberBuf.get(0).getTitle(),
                    context.getResources().getString(R.string.WD_r5_02));

            IconResources iconRes = new IconResources(context);

            String iconPath = memberBuf.get(0).getIconFile();
            iconPath = iconRes.stripPath(iconPath);
            authorIcon.setImageBitmap(iconRes.loadBitmap(iconPath));
            managerName.setText(buf);


        }

        return view;
    }

    /**
     * 入力内容を検証して作業者情報を保存します
     */
    @Override
    protected void onButtonClicked() {
        super.onButtonClicked();

        // A tap while a save is still pending is ignored.
        if (saving == true) {
            return;
        }

        saving = true;

        ArrayList<Reminder> refMems = memberAdapter.getAllMeasurers();

        // 有効性検証を行おう
        Reminder mem;

        ArrayList<String> names = new ArrayList<>();
        // Only kind-0 entries are checked. Each title must pass isValidIdLength and be new among
        // the kind-0 titles seen so far, so [A, B, A] fails at the third entry with WD_ERR_16.
        for (int iterator = 0; iterator < refMems.size(); iterator++) {
            mem = refMems.get(iterator);
            if (mem.getKind() == 0) {
                if (InputValidator.isValidIdLength(mem.getTitle()) == false) {
                    // 登録エラーです
                    showMessageDialog(
                            context.getResources().getString(R.string.WD_ERR_06),
                            context.getResources().getString(R.string.WD_ERR_15),
                            (MessageDialogListener) null);
                    // saving is reset on each early return so the user can correct the input and
                    // press again.
                    saving = false;
                    return;
                } else if (names.contains(mem.getTitle())) {
                    // すでに同じ名前が存在する
                    showMessageDialog(
                            context.getResources().getString(R.string.WD_ERR_06),
                            context.getResources().getString(R.string.WD_ERR_16),
                            (MessageDialogListener) null);
                    saving = false;
                    return;
                } else {
                    names.add(mem.getTitle());
                }
            }
        }

        // The users are saved first. submitting is set to true before startFetch so that
        // memberCallback treats the result as a save and navigates away.
        memberController.saveUsers(refMems);

        ((CommonActivity) activity).showProgress(
                context.getResources().getString(R.string.WD_COMM_STATE_10),
                true);
        submitting = true;
        memberController.startFetch(memberCallback);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Matches the code posted by commCallback.onDisconnected, and any other code is
            // ignored.
            case 5722948:
                showMessageDialog("", context.getString(R.string.WD_COMM_STATE_05), (MessageDialogListener) null);
                break;
            default:
                break;
        }
    }
}
