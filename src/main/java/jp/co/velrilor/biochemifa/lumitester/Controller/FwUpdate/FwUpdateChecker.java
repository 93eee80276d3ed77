/*
 * Runs a LumiTester firmware update over the shared LumiTesterLink in two stages: a BLE module
 * update through the Nordic DFU service when the bundled BLE image is newer, then a
 * packet-by-packet transfer of the bundled main image. Bundled versions are parsed from raw
 * resource names and compared with the versions the link holds to decide what to update.
 * startUpdate decodes the main image, then either sets dfuPending so the next disconnect starts a
 * scan for the DFU-mode device, or goes straight into advanceState. advanceState is a phase
 * machine on the state field, stepped by bleCallback's onSetupComplete, onCheckResult and
 * onTimeout and by a 3-second poll task. Progress runs 0–50 during DFU and 50–100 during the main
 * transfer, and failures are reported through UpdateListener.onFailure.
 */
package jp.co.velrilor.biochemifa.lumitester.Controller.FwUpdate;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velrilor.biochemifa.lumitester.Communication.command.Checksum;
import jp.co.velrilor.biochemifa.lumitester.Communication.LumiTesterLink;
import jp.co.velrilor.biochemifa.lumitester.R;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.sql.FirmwareDecoder;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * LumiTesterのファームウェアの更新を担当する
 */

public class FwUpdateChecker {
        /**
         * Singleton from LumiTesterLink.getInstance(); every send, scan, connect and version query
         * in this class goes through it, and the version getters read the same instance.
         */
        private LumiTesterLink communicator;

        /**
         * Overall percentage for the listener: percent/2 during DFU (0–50), 50 plus half the sent
         * share during the main transfer (50–99), and 100 only in phase 5; onDisconnected treats
         * 100 as finished and reports no failure.
         */
        private int progress = 0;                   // 更新進捗

        /*
         BLE周り
         */
        // BLE FWの更新を開始するか
        private boolean dfuPending = false;
        // デバイス名一覧
        private ArrayList<String> deviceNames = new ArrayList<>();
        // DfuServiceの実行ステータス
        private boolean dfuRunning;
        // 接続対象のデバイス情報
        private BluetoothDevice device;
        // 接続対象のデバイス名
        private String targetName;

        /*
         LumiTesterにバイナリデータを送信するのに必要なデータエリア
         */
        private byte[] firmware = new byte[0x40000];        // 送信するバイナリデータ
        /**
         * Computed by Checksum over the decoded image; only its low 16 bits are sent, in the phase
         * 4 end command.
         */
        private int firmwareCrc = 0;                        // CRC

        /**
         * Length of the decoded image; phase 3 keeps sending while bytesSent is below it.
         */
        private int firmwareSize = 0;                                   // 送信するバイナリデータのサイズ
        /**
         * Offset of the next 512-byte chunk, advanced by 512 per packet, so after the last packet
         * it can be past firmwareSize.
         */
        private int bytesSent = 0;                                      // データ送信のインデックス
        /**
         * Number written into each packet header, starting at 0 and incremented once per packet.
         */
        private int packetIndex = 0;                                    // パケットインデックス

        /*
         バージョン情報
         */
        // LumiTester本体FW
        private int firmwareVersion;
        // BLE FW
        private int bleFirmwareVersion;

        /**
         * Used for raw resources, default shared preferences, DFU listener registration and
         * reopening the device.
         */
        private Context context;

        // FWアップデートのフェーズ制御用
        private int state = 0;

        // Timerのインスタンス
        private Timer timer = new Timer();

    // タイムアウトのTimerTask
    private TimerTask timeoutTask = new TimerTask() {
        // Zeroes the transfer counters so a later transfer would start again from packet 0,
        // reports failure, then cancels only this task, not the Timer it runs on.
        @Override
        public void run() {
            // 初期化
            packetIndex = 0;
            firmwareSize = 0;
            bytesSent = 0;
            // タイムアウト時の処理
            if (callback != null) {
                callback.onFailure();           // タイムアウト時は更新失敗
            }
            // Timer停止
            cancel();
        }
    };


        /*
         LumiTesterと定期的に通信してステータスを取得する
         */
    private TimerTask pollTask = new TimerTask() {
        // Scheduled by startPolling every 3 seconds; it acts only while state is 2, repeating the
        // check sequence through advanceState until onCheckResult moves the machine to phase 3.
        @Override
        public void run() {
            // ステータス確認の場合
            if (state == 2) {
                advanceState();
            }
        }
    };


    /**
     * Receives link events; only onSetupComplete, onCheckResult, onTimeout and onDisconnected
     * drive the update, and every other override here is empty.
     */
    private LumiTesterLink.DeviceCallback bleCallback = new LumiTesterLink.DeviceCallback() {

        @Override
        public void onStatusChanged(int i) {

        }

        @Override
        public void onProgress(int step, int code) {

        }

        // On setup result 0 the phase machine advances; with state at 0 that sends the version
        // check, but when the bundled main firmware is not newer, state is first forced to 5 so
        // the call only reports 100% and resets to phase 0. A non-zero result drops the connection
        // without calling the listener.
        @Override
        public void onSetupComplete(int setupResult, int modelCode, int softwareVersion, int sendTime) {
            // 接続成功の場合
            if (setupResult == 0) {
                // FWアップデート可能か確認
                if (!isLumitesterFirmwareNewer()) {
                    state = 5;
                }
                // 次の処理へ進む
                advanceState();
            } else {
                // 通信を切断する
                communicator.stopConnection();
                return;
            }
        }

        @Override
        public void onFlagReceived(int step, boolean flag) {

        }

        @Override
        public void onFlagValueReceived(int step, boolean flag, int value) {

        }

        @Override
        public void onFlagsReceived(int step, boolean flag, int mode, int setting) {

        }

        @Override
        public void onMeasurementReceived(Result measurement) {

        }

        @Override
        public void onLiveModeChanged(boolean on) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBatchCount(int level) {

        }

        @Override
        public void onBatchProgress(int step, int value) {

        }

        // A zero result matters only in phase 2 with showError set: polling stops and phase 3
        // begins by sending the first packet. A non-zero result is reported as a failure in any
        // phase.
        @Override
        public void onCheckResult(int checkResult, boolean showError) {
            // チェックコマンド成功の場合
            if (checkResult == 0) {
                // ステータス確認中で送信可能になった場合
                if(state == 2 && showError) {
                    // 定期通信を停止
                    stopPolling();
                    // 送信開始
                    state++;
                    advanceState();
                }
            } else {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }

        @Override
        public void onMeasurement(Result measurement) {

        }

        @Override
        public void onEnabledChanged(boolean state) {

        }

        @Override
        public void onCompleted() {

        }

        // A zero code steps the phases: in phase 1 it only moves to phase 2 so the poll task takes
        // over, and in other phases it calls advanceState, which in phase 3 sends the next packet,
        // in phase 4 the CRC command and in phase 5 the 100% report. A non-zero code is reported
        // as a failure.
        @Override
        public void onTimeout(int timeout) {
            // 応答が正常な場合
            if (timeout == 0) {
                // ファームウェア確認コマンド送信待ちの場合
                if (state == 1) {
                    // 次の作業へ
                    state++;
                }
                else  {
                    advanceState();
                }
            } else {
                if (callback != null) {
                    // 更新失敗
                    callback.onFailure();
                }
            }
        }

        @Override
        public void onStepFailed(int step, int code) {

        }

        @Override
        public void onLampStateChanged(boolean state) {

        }

        @Override
        public void onAbort() {

        }

        @Override
        public void onRangeReceived(int code) {

        }

        @Override
        public void onRangeError(int step, int count) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStepProgress(int i) {

        }

        // Three outcomes: with dfuPending set it starts scanning for the device named
        // DfuLumitester to hand it to the DFU service; while DFU runs or after progress reached
        // 100 it does nothing; otherwise the drop counts as a failure, with polling stopped first
        // if the machine is in phase 2.
        @Override
            public void onDisconnected() {
                // BLEモジュールのFW更新処理待機状態の場合はDfuServiceの実行待機に移る
                if (dfuPending) {
                        // BLEモジュールFW更新の待ち状態を解除する
                        dfuPending = false;
                        // ライブモード解除
                        communicator.setLiveMode(false);
                        // 再接続のタイミングを見極めるため一定間隔でデバイス検索用処理を実施する
                        TimerTask scanTask = new TimerTask() {
                                // スキャン失敗回数
                                int count = 0;

                                // Runs every 500 ms on its own Timer; ticks 1 to 60, about 30
                                // seconds, re-read the name list looking for DfuLumitester, and
                                // tick 61 reports failure and stops. When the name is found the
                                // link is disconnected before the DFU service starts, and the task
                                // cancels itself whether or not the start succeeded.
                                @Override
                                public void run() {
                                        // スキャン失敗60回貯まっていない場合
                                        if (count < 60) {
                                                // 登録されたデバイス一覧を取り直す
                                                deviceNames = communicator.getDeviceNames();
                                                // BLEモジュールFW更新監視モードのデバイス名を検索する
                                                for (int i = 0; i < deviceNames.size(); i++) {
                                                        // 検索するデバイス名と一致する場合
                                                        if (deviceNames.get(i).equals("DfuLumitester")) {
                                                                // DfuServiceを実行させるための準備
                                                                device = communicator.findDevice("DfuLumitester");
                                                                // APIの接続を解除する
                                                                communicator.disconnect();
                                                                // DfuServiceを開始する
                                                                // 開始に成功しない場合はここで処理を終わる
                                                                if (!startDfuService()) {
                                                                        // startDfuService returns false only for a null
                                                                        // device, so this branch means findDevice gave
                                                                        // nothing back.
                                                                        if (callback != null) {
                                                                                callback.onFailure();
                                                                        }
                                                                        // ループ中断
                                                                        cancel();
                                                                }
                                                                else {
                                                                        // デバイス検索を終了してループを中断
                                                                        cancel();
                                                                }
                                                                break;
                                                        }
                                                }
                                                count++;
                                        }
                                        else {
                                                if (callback != null) {
                                                        callback.onFailure();
                                                }
                                                cancel();
                                        }
                                }
                        };
                        // タイマー開始
                        new Timer().schedule(scanTask, 0, 500);
                }
                else if (!dfuRunning && progress != 100) {
                    // LumiTester本体FW通信中の場合
                    if (state == 2) {
                        // 定期通信のTimerTaskの処理を停止
                        stopPolling();
                    }
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
        }
    };

        /*
         DfuServiceの進捗を受け取るリスナ
         */
        private final DfuProgressListener progressListener = new DfuProgressListener() {
                // Registered in startDfuService just before the service starts and unregistered on
                // completion, abort or error; only progress, completion and error reach the
                // UpdateListener, and the connection-stage callbacks are empty.
                @Override
                public void onDeviceConnecting(String deviceAddress) {

                }

                @Override
                public void onDeviceConnected(String deviceAddress) {

                }

                @Override
            public void onDfuProcessStarting(String deviceAddress) {

                }

                @Override
                public void onDfuProcessStarted(String deviceAddress) {

                }

                @Override
                public void onEnablingDfuMode(String deviceAddress) {

                }

                /**
                 * Dfuの実行進捗を全体の進捗の前半として通知する
                 * @param deviceAddress デバイスアドレス
                 * @param percent 進捗パーセント
                 * @param speed 作業の速度
                 * @param avgSpeed 作業の平均速度
                 * @param currentPart 現在の作業工程
                 * @param partsTotal トータルの工程数
                 */
                @Override
                public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
                        // Integer division maps DFU percent onto the first half, e.g. 73% becomes
                        // 36 and 100% becomes 50.
                        progress = percent / 2;
                        if (callback != null) {
                                callback.onProgress(progress);
                        }
                }

                @Override
                public void onFirmwareValidating(String deviceAddress) {

                }

                @Override
                public void onDeviceDisconnecting(String deviceAddress) {
                }

                @Override
                public void onDeviceDisconnected(String deviceAddress) {

                }

                /**
                 * Dfuアップデート処理完了後、LumiTesterに再接続して本体FWの更新に移る
                 * @param deviceAddress デバイスアドレス
                 */
                @Override
                public void onDfuCompleted(String deviceAddress) {
                        // BLE FW更新完了
                        dfuRunning = false;
                        // Unregistered first so no further DFU events reach this checker once it
                        // returns to the main firmware stage.
                        DfuServiceListenerHelper.unregisterProgressListener(context, progressListener);
                        // アップデートの進行状況を変える
                        progress = 50;
                        // ライブモード設定
                        communicator.setLiveMode(true);
                        // 再接続のタイミングを見極めるため一定間隔でデバイス検索用処理を実施する
                        TimerTask scanTask = new TimerTask() {
                                // Unlike the DFU-mode scan, this one has no attempt limit: every
                                // 500 ms it looks for the name saved in targetName, then
                                // disconnects and reopens that device, reporting failure only if
                                // openDevice returns false and a listener is set.
                                @Override
                                public void run() {
                                        // 登録されたデバイス一覧を取り直す
                                        deviceNames = communicator.getDeviceNames();
                                        // 接続対象のデバイス名を検索する
                                        for (int i = 0; i < deviceNames.size(); i++) {
                                                // 検索するデバイス名と一致しない場合は次へ
                                                if (!deviceNames.get(i).equals(targetName)) {
                                                        continue;
                                                }
                                                // 本体更新用の接続を行う前に接続を一度解除する
                                                communicator.disconnect();
                                                // LumiTesterに接続する
                                                if (!communicator.openDevice(targetName, context) && callback != null) {
                                                        callback.onFailure();
                                                }
                                                // ループを終了する
                                                cancel();
                                                break;
                                        }
                                }
                        };
                        // タイマー開始
                        new Timer().schedule(scanTask, 0, 500);
                        // アップデートの進行状況通知
                        if (callback != null) {
                                // Reports the 50% boundary at once, before the rescan has found
                                // the device.
                                callback.onProgress(progress);
                        }
                }

            // An abort only ends the listener registration; the UpdateListener is not called.
            @Override
            public void onDfuAborted(String deviceAddress) {
                DfuServiceListenerHelper.unregisterProgressListener(context, progressListener);
            }

                // Any DFU error ends the registration and is reported as a plain failure; the
                // error codes and message are not passed on.
                @Override
                public void onError(String deviceAddress, final int error, final int errorType, String message) {
                    DfuServiceListenerHelper.unregisterProgressListener(context, progressListener);
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
        };

        // 進捗状況を通知するコールバック
        private UpdateListener callback;

    /**
     * コンストラクタ
     * @param context Context
     * @param listener　アップデートの進捗・エラーを通知するコールバック
     */
    public FwUpdateChecker(Context context, UpdateListener listener) {
            // Opens the BLE link before reading versions. Both
            // bundled versions come from raw resource names: the four digits after the prefix are
            // parsed as hex, e.g. lumitester_0203 → 0x0203 (515). If a name does not match, the
            // field stays 0.
            communicator = LumiTesterLink.getInstance();
            // コールバック
            callback = listener;
            // 引数からContext設定
            this.context = context;

            // BLE通信モジュールと接続する
            communicator.connect(this.context, bleCallback);

        /*
            更新対象になるFWへアクセス
            LumiTester本体FW　
            アプリ内部に保持している状態
         */
        Matcher matcher = Pattern.compile("lumitester_[0-9]{4}").matcher(this.context.getResources().getResourceName(R.raw.lumitester_0203));
        // 正規表現に一致する部分を抽出
        if (matcher.find()) {
                // 末尾4文字を切り出すため4を減ずる
                int beginIndex = matcher.group(0).length() - 4;
                // バージョン部分の文字列を切り出す
                String firmwareVersionString = matcher.group(0).substring(beginIndex);
                // 16進数として数値に変換する
                firmwareVersion = Integer.parseInt(firmwareVersionString, 16);
        }
        /*
            BLEモジュール
            アプリ内部に保持している状態
         */
        matcher = Pattern.compile("ble_lumitester_[0-9]{4}").matcher(this.context.getResources().getResourceName(R.raw.ble_lumitester_0103));
        // 正規表現に一致する部分を抽出
        if (matcher.find()) {
            // 末尾4文字を切り出すため4を減ずる
            int beginIndex = matcher.group(0).length() - 4;
            // バージョン部分の文字列を切り出す
            String firmwareVersionString = matcher.group(0).substring(beginIndex);
            // 16進数として数値に変換する
            bleFirmwareVersion = Integer.parseInt(firmwareVersionString, 16);
        }
    }

        /*
         バージョン情報
         */

        private int[] splitVersion(int version) {
            // Splits a packed version into three parts: everything from bit 8 up, then the high
            // and low nibble of the low byte, e.g. 0x0203 gives 2, 0, 3 and 0x0215 gives 2, 1, 5.
            int[] splitedVersion = new int[3];
            splitedVersion[0] = version >> 8;
            splitedVersion[1] = (version & 0x00F0) >> 4;
            splitedVersion[2] = version & 0x000F;

            return splitedVersion;
        }



    /*
         通信処理
     */

     /**
      * LumiTesterと定期的にコマンドの送受信を行う
      */
    private void startPolling() {
        // The first poll fires 3 seconds after phase 0 sends the version check, then every 3
        // seconds on the shared timer.
        timer.schedule(pollTask, 3000, 3000);
    }

    /**
     * 本体FWとの定期通信を止める
     */
    private void stopPolling() {
        // Cancels the whole shared Timer rather than only pollTask, so nothing else scheduled on
        // it keeps running.
        timer.cancel();
    }


        /*
         FW更新処理
          この中にデータの展開とCRC計算が含まれ、準備に成功すれば作業ステップを進める
         */

        /**
         * FW更新に必要なバイナリデータをResourcesから読み込んで更新を開始する
         * @return 準備に成功した場合はtrue、失敗した場合はfalseを返す
         */
        private boolean prepareAndStartUpdate() {
                /*
                    Resourcesからバイナリデータを読み込み、展開してCRCを計算する
                 */
                InputStream isFirmware;
                // Reads, decodes and checksums the raw main image; an IOException ends preparation
                // with false and no listener call.
                try {
                        // バイナリファイルからバイナリデータを取得する
                        isFirmware = context.getResources().openRawResource(R.raw.lumitester_0203);
                        BufferedInputStream isBuffer = new BufferedInputStream(isFirmware);
                        byte[] readFirmware = new byte[0x40000];
                        // One read fills at most the 0x40000-byte buffer; its return value, not
                        // the buffer length, tells FirmwareDecoder how many bytes are valid.
                        int readFileSize = isBuffer.read(readFirmware);
                        isFirmware.close();
                        // The decoded array replaces the preallocated buffer, and firmwareSize and
                        // the CRC are both taken from it.
                        firmware = FirmwareDecoder.decode(readFirmware, readFileSize);
                        firmwareSize = firmware.length;
                        firmwareCrc = new Checksum().calculate(firmware, 0, firmwareSize);
                } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                }

                if (firmware == null) {
                        return false;
                }

                // BLE FWが新しい場合はBLE FWの更新から行う
                if (isBleFirmwareNewer()) {
                        // The current connection's name is kept so onDfuCompleted can rescan for
                        // and reopen the same device after DFU; dfuPending, set just below, makes
                        // the next disconnect start the DFU-mode scan instead of counting as a
                        // failure.
                        targetName = communicator.getConnectionInfo();
                        // LumiTester Echo送信
                        if (!communicator.sendPing()) {
                                if (callback != null) {
                                        callback.onFailure();
                                }
                        }
                        // BLE FWアップデートの待ち状態にする
                        dfuPending = true;
                }
                else {
                        // BLE FW更新不要の場合はそのままLumiTester本体更新へ
                        advanceState();
                }
                // True means preparation ran, not that the update finished; results arrive later
                // through the listener.
                return true;
        }

        /**
         * 現在の作業フェーズに応じてLumiTester本体FWの更新処理を進める
         */
        private void advanceState() {

                // 現在の進捗状況を取得しておく
                int oldProgress = progress;

                // Phases: 0 sends the version check and starts polling, 1 waits for onTimeout, 2
                // repeats the check sequence from the poll task, 3 sends one 516-byte packet per
                // call, 4 sends the end command with the CRC, 5 reports 100% and returns to 0.
                // Each call performs at most one step.
                switch (state) {
                        case 0: {
                                // ファームウェアバージョンを示す3バイトのコマンドを送信する
                                byte[] buffer = new byte[3];
                                // Leading byte 1, against 0 in the phase 4 command, then the
                                // bundled main version big-endian: 0x0203 goes out as 01 02 03.
                                buffer[0] = 1;
                                buffer[1] = (byte) ((firmwareVersion >> 8) & 0xFF);
                                buffer[2] = (byte) (firmwareVersion & 0xFF);
                                communicator.sendCheckCommand(buffer);
                                // 次の作業へ
                                state++;
                                // 定期通信のTimerTaskを開始する
                                startPolling();
                                break;
                        }
                        case 1:
                                // 応答待ちのため何もしない
                                break;
                        // pollTask calls this every 3 seconds while state is 2; whether sending
                        // may begin is decided in onCheckResult.
                        case 2:
                                // 一定間隔でこのステップを繰り返し、送信可能になったら次の処理に進める
                           communicator.startCheckSequence();
                                break;
                        // Progress maps the sent share onto 50–99: with firmwareSize 10240 and
                        // bytesSent 5120, 50% halves to 25 and becomes 75. Each packet copies a
                        // full 512 bytes from bytesSent, so the decoded image must hold a whole
                        // number of 512-byte chunks.
                        case 3:
                                /* ファームウェアアップデート開始 */
                                // 送信するデータが残っている場合
                                if (firmwareSize > bytesSent) {
                                        // 進捗計算
                                        progress = (int) (((float) bytesSent / (float) firmwareSize) * 100.0f) / 2;
                                        // Dfuの進捗分を加える
                                        progress += 50;
                                        // 100パーセントに達した場合は99%に抑える
                                        if (100 <= progress) {
                                                // Keeps 100 for phase 5 alone, so onDisconnected
                                                // still reports a drop during the transfer as a
                                                // failure.
                                                progress = 99;
                                        }
                                        // 4バイトのインデックスヘッダと512バイトのデータを1パケットとして送信する
                                        byte[] buffer = new byte[516];
                                        // Index
                                        buffer[0] = (byte) (packetIndex >> 8);
                                        // Header is the index big-endian followed by its bitwise
                                        // complement; index 3 gives 00 03 FF FC and index 300
                                        // gives 01 2C FE D3.
                                        buffer[1] = (byte) (packetIndex & 0xFF);
                                        // ! Index
                                        buffer[2] = (byte) (~packetIndex >> 8);
                                        buffer[3] = (byte) (~packetIndex & 0xFF);
                                        // Data 512
                                        System.arraycopy(firmware, bytesSent, buffer, 4, 512);
                                        // 送信
                                        communicator.sendData(buffer);
                                        // 進捗が変化した場合
                                        if (progress != oldProgress) {
                                                // 進捗状況を通知
                                                if (callback != null) {
                                                        // Only a change in the whole percentage is reported,
                                                        // so several packets can pass without a progress
                                                        // call.
                                                        callback.onProgress(progress);
                                                }
                                        }
                                        // 送信済みバイトサイズ数更新
                                        bytesSent += 512;
                                        // 全データを送信したら作業工程を進める
                                        if (firmwareSize <= bytesSent) {
                                                // Moving to phase 4 here sends nothing yet; the end
                                                // command waits for the next advanceState call.
                                                state++;
                                        }
                                        // パケットインデックスを増やす
                                        packetIndex++;
                                }
                                break;
                        case 4: {
                                // データ送信完了を通知するコマンドをCRC付きで送信する
                                byte[] buffer = new byte[3];
                                // Leading 0 marks the end command; only the low 16 bits of
                                // firmwareCrc go out, high byte first, e.g. 0x1A2B gives 00 1A 2B.
                                buffer[0] = 0x00;
                                buffer[1] = (byte) ((firmwareCrc >> 8) & 0xFF);
                                buffer[2] = (byte) (firmwareCrc & 0xFF);
                                communicator.sendCheckCommand(buffer);
                                state++;
                                break;
                        }
                        // Also reached straight from onSetupComplete when the bundled main
                        // firmware is not newer, so a device already up to date reports 100%
                        // without a transfer; resetting to 0 makes the next call start again with
                        // the version check.
                        case 5:
                                // アップデートの進行状況を変える
                                progress = 100;
                                if (callback != null) {
                                        callback.onProgress(progress);
                                }
                                // 作業フェーズをリセット
                                state = 0;
                                break;
                }
        }


        /*
        BLE FW更新
         */
        private boolean startDfuService() {
                // Returns false only when the disconnect scan stored no device; otherwise it
                // starts the service and returns true without waiting. Bond keeping follows the
                // settings_keep_bond preference, false when unset, and the bundled BLE zip is read
                // from raw resources.
                boolean Result;
                // BLEモジュールが更新対象の場合
                if (device != null) {
                        // ボンド情報を保持するかどうかを設定値から取得
                        boolean keepBond = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_keep_bond", false);
                        // DfuServiceの起動設定を作成する
                        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress()).setDeviceName(device.getName()).setForeground(false).setKeepBond(keepBond);
                        // ZIPファイルからのインストールを行う
                        starter.setZip(R.raw.ble_lumitester_0103);
                        // Dfuの進捗通知用コールバック
                        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
                        // 処理を開始する
                        starter.start(context, DfuService.class);
                        // BLE更新処理の実行状態に
                        dfuRunning = true;
                        // dfuRunning stays true until onDfuCompleted, which keeps onDisconnected
                        // from reporting disconnects during DFU as failures.
                        Result = true;
                }
                else {
                        Result = false;
                }
            return Result;
        }

        /*
        取得、比較
         */

        /**
         * LumiTesterの本体FWとBLE FWのバージョンを返す
         * @return 本体FW、BLE FWのバージョン文字列とその各桁の合計値
         */
        public String[] getDeviceVersions() {
            // Layout: 0 the dotted main version, 1 the dotted BLE version, 2 and 3 their digit
            // sums; main comes from the link's model code and BLE from its software version, e.g.
            // 0x0203 yields 2.0.3 and sum 5.
            String[] currentVersions = new String[4];
            // 本体
            int hardware = LumiTesterLink.getInstance().getModelCode();
            int[] splitedVersion = splitVersion(hardware);
            currentVersions[0] = splitedVersion[0] + "." + splitedVersion[1] + "." + splitedVersion[2];
            currentVersions[2] = String.valueOf(splitedVersion[0] + splitedVersion[1] + splitedVersion[2]);
            // BLE FW
            int software = LumiTesterLink.getInstance().getSoftwareVersion();
            splitedVersion = splitVersion(software);
            currentVersions[1] = splitedVersion[0] + "." + splitedVersion[1] + "." + splitedVersion[2];
            currentVersions[3] = String.valueOf(splitedVersion[0] + splitedVersion[1] + splitedVersion[2]);


            return currentVersions;
        }

    /**
     * アプリに埋め込まれているFWのバージョンを返す
     * @return 本体FW、BLE FWのバージョン文字列とその各桁の合計値
     */
    public String[] getFirmwareVersions() {
        // Same layout as getDeviceVersions but built from the versions parsed from the bundled
        // resource names, so the two arrays line up index by index.
        String[] firmwareVersions = new String[4];
        // 本体
        int hardware = firmwareVersion;
        int[] splitedVersion = splitVersion(hardware);
        firmwareVersions[0] = splitedVersion[0] + "." + splitedVersion[1] + "." + splitedVersion[2];
        firmwareVersions[2] = String.valueOf(splitedVersion[0] + splitedVersion[1] + splitedVersion[2]);
        // BLE FW
        int software = bleFirmwareVersion;
        splitedVersion = splitVersion(software);
        firmwareVersions[1] = splitedVersion[0] + "." + splitedVersion[1] + "." + splitedVersion[2];
        firmwareVersions[3] = String.valueOf(splitedVersion[0] + splitedVersion[1] + splitedVersion[2]);

        return firmwareVersions;

    }

        /**
         * LumiTesterのFW更新
         * @return アップデートの有無を返す
         */
        public boolean isUpdateAvailable() {
            // Both checks read the LumiTesterLink singleton, so the answer depends on the versions
            // the link currently holds; either part being newer counts as an update.
            boolean bleNewer = isBleFirmwareNewer();
            return isLumitesterFirmwareNewer() || bleNewer;
        }

        /**
         * アップデートを開始する
         * @return アップデート開始できた場合はtrueを返す
         */
        public boolean startUpdate() {
            // False means the bundled main image could not be read or decoded.
            return prepareAndStartUpdate();
        }

    /**
     * アプリの使用BLE FWバージョンがLumiTesterのBLE FWバージョンより新しいかどうかを返す
     * @return 使用BLE FWバージョンのほうが新しい場合true、そうでない場合false
     */
    public boolean isBleFirmwareNewer() {
        // The first array holds the bundled BLE version and the second the device's software
        // version; the result is true only when the bundled one is greater part by part, since &&
        // binds tighter than ||, e.g. bundled 1.0.3 against 1.0.2 gives true and equal versions
        // give false.
        int lumitesterBleFirmwareVersion = LumiTesterLink.getInstance().getSoftwareVersion();
        int[] currentLumiTesterBleFirmwareVer = splitVersion(bleFirmwareVersion);
        int[] newBleFirmwareVer = splitVersion(lumitesterBleFirmwareVersion);
        // バージョン不明もしくは未対応の場合
        if (bleFirmwareVersion < 0) {
            return false;
        }
        // 1桁目で比較、1桁目が同じなら2桁目、2桁目も同じなら3桁目で比較
        return (currentLumiTesterBleFirmwareVer[0] > newBleFirmwareVer[0]) || ((currentLumiTesterBleFirmwareVer[0] == newBleFirmwareVer[0]) && ((currentLumiTesterBleFirmwareVer[1] > newBleFirmwareVer[1]) || (currentLumiTesterBleFirmwareVer[1] == newBleFirmwareVer[1]) && (currentLumiTesterBleFirmwareVer[2] > newBleFirmwareVer[2])));
    }

    /**
     * アプリの使用本体FWバージョンがLumiTesterの本体FWバージョンより新しいかどうかを返す
     * @return 使用本体FWバージョンのほうが新しい場合true、そうでない場合false
     */
    public boolean isLumitesterFirmwareNewer() {
        // Same part-by-part rule as isBleFirmwareNewer, with the bundled main version first and
        // the link's model code second; onSetupComplete uses a false result to jump straight to
        // phase 5.
        int lumitesterHardwareVersion = LumiTesterLink.getInstance().getModelCode();
        int[] currentLumiTesterHardwareVer = splitVersion(firmwareVersion);
        int[] newHardwareVer = splitVersion(lumitesterHardwareVersion);
        // バージョン不明もしくは未対応の場合
        if (firmwareVersion < 0) {
            return false;
        }
        // 1桁目で比較、1桁目が同じなら2桁目、2桁目も同じなら3桁目で比較
        return (currentLumiTesterHardwareVer[0] > newHardwareVer[0]) || ((currentLumiTesterHardwareVer[0] == newHardwareVer[0]) && ((currentLumiTesterHardwareVer[1] > newHardwareVer[1]) || (currentLumiTesterHardwareVer[1] == newHardwareVer[1]) && (currentLumiTesterHardwareVer[2] > newHardwareVer[2])));
    }

    // リスナインターフェース
    public interface UpdateListener {
        void onProgress(int progress);   // 進捗通知
        /**
         * onFailure can be called from java.util.Timer threads (the scan and timeout tasks), so a
         * listener cannot assume the UI thread.
         */
        void onFailure();                // エラー発生
    }
}
