/*
 * Runs command sequences with a device reached through the CommunicationManager Bluetooth link and
 * reports their outcome through a DeviceCallback. Each sequence owns a step counter field and a
 * row of the transitions table that names, for each step, the command to send, the reply code
 * expected and a timeout; a start method sends the row's first command and advances the counter.
 * Every frame the link delivers goes through dispatchResponse to each handler whose counter is
 * non-zero, which checks the reply, parses its payload into shared fields and sends the next
 * command; dispatchStatus then handles unsolicited notices. One shared Timer provides timeouts by
 * dispatching a null frame with timedOut set. A successful send on the link starts the handshake,
 * which reads identity values and four data blocks, uploads them through ApiTask and sends a
 * packed timestamp; several public methods retry each second until that handshake is over.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velrilor.biochemifa.lumitester.Communication.api.ApiTask;
import jp.co.velrilor.biochemifa.lumitester.Communication.command.Checksum;
import jp.co.velrilor.biochemifa.lumitester.Communication.command.FrameParser;
import jp.co.velrilor.biochemifa.lumitester.Controller.AccountController;
import jp.co.velrilor.biochemifa.lumitester.model.Item;
import jp.co.velrilor.biochemifa.lumitester.model.Procedure;
import jp.co.velrilor.biochemifa.lumitester.model.Result;
import jp.co.velrilor.biochemifa.lumitester.model.ResultRecord;
import jp.co.velrilor.biochemifa.lumitester.sql.ChannelValidator;
import jp.co.velrilor.biochemifa.lumitester.util.AppUtils;
import jp.co.velrilor.biochemifa.lumitester.util.DateUtils;

/**
 * Callers that go through getInstance share one eagerly created object, and with it the counters,
 * timer and parsed values below.
 */
public class LumiTesterLink {

	private static final LumiTesterLink instance = new LumiTesterLink();

	private Context context;

	/**
	 * Link singleton that sends commands and hands replies to bluetoothCallback once connect has
	 * registered it.
	 */
	private CommunicationManager bluetoothLink = CommunicationManager.getInstance();
	/**
	 * Handshake blocks: the first is the 1313 payload, the second the 1345 payload, the third
	 * fifteen 1316 payloads joined and the fourth ten 1319 payloads joined, each of those without
	 * its leading byte; sendSummaryReport hex-encodes all four.
	 */
	private ArrayList<Byte> firstBlock;
	private ArrayList<Byte> secondBlock;
	private ArrayList<Byte> thirdBlock;
	private ArrayList<Byte> fourthBlock;
	
	/**
	 * Identity values parsed during the handshake; a missing or short reply keeps the previous
	 * values because the parsers return before writing.
	 */
	private String serialNumber;
	private int modelCode;
	private int softwareVersion;
	private int hardwareVersion;

	/**
	 * Handshake step in row 0, 0 when no handshake runs; startTransferSequence, startMeasurement,
	 * sendCheckCommand, sendData and startCheckSequence wait while it is above 0.
	 */
	private int stepIndex = 0;
	/**
	 * Number of the block to request next with 1315 or 1318; it is set to 1 before the first
	 * request of each block series.
	 */
	private int retryCount = 0;
	/**
	 * Step in row 1 for startSetupSequence; like the other step counters below, it indexes its row
	 * of transitions and is 0 while that sequence is idle.
	 */
	private int transferStep = 0;
	/**
	 * Written only by parseResponseCode and reported through onStepFailed; the handlers' locals
	 * named responseCode shadow it and never change it.
	 */
	private int responseCode = 0;
	
	/**
	 * Replaced by parseSummary on each 258 reply and passed to onMeasurementReceived.
	 */
	private Result summary;
	
	/**
	 * Step in row 2; the value 10, past the row's end, marks a startLampTest or startCalibration
	 * command waiting for its plain reply.
	 */
	private int measureStep = 0;
	private boolean lampReady = false;
	private int status = 0;
	
	/**
	 * Step in row 3; 10 marks a startLedTest command waiting for its reply.
	 */
	private int calibrationStep = 0;
	private boolean ledEnabled = false;
	
	/**
	 * Step in row 4; 10 marks a setRangeEnabled, startRangeSet or startDataSend command waiting
	 * for its reply.
	 */
	private int sendStep = 0;
	private boolean rangeEnabled = false;
	private int rangeMode = 0;
	private int rangeSetting = 0;
	
	/**
	 * Step in row 5, used by startCalibrationSequence.
	 */
	private int readingStep = 0;
	
	/**
	 * Step in row 6; 10 marks a requestBatchStop command waiting for 327.
	 */
	private int batchStep = 0;
	private int batchTotal = 0;
	private int batchSize = 0;
	private boolean busy = false;
	
	/**
	 * Step in row 7; dataCount is the record count from the 513 reply and dataReceived counts the
	 * 516 records handled since startDataSequence.
	 */
	private int dataStep = 0;
	private int dataCount = 0;
	private int dataReceived = 0;
	private Result measurement;
	
	/**
	 * Step in row 8; the send methods at the end of the class only ever leave 4 or 5 in it.
	 */
	private int statusStep = 0;
	private boolean checkPassed = false;
	private boolean warningFlag = false;
	private boolean errorFlag = false;
	private int gainLevel = 0;
	
	/**
	 * sampleStep is the step in row 9 for startMeasurement and paramStep the step in row 10 for
	 * startTransferSequence.
	 */
	private int sampleStep = 0;
	private int paramStep = 0;
	/**
	 * Set by startMeasurement; sampleIndex and assayIndex are 0-based positions of the entry sent
	 * last, while the numbers sent to the device are 1-based.
	 */
	private ArrayList<Item> sampleList;
	private ArrayList<Procedure> assayList;
	private int sampleIndex = 0;
	private int assayIndex = 0;
	
	/**
	 * One Timer serves all sequences: startTimer replaces it, so a newer timeout drops an older
	 * pending one.
	 */
	private Timer timer;
	private TimeoutTask timerTask;
	/**
	 * Set on the Timer thread by TimeoutTask and cleared by each handler that treats the null
	 * frame as its timeout.
	 */
	private boolean timedOut = false;

	/**
	 * Set by connect; the reports below check it for null first.
	 */
	private DeviceCallback listener;
	
	/**
	 * The response handlers pass 0 as the first int argument when a sequence reached its expected
	 * reply and 1 when it timed out, failed or got an unexpected reply; onTimeout and
	 * onStatusChanged use the same 0 and 1 convention.
	 */
	public interface DeviceCallback {
		void onDisconnected();
		void onStatusChanged(int status);
		void onProgress(int step, int code);
		void onSetupComplete(int step, int code, int swVersion, int hwVersion);
		void onFlagReceived(int step, boolean flag);
		void onFlagValueReceived(int step, boolean flag, int value);
		void onFlagsReceived(int step, boolean flag, int mode, int setting);
		void onMeasurementReceived(Result result);
		void onLiveModeChanged(boolean enabled);
		void onCompleted();
		void onBatchCount(int level);
		void onBatchProgress(int step, int value);
		void onCheckResult(int step, boolean result);
		void onMeasurement(Result result);
		void onEnabledChanged(boolean state);
		void onStop();
		void onTimeout(int step);
		void onStepFailed(int step, int code);
		void onLampStateChanged(boolean state);
		void onAbort();
		void onRangeReceived(int code);
		void onRangeError(int step, int count);
		void onDone();
		void onStepProgress(int step);
	}
	
	/**
	 * Runs on the Timer's own thread and feeds a null frame through dispatchResponse, so timeouts
	 * take the same handler path as replies.
	 */
	private class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			timedOut = true;
			dispatchResponse(null);
		}
	}

	/**
	 * One step of a sequence: command -1 means nothing more is sent and the sequence ends,
	 * response -1 marks a step that only supplies a command to send, and delay 0 makes startTimer
	 * do nothing.
	 */
	private class Transition {
		private int command;
		private int response;
		private int delay;
		
		public Transition(int command, int response, int delay) {
			this.setCommand(command);
			this.setResponse(response);
			this.setDelay(delay);
		}

		public int getCommand() {
			return command;
		}

		public void setCommand(int command) {
			this.command = command;
		}

		public int getResponse() {
			return response;
		}

		public void setResponse(int response) {
			this.response = response;
		}

		public int getDelay() {
			return delay;
		}

		public void setDelay(int delay) {
			this.delay = delay;
		}
	}
	
	// one row per sequence: command to send, response expected before it, timeout in ms
	private Transition[][] transitions = new Transition[][]{
			new Transition[]{	null,
					new Transition(978, -1, 10000), 
					new Transition(1280, 979, 0),
					new Transition(1312, 1281, 0),
					new Transition(1344, 1313, 0),
					new Transition(1315, 1345, 0),
					new Transition(1318, 1316, 0),
					new Transition(1040, 1319, 0),
					new Transition(-1, 0, 0)},
			new Transition[]{	null,
					new Transition(256, -1, 10000),
					new Transition(-1, 0, 0),
					new Transition(0, 257, 0),
					new Transition(0, 258, 0)},
			new Transition[]{	null,
					new Transition(1089, -1, 10000),
					new Transition(1169, 1090, 0),
					new Transition(-1, 1170, 0)},
			new Transition[]{	null,
						new Transition(1073, -1, 10000),
						new Transition(-1, 1074, 0)},
			new Transition[]{	null,
					new Transition(1105, -1, 10000),
					new Transition(1024, 1106, 0),
					new Transition(818, 1025, 0),
					new Transition(-1, 819, 0)},
			new Transition[]{	null,
				new Transition(1120, -1, 60000),
				new Transition(-1, 0, 0)},
			new Transition[]{	null,
				new Transition(320, -1, 10000),
				new Transition(0, 321, 0),
				new Transition(0, 322, 0)},
			new Transition[]{	null,
				new Transition(512, -1, 10000),
				new Transition(514, 513, 10000),
				new Transition(0, 516, 0)},
			new Transition[]{	null,
				new Transition(1265, -1, 10000),
				new Transition(1266, -1, 10000),
				new Transition(1264, -1, 10000),
				new Transition(-1, 0, 0),
				new Transition(-1, 1267, 0)
				},
			new Transition[]{       null,
				new Transition(1525, -1, 10000),
				new Transition(1525, 0, 10000),
				new Transition(1528, 0, 10000),
				new Transition(-1, 0, 10000)
				},
			new Transition[]{       null,
				new Transition(512, -1, 10000),
				new Transition(-1, 513, 0)
				}
	};
	
	/**
	 * Big-endian split: 0x01020304 gives 1, 2, 3, 4, each cast keeping the low 8 bits of its
	 * shift.
	 */
	private byte[] convertIntToByte(int intData) {
		return new byte[]{
				 (byte) (intData >> 24),
				 (byte) (intData >> 16),
				 (byte) (intData >> 8),
				 (byte) (intData )
				};
	}
	/**
	 * Sends the IEEE 754 bit pattern, so 1.0f becomes 0x3F, 0x80, 0x00, 0x00.
	 */
	private byte[] convertFloatToByte(float floatData) {
		return convertIntToByte(Float.floatToIntBits(floatData));
	}

	/**
	 * Guards the flag and number parsers: a null or short payload makes them return and keep their
	 * field unchanged.
	 */
	private static boolean hasBytes(ArrayList<Byte> raw, int count) {
		return raw != null && raw.size() >= count;
	}
	
	private CommunicationManager.CommunicationListener bluetoothCallback = new CommunicationManager.CommunicationListener() {
		@Override
		public void onConnected() {
			 // Drops any pending timeout and reports setup with code 1 and the identity values
			 // stored so far.
			 cancelTimer();
			 if (listener != null) {
				 listener.onSetupComplete(1, modelCode, softwareVersion, hardwareVersion);
			 }
		}

		@Override
		public void onError(int code) {
			if (listener != null) {
				// Link error codes are passed straight to onRangeReceived; no sequence counter is
				// reset here.
				listener.onRangeReceived(code);
			}
		}

		@Override
		public void onCommandResponse(int command, byte[] data) {
			FrameParser parser = new FrameParser();
			// A command of -1 is replaced by a frame built for code 0x0001, so handlers that treat
			// code 1 as a failure take that path.
			if (command == -1) {
				data = parser.encodeCommand( 0x0001, null);
			}
			dispatchResponse(data);
		}

		@Override
		public void onStateChanged(boolean active) {}

		@Override
		public void onSendComplete(boolean success) {
			// Waits one second on the thread that delivered this callback, then starts the
			// handshake; a failed send instead stops the timer and reports a disconnect.
			if (success) {
				try {
				    Thread.sleep(1000);
				} catch(Exception e) {
				    e.printStackTrace();
				}
				startHandshake();
			} else {
				 cancelTimer();
				 if (listener != null) {
					 listener.onDisconnected();
				 }
			}
		}

		@Override
		public void onReady(boolean success) {}
	};
	
	/**
	 * The 1281 payload must hold 18 bytes: bytes 0 to 13 are the ASCII serial, 14 and 15 are
	 * skipped, and 16 and 17 form the hardware version big-endian, so 0x01, 0x02 gives 258.
	 */
	private void parseSerial(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> serialRaw = parser.findPayload(1281, data);
		if (!hasBytes(serialRaw, 18)) {
			return;
		}
		
		byte[] serialBytes = new byte[14];
		for (int i = 0; i < serialBytes.length; i++) {
			serialBytes[i] = serialRaw.get(i).byteValue();
		}
		
		try {
			serialNumber = new String( serialBytes, "US-ASCII");
			hardwareVersion = (serialRaw.get(16).byteValue() & 0xff) << 8;
			hardwareVersion |= serialRaw.get(17).byteValue() & 0xff;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts row 0 with a 10 s timer; the later handshake steps have delay 0 and none restarts it,
	 * so the whole handshake shares these 10 s. stepIndex is left at 2, where 979 is expected.
	 */
	private void startHandshake() {
		stepIndex = 1;
		bluetoothLink.sendCommand( transitions[0][stepIndex].getCommand(), null);
		startTimer( transitions[0][stepIndex].getDelay());
		stepIndex++;
	}
	
	private void parseDeviceInfo(byte[] data) {
		FrameParser parser = new FrameParser();
		// Needs 4 bytes: the model code big-endian in bytes 0 and 1 and the software version in
		// bytes 2 and 3.
		ArrayList<Byte> infoRaw = parser.findPayload(979, data);
		if (!hasBytes(infoRaw, 4)) {
			return;
		}
		
		// The low byte is masked before it is OR-ed, so it cannot sign-extend over the high byte;
		// for example 0x01,0x80 gives 0x0180.
		modelCode = infoRaw.get(0).byteValue() << 8;
		modelCode |= infoRaw.get(1).byteValue() & 0xff;
		// The high byte is shifted unmasked and sign-extends when it is 0x80 or more; this mask
		// removes that, so 0x80, 0x00 turns -32768 into 32768.
		modelCode &= 0xFFFF;
		softwareVersion = infoRaw.get(2).byteValue() << 8;
		softwareVersion |= infoRaw.get(3).byteValue() & 0xff;
		softwareVersion &= 0xFFFF;
	}

	/**
	 * Hands the frame to every handler whose step counter is non-zero, in this fixed order, so two
	 * active sequences both see the same frame; dispatchStatus runs last and ignores the null
	 * frames of timeouts.
	 */
	private void dispatchResponse(byte[] data) {
				
		if (stepIndex != 0) {
			handleDeviceInfo( data);
		}
		if (transferStep != 0) {
			handleSummaryTransfer( data);
		}
		if (measureStep != 0) {
			handleConfigResponse( data);
		}
		if (calibrationStep != 0) {
			handleLedResponse( data);
		}
		if (sendStep != 0) {
			handleRangeResponse( data);
		}
		if (readingStep != 0) {
			handleCalibrationResponse( data);
		}
		if (batchStep != 0) {
			handleBatchResponse( data);
		}
		if (paramStep != 0) {
			handleCountResponse( data);
		}
		if (dataStep != 0) {
			handleDataResponse( data);
		}
		if (statusStep != 0) {
			handleCheckResponse( data);
		}
		if (sampleStep != 0) {
			handleAssayResponse( data);
		}
		
		dispatchStatus( data);
	}

	/**
	 * Walks row 0: a reply matching the current step is parsed, the step's command is sent and
	 * stepIndex advances, while the 1316 and 1319 cases stay on their step as long as they ask for
	 * more blocks.
	 */
	private void handleDeviceInfo(byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			stepIndex = 0;
			cancelTimer();
			if (listener != null) {
				listener.onSetupComplete( 1, modelCode,  softwareVersion, hardwareVersion);
			}
			return;
		}
		
		int responseCode = parser.findCommandCode(data);
		// A reply other than the expected one, including a link failure frame, ends the handshake
		// at once with code 1.
		if (transitions[0][stepIndex].getResponse() != responseCode) {
			stepIndex = 0;
			cancelTimer();
			if (listener != null) {
				listener.onSetupComplete( 1, modelCode,  softwareVersion, hardwareVersion);
			}
			return;
		}
		
		int sendCode = transitions[0][stepIndex].getCommand();
		if (responseCode == 0) {
			// the final acknowledgement ends the handshake
			if (sendCode == -1) {
				stepIndex = 0;
				if (listener != null) {
					 listener.onSetupComplete( 0, modelCode, softwareVersion, hardwareVersion);
				}
				cancelTimer();
			}
			return;
		}
		
		switch (responseCode) {
		case 979:
			parseDeviceInfo( data);
			bluetoothLink.sendCommand( sendCode, null);
			break;
		case 1281:
			parseSerial(data);
			bluetoothLink.sendCommand( sendCode, null);
			break;
		case 1313:
			// clone gives the field its own list, separate from the one the parser returned.
			firstBlock = (ArrayList<Byte>) parser.findPayload( responseCode, data).clone();
			bluetoothLink.sendCommand( sendCode, null);
			break;
		case 1316:
			ArrayList<Byte> payload = (ArrayList<Byte>)parser.findPayload( responseCode, data).clone();
			// the leading byte is not part of the block data
			if (!payload.isEmpty()) {
				payload.remove(0);
			}
			
			// retryCount is 1 when the first 1316 arrives and is raised before the test, so
			// replies one to fourteen ask for blocks 2 to 15 and the fifteenth reply completes the
			// third block.
			retryCount++;
			if (retryCount <= 15) {
				// more blocks follow: collect and request the next one
				if (retryCount == 2) {
					thirdBlock =  (ArrayList<Byte>) payload.clone();
				} else {
					thirdBlock.addAll( payload);
				}
				bluetoothLink.sendCommand( 1315, new byte[]{(byte)retryCount});
				return;
			}
			thirdBlock.addAll( payload);
			// Block number 1 starts the 1318 series, and the break lets stepIndex move to 7, where
			// 1319 is expected.
			retryCount = 1;
			bluetoothLink.sendCommand( 1318, new byte[]{(byte)retryCount});
			break;
		case 1319:
			ArrayList<Byte> block4Payload = (ArrayList<Byte>) parser.findPayload( responseCode, data).clone();
			if (!block4Payload.isEmpty()) {
				block4Payload.remove(0);
			}
			// Same counting with a limit of 10: replies one to nine ask for blocks 2 to 10 with
			// 1318 and the tenth completes the fourth block.
			retryCount++;
			if (retryCount <= 10) {
				// more blocks follow: collect and request the next one
				if (retryCount == 2) {
					fourthBlock = (ArrayList<Byte>) block4Payload.clone();
				} else {
					fourthBlock.addAll(block4Payload);
				}
				bluetoothLink.sendCommand( 1318, new byte[]{(byte)retryCount});
				return;
			}
			fourthBlock.addAll(block4Payload);
			// All four blocks are complete here, so the report is uploaded before 1040 carries the
			// packed current time; stepIndex then moves to 8, which waits for a 0 reply.
			sendSummaryReport();
			retryCount = 1;
			bluetoothLink.sendCommand( 1040, buildTimestamp());
			break;
		case 1345:
			secondBlock = (ArrayList<Byte>) parser.findPayload( responseCode, data).clone();
			// The 1315 series starts with block 1.
			retryCount = 1;
			bluetoothLink.sendCommand( sendCode, new byte[]{(byte)retryCount});
			break;
		default:
			bluetoothLink.sendCommand( sendCode, null);
			break;
		}
		// Reached after each case's break; the early returns of the 1316 and 1319 cases keep the
		// step so the next block reply is checked against the same row.
		stepIndex++;
	}
	
	/**
	 * Walks row 1: step 2 waits for 0, step 3 for 257 and step 4 for 258. Code 1 or 2 ends the
	 * sequence with onStepFailed(1), a repeated 257 at step 4 is acknowledged again, and other
	 * codes are ignored while the sequence keeps waiting.
	 */
	private void handleSummaryTransfer(byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			transferStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onStepFailed(1, responseCode);
			}
			return;
		}
		
		int code = parser.findCommandCode( data);
		if (transitions[1][transferStep].response == code) {
			code = parser.findCommandCode( data);
			switch (code) {
				case 0:
					// The timer is stopped at the 0 reply and not restarted, so steps 3 and 4 have
					// no timeout.
					cancelTimer();
					transferStep++;
					break;
				case 257:
					// Row 3's command is 0, which acknowledges the 257 frame; the parsed code is
					// then reported through onStepFailed with 0 as the first argument.
					if (transitions[1][transferStep].command != -1) {
						parseResponseCode( data);
						cancelTimer();
						bluetoothLink.sendCommand( transitions[1][transferStep].getCommand(), null);
						transferStep++;
						if (listener != null) {
							listener.onStepFailed(0, responseCode);
						}
					}
					break;
				case 258:
					// 258 carries the result: it is parsed, acknowledged with row 4's command 0
					// and handed to onMeasurementReceived, ending the sequence.
					cancelTimer();
					parseSummary(data);
					bluetoothLink.sendCommand( transitions[1][transferStep].getCommand(), null);
					transferStep = 0;
					if (listener != null) {
						listener.onMeasurementReceived( summary);
					}
					break;
				default:
					break;
			}
			return;
		}
		
		switch (code) {
		case 1:
		case 2:
			transferStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onStepFailed(1, responseCode);
			}
			break;
		case 257:
			// Only step 4 accepts a repeated 257; it is parsed and acknowledged with row 3's
			// command again.
			if (transferStep != 4) return;
			parseResponseCode( data);
			bluetoothLink.sendCommand( transitions[1][3].command, null);
			if (listener != null) {
				listener.onStepFailed(0, responseCode);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads a 2-byte big-endian code from the 0x0101 payload; a short or absent payload keeps the
	 * previous value.
	 */
	private void parseResponseCode(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> responseRaw = parser.findPayload( 0x0101, data);
		if (!hasBytes(responseRaw, 2)) {
			return;
		}
		
		// The low byte is masked as in the device info; the mask keeps the result in 0..65535.
		responseCode = responseRaw.get(0).byteValue() << 8;
		responseCode |= responseRaw.get(1).byteValue() & 0xff;
		responseCode &= 0xFFFF;
	}
	
	/**
	 * Layout of the 0x0102 payload: packed date in bytes 0 to 4, a 24-bit ratio at 5, floats at 8,
	 * 15 and 28, the result code at 37 and, for models ChannelValidator accepts, a 16-bit channel
	 * at 39.
	 */
	private void parseSummary(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> summaryRaw = parser.findPayload( 0x0102, data);
		byte[] summaryBytes = new byte[summaryRaw.size()];
		for (int i = 0; i < summaryBytes.length; i++) {
			summaryBytes[i] = summaryRaw.get(i).byteValue();
		}
		
		// A fresh Result is made before the length check, so a payload under 38 bytes yields an
		// empty Result rather than the previous one.
		summary = new Result();
		if (summaryBytes.length < 38) {
			return;
		}
		Date testDate = parseDate( summaryBytes, 0);
		// startedAt stays unset when DateUtils gives no date.
		if (testDate != null) {
			summary.setStartedAt(testDate);
		}
		summary.setRatio(read24( summaryBytes, 5));
		summary.setNormalizedRlu( readFloat( summaryBytes, 8));
		summary.setIndexValue( readFloat( summaryBytes, 15));		
		summary.setSecondRlu( readFloat( summaryBytes, 28));
		summary.setResultCode( summaryBytes[37] & 0xff);
		// The channel needs both a model code from the handshake that ChannelValidator accepts and
		// at least 41 bytes, since it occupies bytes 39 and 40.
		if (ChannelValidator.isValid(modelCode) && summaryBytes.length >= 41) {
			summary.setChannel( readUnsignedShort( summaryBytes, 39));
		}
	}
		
	/**
	 * Byte 0 of the 0x0442 payload: exactly 1 gives true, any other value false.
	 */
	private void parseLampFlag(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> lampRaw = parser.findPayload( 0x0442, data);
		if (!hasBytes(lampRaw, 1)) {
			return;
		}
		int flag = lampRaw.get(0).byteValue();
		
		if (flag == 1) {
			lampReady = true;
		} else {
			lampReady = false;
		}
	}

	/**
	 * Walks row 2 after startLampSequence: 1090 is parsed as the lamp flag and answered with 1169,
	 * then 1170 is parsed as status and reported with onFlagValueReceived(0), ending the row. At
	 * step 10 only a 0 reply is accepted, and it restarts the row to read the new state.
	 */
	private void handleConfigResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			measureStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onFlagValueReceived(1, lampReady, status);
			}
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		int sendCode = -1;
		
		if (measureStep == 10) {
			if (responseCode == 0) {
				// startLampSequence sets measureStep back to 1 and starts a fresh 10 s timer.
				startLampSequence();
			} else {
				measureStep = 0;
				cancelTimer();
				if (listener != null) {
					listener.onFlagValueReceived(1, lampReady, status);
				}
			}
		} else {
			if (transitions[2][measureStep].getResponse() == responseCode) {
				sendCode = transitions[2][measureStep].getCommand();
				switch (responseCode) {
				case 1090:
					parseLampFlag( data);
					break;
				case 1170:
					parseStatus( data);
					if (listener != null) {
						listener.onFlagValueReceived(0, lampReady, status);
					}
					break;
				}
				// Row 2's last command is -1, so after 1170 the timer stops and the step returns
				// to 0.
				if (sendCode != -1) {
					measureStep++;
				} else {
					cancelTimer();
					measureStep = 0;
				}
			} else {
				sendCode = -1;
				measureStep = 0;
				cancelTimer();
				if (listener != null) {
					listener.onFlagValueReceived(1, lampReady, status);
				}
			}
		}
		// The next command goes out after the step has been updated, so its reply is checked
		// against the new step.
		if (sendCode != -1) {
			bluetoothLink.sendCommand(sendCode, null);
		}
	}
	
	private void parseRangeFlag(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> rangeRaw = parser.findPayload( 1106, data);
		if (!hasBytes(rangeRaw, 1)) {
			return;
		}
		int flag = rangeRaw.get(0).byteValue();
		
		if (flag == 1) {
			rangeEnabled = true;
		} else {
			rangeEnabled = false;
		}
	}
	
	/**
	 * Walks row 4: 1106 sets rangeEnabled, 1025 rangeMode and 819 rangeSetting, each answered with
	 * the row's next command, and the -1 after 819 reports all three through onFlagsReceived(0). A
	 * 0 reply at step 10 restarts the row so the values are read again after a setting change.
	 */
	private void handleRangeResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			sendStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onFlagsReceived(1, rangeEnabled, rangeMode, rangeSetting);
			}
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		int sendCode = -1;
		
		if (sendStep == 10) {
			if (responseCode == 0) {
				startRangeSequence();
			} else {
				sendStep = 0;
				cancelTimer();
				if (listener != null) {
					listener.onFlagsReceived(1, rangeEnabled, rangeMode, rangeSetting);
				}
			}
		} else {
			if (transitions[4][sendStep].getResponse() == responseCode) {
				sendCode = transitions[4][sendStep].getCommand();
				switch (responseCode) {
				case 819:
					parseRangeHigh( data);
					break;
				case 1025:
					parseRangeLow( data);
					break;
				case 1106:
					parseRangeFlag( data);
					break;
				}
				if (sendCode != -1) {
					sendStep++;
				} else {
					sendStep = 0;
					cancelTimer();
					if (listener != null) {
						listener.onFlagsReceived(0, rangeEnabled, rangeMode, rangeSetting);
					}
				}
			} else {
				sendCode = -1;
				sendStep = 0;
				cancelTimer();
				if (listener != null) {
					listener.onFlagsReceived(1, rangeEnabled, rangeMode, rangeSetting);
				}
			}
		}
		if (sendCode != -1) {
			bluetoothLink.sendCommand(sendCode, null);
		}
	}
	
	/**
	 * Step 4, left by sendCheckCommand or sendData, expects 0 and reports through onTimeout; step
	 * 5 expects 1267 and reports the parsed flag. Any other reply or the timeout gives the
	 * matching callback with 1.
	 */
	private void handleCheckResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		if ((data == null) && timedOut) {
			timedOut = false;
			cancelTimer();
			if (listener != null) {
				if (statusStep == 5) {
					listener.onCheckResult(1, checkPassed);
				} else {
					listener.onTimeout(1);
				}
			}
			statusStep = 0;
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		if (transitions[8][statusStep].getResponse() == responseCode) {
			switch (responseCode) {
			case 0:
				cancelTimer();
				statusStep = 0;
				if (listener != null) {
					listener.onTimeout(0);
				}
				break;
			case 1267:
				cancelTimer();
				parseCheckPassed( data);
				statusStep = 0;
				if (listener != null) {
					listener.onCheckResult(0, checkPassed);
				}
				break;
			}
		} else {
			cancelTimer();
			if (statusStep == 5) {
				if (listener != null) {
					listener.onCheckResult(1, checkPassed);
				}
			} else if (listener != null) {
				listener.onTimeout(1);
			}
			statusStep = 0;
		}
	}
	
	/**
	 * Any reply ends row 5: 0 reports onStatusChanged(0) and every other code onStatusChanged(1);
	 * its 60 s timeout is the longest in the table.
	 */
	private void handleCalibrationResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			readingStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onStatusChanged(1);
			}
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		if (transitions[5][readingStep].getResponse() == responseCode) {
			readingStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onStatusChanged(0);
			}
		} else {
			readingStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onStatusChanged(1);
			}
		}
	}
	
	/**
	 * Batch size from the 0x0141 payload, 2 bytes big-endian, masked to 0..65535.
	 */
	private void parseBatchSize(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> batchRaw = parser.findPayload( 0x0141, data);
		if (!hasBytes(batchRaw, 2)) {
			return;
		}
		
		batchSize = batchRaw.get(0).byteValue() << 8;
		batchSize |= batchRaw.get(1).byteValue() & 0xff;
		batchSize &= 0xFFFF;
	}
	
	/**
	 * Total from the 0x0147 payload read the same way; 0x0147 is 327, the reply to
	 * requestBatchStop.
	 */
	private void parseBatchTotal(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> batchRaw = parser.findPayload( 0x0147, data);
		if (!hasBytes(batchRaw, 2)) {
			return;
		}
		
		batchTotal = batchRaw.get(0).byteValue() << 8;
		batchTotal |= batchRaw.get(1).byteValue() & 0xff;
		batchTotal &= 0xFFFF;
	}


	/**
	 * Byte 6 of the 0x142 payload: 1 clears busy and any other value sets it; fewer than 7 bytes
	 * keep the old value.
	 */
	private void parseBusy(byte[] data) {
		FrameParser parser = new FrameParser();
		ArrayList<Byte> batchRaw = parser.findPayload( 0x142, data);
		if (!hasBytes(batchRaw, 7)) {
			return;
		}
		int re = batchRaw.get(6).byteValue();
		if(re == 1){
			busy =false;
		}else{
			busy =true;
		}
	}
	
	/**
	 * Byte 0 of the 0x04f3 payload, which is 1267 in decimal: 1 means passed.
	 */
	private void parseCheckPassed(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> sumRaw = parser.findPayload( 0x04f3, data);
		if (!hasBytes(sumRaw, 1)) {
			return;
		}
		int flag = sumRaw.get(0).byteValue();
		
		if (flag == 1) {
			checkPassed = true;
		} else {
			checkPassed = false;
		}
	}
	
	/**
	 * 0x0600 and 0x0601 are the 1536 and 1537 notices handled by dispatchStatus; byte 0 equal to 1
	 * sets the flag.
	 */
	private void parseWarning(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> sumRaw = parser.findPayload( 0x0600, data);
		if (!hasBytes(sumRaw, 1)) {
			return;
		}
		int flag = sumRaw.get(0).byteValue();
		
		if (flag == 1) {
			warningFlag = true;
		} else {
			warningFlag = false;
		}
	}
	
	private void parseError(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> sumRaw = parser.findPayload( 0x0601, data);
		if (!hasBytes(sumRaw, 1)) {
			return;
		}
		int flag = sumRaw.get(0).byteValue();
		
		if (flag == 1) {
			errorFlag = true;
		} else {
			errorFlag = false;
		}
	}
	
	/**
	 * status keeps the signed byte, so 0xFF is stored as -1.
	 */
	private void parseStatus(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> statusRaw = parser.findPayload( 0x0492, data);
		if (!hasBytes(statusRaw, 1)) {
			return;
		}
		
		status = statusRaw.get(0).byteValue();
	}
	
	private void parseLedFlag(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> ledRaw = parser.findPayload( 0x0432, data);
		if (!hasBytes(ledRaw, 1)) {
			return;
		}
		int flag = ledRaw.get(0).byteValue();
		
		if (flag == 1) {
			ledEnabled = true;
		} else {
			ledEnabled = false;
		}
	}

	/**
	 * rangeMode comes from the 1025 reply and rangeSetting from the 819 reply, both as signed
	 * bytes.
	 */
	private void parseRangeLow(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> rangeSum = parser.findPayload( 1025, data);
		if (!hasBytes(rangeSum, 1)) {
			return;
		}
		rangeMode = rangeSum.get(0).byteValue();
	}
	
	private void parseRangeHigh(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> rangeSum = parser.findPayload( 819, data);
		if (!hasBytes(rangeSum, 1)) {
			return;
		}
		rangeSetting = rangeSum.get(0).byteValue();
	}
	
	/**
	 * Walks row 3: startLedSequence sends 1073, and the 1074 reply sets ledEnabled and ends the
	 * row with onFlagReceived(0). After startLedTest the step is 10, and a 0 reply rereads the
	 * flag through startLedSequence.
	 */
	private void handleLedResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			calibrationStep = 0;
			cancelTimer();
			if (listener != null) {
				listener.onFlagReceived(1, ledEnabled);
			}
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		int sendCode = -1;
		if (calibrationStep == 10) {
			if (responseCode == 0) {
				startLedSequence();
			} else {
				calibrationStep = 0;
				cancelTimer();
				if (listener != null) {
					listener.onFlagReceived(1, ledEnabled);
				}
			}
		} else {
			if (transitions[3][calibrationStep].getResponse() == responseCode) {
				sendCode = transitions[3][calibrationStep].getCommand();
				switch (responseCode) {
				case 1074:
					parseLedFlag( data);
					break;
				}
				if (sendCode != -1) {
					calibrationStep++;
				} else {
					calibrationStep = 0;
					cancelTimer();
					if (listener != null) {
						listener.onFlagReceived(0, ledEnabled);
					}
				}
			} else {
				sendCode = -1;
				calibrationStep = 0;
				cancelTimer();
				if (listener != null) {
					listener.onFlagReceived(1, ledEnabled);
				}
			}
		}
		if (sendCode != -1) {
			bluetoothLink.sendCommand(sendCode, null);
		}
	}
	
	/**
	 * Walks row 6: 321 carries the batch size and is acknowledged with 0, then 322 carries the
	 * busy byte reported with onLiveModeChanged. At step 10, 327 carries the total. The timeout
	 * reports through onBatchProgress at step 10 and onProgress otherwise.
	 */
	private void handleBatchResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			cancelTimer();
			if (batchStep == 10) {
				if (listener != null) {
					listener.onBatchProgress(1, batchTotal);
				}
			} else {
				if (listener != null) {
					listener.onProgress(1, batchSize);
				}
			}
			batchStep = 0;
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		int sendCode = -1;
		
		if (batchStep == 10) {
			switch (responseCode) {
			case 327:
				parseBatchTotal( data);
				batchStep = 0;
				cancelTimer();
				if (listener != null){
					listener.onBatchProgress(0, batchTotal);
				}
				break;
			case 1:
			case 2:
				cancelTimer();
				if (listener != null) {
					listener.onBatchProgress(1, batchTotal);
				}
				break;
			}
		} else if (transitions[6][batchStep].getResponse() == responseCode) {
			sendCode = transitions[6][batchStep].getCommand();
			switch (responseCode) {
			case 321:
				parseBatchSize( data);
				if (listener != null) {
					listener.onProgress(0, batchSize);
				}
				batchStep++;
				// The timer is stopped after 321 and not restarted, so the 322 step waits without
				// a timeout.
				cancelTimer();
				break;
			case 322:
				parseBusy( data);
				if (listener != null) {
					listener.onLiveModeChanged(busy);
				}
				// 322 ends the row; its command 0 is still sent below as the acknowledgement.
				batchStep = 0;
				break;
			}
		}else {
			switch (responseCode) {
			case 1:
			case 2:
				batchStep = 0;
				cancelTimer();
				if (listener != null) {
					listener.onProgress(1, batchSize);
				}
				break;
			case 321:
				// A second 321 at step 3 is acknowledged again with row 2's command and reported
				// again.
				if (batchStep == 3) {
					parseResponseCode( data);
					bluetoothLink.sendCommand(transitions[6][2].getCommand(), null);
					if (listener != null) {
						listener.onProgress(0, batchSize);
					}
				}
				break;
			}
		}
		if (sendCode != -1) {
			bluetoothLink.sendCommand(sendCode, null);
		}
	}
	
	/**
	 * Record count from the 513 payload, 2 bytes big-endian, which handleDataResponse compares
	 * with dataReceived.
	 */
	private void parseDataCount(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> countRaw = parser.findPayload( 513, data);
		if (!hasBytes(countRaw, 2)) {
			return;
		}
		
		dataCount = countRaw.get(0).byteValue() << 8;
		dataCount |= countRaw.get(1).byteValue() & 0xff;
		dataCount &= 0xFFFF;
		
	}

	/**
	 * Same fields as parseSummary shifted 2 bytes later, read from the 516 payload: date at 2,
	 * ratio at 7, floats at 10, 17 and 30, result code at 39; under 40 bytes the new Result stays
	 * empty.
	 */
	private void parseMeasurement(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> dataRaw = parser.findPayload( 516, data);
		byte[] dataBytes = new byte[dataRaw.size()];
		for (int i = 0; i < dataBytes.length; i++) {
			dataBytes[i] = dataRaw.get(i).byteValue();
		}
		
		measurement = new Result();
		if (dataBytes.length < 40) {
			return;
		}
		measurement.setStartedAt(parseDate( dataBytes, 2));
		measurement.setRatio(read24( dataBytes, 7));
		measurement.setNormalizedRlu( readFloat( dataBytes, 10));
		measurement.setIndexValue( readFloat( dataBytes, 17));
		measurement.setSecondRlu( readFloat( dataBytes, 30));
		measurement.setResultCode( dataBytes[39] & 0xff);
		
		// The extended fields end at byte 60, hence the 61-byte minimum: channel at 41, 32-bit
		// blank values at 43 and 55, floats at 47 and 51, a signed byte at 59 and an unsigned byte
		// at 60.
		if (ChannelValidator.isValid(modelCode) && dataBytes.length >= 61) {
			measurement.setChannel( readUnsignedShort( dataBytes, 41));
			measurement.setBlankRlu( readInt32( dataBytes, 43));
			measurement.setBlankNormalized( readFloat( dataBytes, 47));
			measurement.setBlankError( readFloat( dataBytes, 51));
			measurement.setSecondBlankRlu( readInt32( dataBytes, 55));
			measurement.setBlankBelow( dataBytes[59]);
			measurement.setBlankPrecision( dataBytes[60] & 0xff);
		}
	}
	
	// date packed as year, 4-bit month, 6-bit day, 6-bit hour, minute, second
	private Date parseDate( byte[] dataBytes, int index) {
		byte[] dateBlock = new byte[6];
		dateBlock[0] = dataBytes[index];
		dateBlock[1] = (byte) ((dataBytes[index + 1] >> 4) & 0xf);
		// Day 15 is stored as 0011 in the low nibble of the second byte and 11 in the top two bits
		// of the third; here those give 12 and 3, which OR to 15.
		dateBlock[2] = (byte) (((dataBytes[index + 1]<<2 & 0x3c) | ((dataBytes[index + 2] >> 6) & 0x3)));
		dateBlock[3] = (byte) (dataBytes[index + 2] & 0x3f);
		dateBlock[4] = dataBytes[index + 3];
		dateBlock[5] = dataBytes[index + 4];
		return DateUtils.parseDate("20" + dateBlock[0] + "-" + dateBlock[1]+ "-" + dateBlock[2] 
											+ " " + dateBlock[3] + ":" + dateBlock[4] + ":" + dateBlock[5]);
	}

	/**
	 * Big-endian with every byte masked: 0x00, 0x00, 0x01, 0x00 gives 256.
	 */
	private int readInt32( byte[] data, int index) {
		return (data[index] & 0xff) << 24
				| (data[index + 1] & 0xff) << 16
				| (data[index + 2] & 0xff) << 8
				| (data[index + 3] & 0xff);
	}
	
	/**
	 * The top byte needs no mask because shifting by 24 pushes its sign-extension bits out of the
	 * int.
	 */
	private float readFloat( byte[] data, int index) {
		return Float.intBitsToFloat( (data[index] << 24)
				| (data[index + 1] & 0xff) << 16
				| (data[index + 2] & 0xff) << 8
				| (data[index + 3] & 0xff));
	}
	
	private int readUnsignedShort( byte[] data, int index) {
		return ((data[index] & 0xff) << 8 ) 
	               | (data[index + 1] & 0xff);
	}
	
	/**
	 * Unsigned 24-bit big-endian: 0x01, 0x00, 0x00 gives 65536.
	 */
	private int read24( byte[] data, int index) {
		return ((data[index] & 0xff) << 16) 
					| ((data[index+1] & 0xff) << 8) 
					| (data[index+2] & 0xff);
	}

	/**
	 * Walks row 7: 513 gives the record count, then 516 records follow, each acknowledged with 0,
	 * and a count of 0 ends the row after reporting it. The timeout reports onStop at step 3 and
	 * onRangeError(1) before it.
	 */
	private void handleDataResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			cancelTimer();
			if (dataStep != 3) {
				if (listener != null) {
					listener.onRangeError(1, dataCount);
				}
			} else {
				if (listener != null) {
					listener.onStop();
				}
			}
			dataStep = 0;
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		int sendCode = -1;
		if (transitions[7][dataStep].getResponse() == responseCode) {
			switch (responseCode) {
			case 513:
				cancelTimer();
				parseDataCount( data);
				if (dataCount > 0) {
					sendCode = transitions[7][dataStep].getCommand();
					// Row 2's command 514 asks for the records with a new 10 s timer, and dataStep
					// stays at 3 until the last record.
					startTimer(transitions[7][dataStep].getDelay());
					dataStep ++;
				}
				else {
					sendCode = -1;
					dataStep = 0;
				}
				if (listener != null) {
					listener.onRangeError( 0, dataCount);
				}
				break;
			case 516:
				cancelTimer();
				parseMeasurement( data);
				dataReceived++;
				// With a count of 3, the third 516 makes dataReceived 3 and ends the row; the
				// first two each start a new 10 s wait for the next record.
				if (dataCount <= dataReceived) {
					dataStep = 0;
					dataReceived = 0;
				} else {
					startTimer( 10000);
				}
				if (listener != null) {
					listener.onMeasurement( measurement);
				}
				// Each record is acknowledged with command 0, the last one too.
				sendCode = 0;
				break;
			}
		}  else {
			switch (responseCode) {
			case 1:
			case 2:
				cancelTimer();
				// Code 2 while records are awaited reports onStop; code 1 there, or either code
				// earlier, reports onRangeError(1).
				if ((dataStep == 3) && (responseCode == 2)) {
					dataStep = 0;
					if (listener != null) {
						listener.onStop();
					}
					return;
				} else {
					dataStep = 0;
					if (listener != null) {
						listener.onRangeError(1, dataCount);
					}
				}
				break;
			}
		}
		if (sendCode != -1) {
			bluetoothLink.sendCommand(sendCode, null);
		}
	}
	
	/**
	 * Row 10 step 2 expects 513, whose count is reported through onRangeError(0); any other code
	 * reports onRangeError(1). Either way paramStep returns to 0, since this sequence is a single
	 * request.
	 */
	private void handleCountResponse( byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			cancelTimer();
			if (listener != null) {
				listener.onRangeError(1, dataCount);
			}
			paramStep = 0;
			return;
		}
		
		int responseCode = parser.findCommandCode( data);
		if (transitions[10][paramStep].getResponse() == responseCode) {
			if (responseCode != 513) {
				return;
			}
			cancelTimer();
			parseDataCount( data);
			if (listener != null) {
				listener.onRangeError(0, dataCount);
			}
		} else {
			cancelTimer();
			timedOut = false;
			if (listener != null) {
				listener.onRangeError(1, dataCount);
			}
		}
		paramStep = 0;
	}
	
	// packs the current time as year, 4-bit month, 6-bit day, 6-bit hour, minute, second
	private byte[] buildTimestamp() {
		byte[] dateBytes = new byte[6];
		byte[] dateShort = new byte[5];
		
		// Calendar gives local time; dateBytes holds the plain fields and dateShort the 5-byte
		// form that parseDate reads back.
		Calendar calendar = Calendar.getInstance();
		// Year modulo 100, so only the last two digits are sent.
		dateBytes[0] = (byte) ((calendar.get(Calendar.YEAR) % 100) & 0xff);
		// Calendar.MONTH counts from 0, hence the +1.
		dateBytes[1] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xff);
		dateBytes[2] = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0xff);
		dateBytes[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xff);
		dateBytes[4] = (byte) (calendar.get(Calendar.MINUTE) & 0xff);
		dateBytes[5] = (byte) (calendar.get(Calendar.SECOND) & 0xff);
		
		dateShort[0] = dateBytes[0];
		// Day 15 puts 0011 in the low nibble here, and with hour 13 the next byte is 0xC0 | 13 =
		// 0xCD.
		dateShort[1] = (byte) ( (byte)((dateBytes[1] << 4)& 0xf0) | (byte) ((dateBytes[2] >> 2)& 0x0f));
		dateShort[2] = (byte) ( (byte)((dateBytes[2] << 6)& 0xc0) | (byte) (dateBytes[3] & 0x3f));
		dateShort[3] = dateBytes[4];
		dateShort[4] = dateBytes[5];
		return dateShort;
	}

	/**
	 * Handles unsolicited notices in every non-null frame after the sequence handlers: each code
	 * from 1536 to 1544 is acknowledged with command 0, and 1536, 1537 and 1539 are parsed before
	 * their callback. Frames with other codes pass through untouched.
	 */
	private void dispatchStatus( byte[] data ) {
		FrameParser parser = new FrameParser();
		
		if (data == null) return;
		
		switch (parser.findCommandCode( data)) {
		case 1536:
			parseWarning(data);
			bluetoothLink.sendCommand(0x0000, null);
			if (listener != null) {
				listener.onLampStateChanged(warningFlag);
			}
			break;
		case 1537:
			parseError(data);
			bluetoothLink.sendCommand(0x0000, null);
			if (listener != null) {
				listener.onEnabledChanged(errorFlag);
			}
			break;
		case 1538:
		case 1543:
		case 1544:
			bluetoothLink.sendCommand(0x0000, null);
			break;
		case 1539:
			parseGainLevel(data);
			bluetoothLink.sendCommand(0x0000, null);
			if (listener != null) {
				listener.onBatchCount(gainLevel);
			}
			break;
		case 1540:
			bluetoothLink.sendCommand(0x0000, null);
			if (listener != null) {
				listener.onCompleted();
			}
			break;
		case 1541:
			bluetoothLink.sendCommand(0x0000, null);
			if (listener != null) {
				listener.onAbort();
			}
			break;
		case 1542:
			bluetoothLink.sendCommand(0x0000, null);
			if (listener != null) {
				listener.onDone();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Level is the signed first byte of the 0x603 payload; a missing payload keeps the previous
	 * level.
	 */
	private void parseGainLevel(byte[] data) {
		FrameParser parser = new FrameParser();
		
		ArrayList<Byte> batchRaw = parser.findPayload( 0x603, data);
		if (!hasBytes(batchRaw, 1)) {
			return;
		}
		
		gainLevel= batchRaw.get(0).byteValue() ;
		
	}

	/**
	 * Timer.cancel drops the scheduled TimeoutTask and ends the timer's thread; a cancelled Timer
	 * cannot schedule again, so startTimer always makes a new one.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	public static LumiTesterLink getInstance() {
		return instance;
	}
	
	/**
	 * A delay of 0 returns before touching the timer, so a step with delay 0 leaves any running
	 * timeout in place; otherwise the old timer is cancelled and a new one schedules a single
	 * TimeoutTask.
	 */
	private void startTimer(int delay) {
		if (delay == 0 ) return;
		
		if (timer != null) {
			cancelTimer();
		}
		timer = new Timer();
		timerTask = new TimeoutTask();
		timer.schedule(timerTask, delay);
	}
	
	/**
	 * Builds eight strings, the serial, the three formatted version values and the four blocks as
	 * hex, and hands them to an ApiTask for ExecDevice with the stored user. It needs the context
	 * saved by openDevice and all four blocks filled, which the handshake does before calling it.
	 */
	private void sendSummaryReport() {

		// Starting from empty strings lets the loops below append with +=.
		String[] dataStrings = new String[]{"", "", "", "", "", "", "", ""};
		
		dataStrings[0] = serialNumber;
		dataStrings[1] = AppUtils.formatVersion(modelCode);
		dataStrings[2] = AppUtils.formatVersion(softwareVersion);
		dataStrings[3] = AppUtils.formatVersion(hardwareVersion);

		for (int i = 0; i < firstBlock.size(); i++) {
			// %02X formats a Byte as two hex digits, negative values as unsigned, so -1 becomes
			// FF.
			dataStrings[4] += String.format("%02X", firstBlock.get(i));
		}
		for (int i = 0; i < secondBlock.size(); i++) {
			dataStrings[5] += String.format("%02X", secondBlock.get(i));
		}
		for (int i = 0; i < thirdBlock.size(); i++) {
			dataStrings[6] += String.format("%02X", thirdBlock.get(i));
		}
		for (int i = 0; i < fourthBlock.size(); i++) {
			dataStrings[7] += String.format("%02X", fourthBlock.get(i));
		}

		ResultRecord user = new AccountController(context).loadUser();
		ApiTask task = new ApiTask(context, "ExecDevice", user);
		// Both outcomes are ignored; the handshake goes on whatever the upload result.
		task.setListener(new ApiTask.ApiListener() {
			@Override
			public void onFailure() {
			}
			@Override
			public void onResponse(String method, String response, String counter, Object[] params) {
			}
		});
		
		task.execute((Object[]) dataStrings);
	}

	public BluetoothDevice findDevice( String address) {
		return bluetoothLink.findDevice(address);
	}
	
	public void connect( Context context, DeviceCallback callback) {
		bluetoothLink.initialize( context, bluetoothCallback);
		listener = callback;
	}

	public void setLiveMode(boolean enabled) {
		bluetoothLink.setLinkEnabled(enabled);
	}

	public ArrayList<String> getDeviceNames(){
		return bluetoothLink.listDevices();
	}
	public String getConnectionInfo() {
		return bluetoothLink.getStatus();
	}
	
	/**
	 * On success the context is kept for sendSummaryReport; on failure the handshake step is
	 * cleared so the waiting methods stop polling.
	 */
	public boolean openDevice(String name, Context context) {
		if (bluetoothLink.connectDevice(name)) {
			this.context = context;
			return true;
		}
		stepIndex = 0;
		return false;
	}
	
	/**
	 * Builds a 20-byte buffer: bytes 0 to 9 stay 0, byte 11 is 1 and the rest of 10 to 17 are 0,
	 * then Checksum.calculate over the bounds 10 and 18 fills bytes 18 and 19, high byte first.
	 * The buffer is sent as is with sendRaw.
	 */
	public boolean sendPing() {
		byte[] payload = new byte[20];
		
		payload[ 10] = 0;
		payload[ 11] = (byte) 1;
		payload[ 12] = 0;
		payload[ 13] = 0;
		payload[ 14] = 0;
		payload[ 15] = 0;
		payload[ 16] = 0;
		payload[ 17] = 0;
		
		Checksum crc16 = new Checksum();
		int checksum = crc16.calculate(payload, 10, 18);
		payload[ 18] = (byte) ((checksum >> 8) & 0xff);
		payload[ 19] = (byte) (checksum & 0xff);
		
		return bluetoothLink.sendRaw(payload);
	}

	public void disconnect(){
		bluetoothLink.disconnect();
	}
	
	public void stopConnection() {
		bluetoothLink.release();
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public int getModelCode() {
		return modelCode;
	}

	public int getSoftwareVersion() {
		return softwareVersion;
	}
	
	public int getHardwareVersion() {
		return hardwareVersion;
	}
	
	/**
	 * Each start method sends step 1 of its row, starts that row's timer and leaves the counter at
	 * 2, the step whose reply its handler checks first.
	 */
	public void startSetupSequence() {
		transferStep = 1;
		bluetoothLink.sendCommand( transitions[1][transferStep].getCommand(), null);
		startTimer( transitions[1][transferStep].getDelay());
		transferStep++;
	}
	
	public void startLampSequence() {
		measureStep = 1;
		bluetoothLink.sendCommand( transitions[2][measureStep].getCommand(), null);
		startTimer( transitions[2][measureStep].getDelay());
		measureStep++;
	}
	
	public void startLedSequence() {
		calibrationStep = 1;
		bluetoothLink.sendCommand( transitions[3][calibrationStep].getCommand(), null);
		startTimer( transitions[3][calibrationStep].getDelay());
		calibrationStep++;
	}

	public void startRangeSequence() {
		sendStep = 1;
		bluetoothLink.sendCommand( transitions[4][sendStep].getCommand(), null);
		startTimer( transitions[4][sendStep].getDelay());
		sendStep++;
	}

	/**
	 * Waits for the handshake by rescheduling itself every second; it starts no timer, so only a
	 * timer already running can end it by timeout.
	 */
	public void startTransferSequence() {
		if (stepIndex > 0) {
			// new Handler() binds to the calling thread's Looper, so these retrying methods must
			// be called from a thread that has one.
			new Handler().postDelayed( 
					new Runnable() {public void run() {
							startTransferSequence();
						}	
					}, 1000);
		} else {
			paramStep = 1;
			bluetoothLink.sendCommand(transitions[10][paramStep].getCommand(), null);
			paramStep++;
		}
	}
	
	public void startCalibrationSequence() {
		readingStep = 1;
		bluetoothLink.sendCommand( transitions[5][readingStep].getCommand(), null);
		startTimer( transitions[5][readingStep].getDelay());
		readingStep++;
	}

	public void startDataSequence() {
		dataStep = 1;
		// dataReceived is reset so the count from 513 is compared with records of this run only.
		dataReceived = 0;
		bluetoothLink.sendCommand( transitions[7][dataStep].getCommand(), null);
		startTimer( transitions[7][dataStep].getDelay());
		dataStep++;
	}

	/**
	 * Only stops local handling and the timeout; nothing is sent to the device.
	 */
	public void stopDataSequence() {
		dataStep = 0;
		cancelTimer();
	}

	public void startBatchSequence() {
		batchStep = 1;
		bluetoothLink.sendCommand( transitions[6][batchStep].getCommand(), null);
		startTimer( transitions[6][batchStep].getDelay());
		batchStep++;
	}

	/**
	 * Frame for 0x05f5, the 1525 command of row 9, 26 bytes: sample number, 4-byte sequence,
	 * 12-byte tag, scale and offset as float bits, and a last-entry flag in byte 25.
	 */
	private void sendSample(int sampleNo, Item item, boolean isLast) {

		// Unused bytes are ASCII spaces; the tag fills 5 to 16 and is cut at 12 bytes.
		byte[] data = new byte[26];
		Arrays.fill( data, (byte)0x20);
		// Only the low 8 bits of sampleNo are kept.
		data[0] = (byte)sampleNo;
		data[1] = convertIntToByte(item.getSequence())[0];
		data[2] = convertIntToByte(item.getSequence())[1];
		data[3] = convertIntToByte(item.getSequence())[2];
		data[4] = convertIntToByte(item.getSequence())[3];
		
		// getBytes uses the platform's default charset, so a tag's byte count can exceed its
		// character count.
		byte[] tag = item.getTag().getBytes();
		for (int i = 0, j = 5; i < tag.length && j < 17; i++, j++) {
			data[j] = tag[i];
		}
		data[17] = convertFloatToByte(item.getScale())[0];
		data[18] = convertFloatToByte(item.getScale())[1];
		data[19] = convertFloatToByte(item.getScale())[2];
		data[20] = convertFloatToByte(item.getScale())[3];
		
		data[21] = convertFloatToByte(item.getOffset())[0];
		data[22] = convertFloatToByte(item.getOffset())[1];
		data[23] = convertFloatToByte(item.getOffset())[2];
		data[24] = convertFloatToByte(item.getOffset())[3];

		if (isLast) {
			data[25] = 0x01;
		} else {
			data[25] = 0x00;
		}
		
		bluetoothLink.sendCommand( 0x05f5, data);
	}
	
	/**
	 * Frame for 0x05f8, the 1528 command of row 9, 218 bytes prefilled with 0xff: assay number at
	 * 0, one byte per linked sample position from 1, the number big-endian at 201 to 204, the
	 * 12-byte note at 205 to 216 and the last flag at 217.
	 */
	private void sendAssay(int assayNo, Procedure procedure, boolean isLast) {
		byte[] data = new byte[218];
		
		Arrays.fill( data, (byte)0xff);
		data[0] = (byte)assayNo;
		
		// Positions come from linkSamplesToAssays and are cast to one byte each; unused position
		// bytes stay 0xff.
		for (int i = 0, j = 1; i < procedure.getIndexes().size(); i++, j++) {
			data[j] = (byte)procedure.getIndexes().get(i).intValue();
		}
		
		data[201]  = convertIntToByte(procedure.getNumber())[0];
		data[202]  = convertIntToByte(procedure.getNumber())[1];
		data[203]  = convertIntToByte(procedure.getNumber())[2];
		data[204]  = convertIntToByte(procedure.getNumber())[3];
		
		byte[] memo = new byte[12];
		Arrays.fill( memo, (byte)0x20);
		
		// The note is padded to 12 bytes with spaces; a longer note is cut at 12 bytes.
		for (int i = 0; i < procedure.getNote().getBytes().length && i < memo.length; i++) {
			memo[i] = procedure.getNote().getBytes()[i];
		}
		// After the 12 note bytes j is 217, the final byte, which carries the flag.
		int j = 205;
		for (int i = 0; i < memo.length; i++, j++) {
			data[j] = memo[i];
		}

		if (isLast) {
			data[j] = 0x01;
		} else {
			data[j] = 0x00;
		}
		
		bluetoothLink.sendCommand( 0x05f8, data);
	}

	// stores for each procedure the 1-based positions of its steps' items in the sample list
	private void linkSamplesToAssays() {
		// If the samples have indexes 7, 9, 7 and a procedure has one step whose item index is 7,
		// that procedure gets positions 1 and 3; a procedure with no steps keeps the cleared list.
		for (Procedure procedure : assayList) {
			procedure.getIndexes().clear();
		}
		int index = 1;
		for (Procedure procedure : assayList) {
			ArrayList<Integer> lst = new ArrayList<Integer>();
			for (int i = 0; i < procedure.getSteps().size(); i++) {
				// index restarts at 1 for each step, so it is the 1-based position in sampleList.
				index = 1;
				for (Item item : sampleList) {
					if (procedure.getSteps().get(i).getItem().getIndex() ==
						item.getIndex()) {
						lst.add(Integer.valueOf(index));
					}					
					index += 1;
				}
				procedure.setIndexes(lst);
			}
		}
	}
	
	/**
	 * Waits for the handshake, then sends sample 1 and arms a 10 s timer; handleAssayResponse
	 * sends the rest. samples must hold at least one entry, and assays at least one once the
	 * samples are sent, because both are read with get.
	 */
	public void startMeasurement(final ArrayList<Item> samples, 
			final ArrayList<Procedure> assays) {
		// wait for a running handshake to finish
		if (stepIndex > 0) {
			new Handler().postDelayed( 
				new Runnable() {public void run() {
					// The posted task checks again and reposts itself while the handshake still
					// runs.
					if (stepIndex > 0) {
						startMeasurement(samples, assays);
						return;
					}
					sampleStep = 1;
					sampleIndex = 0;
					assayIndex = 0;
					assayList = assays;
					sampleList = samples;
					
					linkSamplesToAssays();
					
					boolean lastState = false;
					// A single sample is flagged as the last one right away.
					if (samples.size()==1) {
						lastState=true;
					}
					sendSample(sampleIndex+1, sampleList.get(sampleIndex), lastState);
					startTimer(transitions[9][sampleStep].getDelay());
					sampleStep++;
				}	
			}, 1000);
			
		} else {
			sampleStep = 1;
			sampleIndex = 0;
			assayIndex = 0;
			assayList = assays;
			sampleList = samples;
			
			linkSamplesToAssays();
			
			boolean lastState = false;
			if (samples.size()==1) {
				lastState=true;
			}
			sendSample(sampleIndex+1, sampleList.get(sampleIndex), lastState);
			startTimer(transitions[9][sampleStep].getDelay());
			sampleStep++;
		}
	}
	
	/**
	 * Each 0 at step 2 sends the next sample, or after the last sample sends assay 1 and moves to
	 * step 3; each 0 at step 3 sends the next assay, then reports onStepProgress(0). Two samples,
	 * one assay: sample 1, ack, sample 2 flagged last, ack, assay 1 flagged last, ack, done.
	 */
	private void handleAssayResponse(byte[] data) {
		FrameParser parser = new FrameParser();
		
		if ((data == null) && timedOut) {
			timedOut = false;
			cancelTimer();
			if (listener != null) {
				listener.onStepProgress(1);
			}
			sampleStep = 0;
			return;
		}
		
		int responseCode = parser.findCommandCode( data);

		if (transitions[9][sampleStep].getResponse() == responseCode) {
			if (responseCode != 0) {
				return;
			}
			cancelTimer();
			int sendCode = transitions[9][sampleStep].getCommand();
			if (sendCode == -1) {
				sampleStep = 0;
				if (listener != null) {
					listener.onStepProgress(0);
				}
				return;
			} else if (sendCode == 1525) {
				sampleIndex++;
				// The 10 s timeout is re-armed for each next sample and for the first assay.
				startTimer(transitions[9][sampleStep].getDelay());
				
				// all samples sent: continue with the first procedure
				if (sampleList.size() <= sampleIndex) {					
					assayIndex = 0;
					boolean lastState = false;
					if (assayList.size() == 1) {
						lastState=true;
					}
					sendAssay(assayIndex+1, assayList.get(assayIndex), lastState);
					sampleStep++;
					return;
				}
				boolean lastState = false;
				// sampleIndex + 1 reaching the list size means this is the final sample, which
				// gets the last flag.
				if (sampleList.size() <= sampleIndex+1) {
					lastState=true;
				}
				sendSample(sampleIndex+1, sampleList.get(sampleIndex), lastState);
				return;
			} else if (sendCode == 1528) {
				assayIndex++;
				
				if (assayList.size() > assayIndex) {						
					boolean lastState = false;
					if (assayList.size() <= assayIndex+1) {
						lastState=true;
					}
					sendAssay(assayIndex+1, assayList.get(assayIndex), lastState);
					return;
				}
				sampleStep = 0;
				if (listener != null) {
					listener.onStepProgress(0);
				}
				return;
			}
			sampleStep = 0;
			if (listener != null) {
				listener.onStepProgress(1);
			}
		} else {
			cancelTimer();
			sampleStep = 0;
			if (listener != null) {
				listener.onStepProgress(1);
			}
		}	
	}
	
	/**
	 * Sends row 8's 1265 with the caller's bytes and leaves step 4, which expects 0; no timer is
	 * started here.
	 */
	public void sendCheckCommand(byte rawCode[]) {
		if (stepIndex > 0) {
			new Handler().postDelayed( 
					new Runnable() {public void run() {
							sendCheckCommand(rawCode);
						}	
					}, 1000);
		} else {
			statusStep = 1;
			bluetoothLink.sendCommand( transitions[8][statusStep].getCommand(), rawCode);
			statusStep = 4;
		}
	}
	public void sendData(byte rawCode[]) {
		if (stepIndex > 0) {
			new Handler().postDelayed( 
					new Runnable() {public void run() {
							sendData(rawCode);
						}	
					}, 1000);
		} else {
			// Like sendCheckCommand but with 1264 and a 10 s timer.
			statusStep = 3;
			bluetoothLink.sendCommand( transitions[8][statusStep].getCommand(), rawCode);
			startTimer( transitions[8][statusStep].getDelay());
			statusStep = 4;
		}
	}
	
	public void startCheckSequence() {
		if (stepIndex > 0) {
			new Handler().postDelayed( 
					new Runnable() {public void run() {
							startCheckSequence();
						}	
					}, 1000);
		} else {
			statusStep = 2;
			bluetoothLink.sendCommand( transitions[8][statusStep].getCommand(), null);
			// Step 5 expects 1267, and timeout or failure at this step reports through
			// onCheckResult rather than onTimeout.
			statusStep = 5;
		}
	}
	
	/**
	 * Sends 0x0490 with the caller's bytes and marks step 10, so a 0 reply rereads lamp flag and
	 * status through startLampSequence and any other reply reports onFlagValueReceived(1).
	 */
	public void startCalibration(byte[] code) {
		measureStep = 10;
		bluetoothLink.sendCommand( 0x0490, code);
		startTimer( 10000);
	}

	/**
	 * The flag travels as one byte, 1 or 0, in a 0x0450 command whose 0 reply rereads the range
	 * values through row 4.
	 */
	public void setRangeEnabled(boolean value) {
		byte[] code = new byte[]{0};
		if (value) {
			code[0] = 1;
		}
		sendStep = 10;
		bluetoothLink.sendCommand(0x0450, code);
		startTimer( 10000);
	}

	/**
	 * Same one-byte flag sent with 0x0440; a 0 reply rereads row 2.
	 */
	public void startLampTest(boolean value) {
		byte[] code = new byte[]{0};
		if (value) {
			code[0] = 1;
		}
		measureStep = 10;	
		bluetoothLink.sendCommand(0x0440, code);
		startTimer( 10000);
	}
	
	/**
	 * Same one-byte flag sent with 0x0430; a 0 reply rereads row 3.
	 */
	public void startLedTest(boolean value) {
		byte[] code = new byte[]{0};
		if (value) {
			code[0] = 1;
		}
		calibrationStep = 10;	
		bluetoothLink.sendCommand(0x0430, code);
		startTimer( 10000);
	}
	
	/**
	 * Sends the caller's bytes with 0x0402; as with startDataSend, a 0 reply rereads the range
	 * values.
	 */
	public void startRangeSet(byte[] code) {
		sendStep = 10;
		bluetoothLink.sendCommand( 0x0402, code);
		startTimer( 10000);
	}

	public void startDataSend(byte[] code) {
		sendStep = 10;
		bluetoothLink.sendCommand( 0x0335, code);
		startTimer( 10000);
	}
	
	/**
	 * Sends 326 and marks step 10, where 327 carries the total for onBatchProgress(0).
	 */
	public void requestBatchStop() {
		batchStep = 10;
		bluetoothLink.sendCommand( 326, null);
		startTimer( 10000);
	}
}
