package jp.co.velrilor.biochemifa.lumitester.Communication;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.velrilor.biochemifa.lumitester.Communication.command.FrameParser;

/**
 * Process-wide singleton; initialize must run before any other method, since link and context stay
 * null until then.
 */
public class CommunicationManager {
	private final static CommunicationManager instance = new CommunicationManager();

	private Context context;
	private BluetoothLink link;

	public interface CommunicationListener {
		public void onConnected();

		public void onError(int nError);

		public void onCommandResponse(int code, byte[] res);

		public void onStateChanged(boolean on);

		public void onSendComplete(boolean complete);

		public void onReady(boolean ready);
	}

	private CommunicationListener listener;

	public static CommunicationManager getInstance() {
		return instance;
	}

	private byte[] frame;
	/**
	 * Resends left for the current frame: 3 after sendCommand, counting down, then -1 once the
	 * last resend has gone out.
	 */
	private int retryCount;
	/**
	 * Pieces of the outgoing frame; one is written now and the rest one per onWriteFinished callback.
	 */
	private ArrayList<byte[]> chunks = new ArrayList<>();
	private int chunkIndex = 0;
	// total length of the frame being received, 0 while waiting for a new frame
	private int expectedLength = 0;
	private ArrayList<Byte> receiveBuffer = new ArrayList<>();

	/**
	 * Splits the frame into pieces of at most getMtu() minus 3 bytes, e.g. a 45-byte frame
	 * with max payload 20 gives 17, 17 and 11. The count comes from data's length field, but
	 * slicing uses the frame field.
	 */
	private void sendInChunks(byte[] data) {
		int nLength;
		double f;
		int nCount;

		nLength = readLength(data);

		nCount = 1;
		// each chunk carries at most (max payload - 3) bytes
		if (nLength > link.getMtu() - 3) {
			f = (double)nLength / (double)(link.getMtu() - 3);
			nCount = (int)Math.ceil(f);
		}

		chunkIndex = 0;
		chunks.clear();

		for (int i = 0; i < nCount; i++) {
			int size, offset;
			offset = (link.getMtu() - 3) * i;
			size = (frame.length - offset > link.getMtu() - 3 ? link.getMtu() - 3 : frame.length - offset);
			chunks.add(Arrays.copyOfRange(frame, offset, offset + size));
		}

		link.writeCommand(chunks.get(chunkIndex++));
	}

	/**
	 * Needs at least 3 bytes. For bytes 1-2 of 0x00 0x2A it returns 42 + 3 = 45; the masks stop
	 * sign extension of negative bytes.
	 */
	private int readLength(byte[] data) {
		byte[] bytes = new byte[2];

		bytes[0] = data[1];
		bytes[1] = data[2];

		// big-endian length field in bytes 1-2, plus 3
		return (((bytes[0] << 8) & 0xFF00) | (bytes[1] & 0x00FF)) + 3;
	}

	/**
	 * Replaces any frame still in flight and resets the retry budget to 3.
	 */
	public void sendCommand(int commandCode, byte[] payload) {
		FrameParser parser = new FrameParser();

		frame = parser.encodeCommand(commandCode, payload);
		retryCount = 3;
		sendInChunks(frame);
	}

	private BluetoothLink.LinkListener linkListener = new BluetoothLink.LinkListener() {

		@Override
		public void onNotificationsEnabled() {
			if (listener != null) {
				listener.onConnected();
			}
		}

		@Override
		public void onWriteResult(int error) {
			if (listener != null) {
				listener.onError(error);
			}
		}

		@Override
		public void onServiceConnectionChanged(boolean on) {
			if (listener != null) {
				listener.onStateChanged(on);
			}
		}

		@Override
		public void onDataReceived(byte[] res) {
			byte[] chunk;

			// A zero expectedLength means the next packet starts a new frame, so its bytes 1-2
			// give the total length.
			if (expectedLength == 0) {
				int nLength;

				// first fragment of a frame: read the expected total length
				expectedLength = readLength(res);

				nLength = res.length;
				for (int i = 0; i < res.length; i++) {
					receiveBuffer.add(res[i]);
				}

				// wait for the remaining fragments
				if (nLength < expectedLength) {
					return;
				}
			} else {
				for (int i = 0; i < res.length; i++) {
					receiveBuffer.add(res[i]);
				}

				// wait until the whole frame has arrived
				if (receiveBuffer.size() < expectedLength) {
					return;
				}
			}

			FrameParser parser = new FrameParser();

			chunk = new byte[receiveBuffer.size()];
			for (int i = 0; i < receiveBuffer.size(); i++) {
				chunk[i] = receiveBuffer.get(i);
			}

			// Reset before dispatch, so a frame sent from inside the handlers starts reception
			// cleanly.
			expectedLength = 0;

			receiveBuffer.clear();

			short nCode = parser.findCommandCode(chunk);

			// -1 drops the frame silently; -2 makes the manager send a code 0x0001 command and
			// report nothing.
			if (nCode == -1) {
				return;
			} else if (nCode == -2) {
				sendCommand(0x0001, null);

				return;
			} else if (nCode == 0x0001) {
				// resend the last frame, at most 3 times
				if (retryCount > 0) {
					retryCount--;
					sendInChunks(frame);
					if (retryCount == 0) {
						retryCount = -1;
					}
				} else if (retryCount == -1) {
					if (listener != null) {
						listener.onCommandResponse(-1, null);
					}
				}
			}

			if (listener != null) {
				listener.onCommandResponse(nCode, chunk);
			}
		}

		@Override
		public void onConnectionChanged(boolean complete) {
			if (listener != null) {
				listener.onSendComplete(complete);
			}
		}

		@Override
		public void onWriteFinished(boolean ready) {
			// Each ready signal lets the next queued piece go out, so the pieces are sent strictly
			// in order.
			if (chunkIndex < chunks.size()) {
				link.writeCommand(chunks.get(chunkIndex++));
			}

			if (listener != null) {
				listener.onReady(ready);
			}
		}
	};

	/**
	 * The listener is set after the link listener, so link callbacks that arrive before it is set
	 * are dropped by the null checks.
	 */
	public void initialize(Context applicationContext, CommunicationListener listener) {
		this.context = applicationContext;
		this.link = BluetoothLink.getInstance();
		this.link.setListener(linkListener);
		this.listener = listener;
	}

	public void setLinkEnabled(boolean enabled){
		link.startScan(enabled);
	}

	public boolean connectDevice(String address){
		return link.connectByName(context, address);
	}

	public boolean sendRaw(byte[] bytes) {
		return link.writeData(bytes);
	}

	public BluetoothDevice findDevice(String address) {
		return link.findDeviceByName(address);
	}

	public void disconnect() {
		link.stopScan();
	}

	public ArrayList<String> listDevices() {
		return link.getDeviceNames();
	}

	public void release(){
		link.disconnect();
	}

	public String getStatus() {
		return link.getConnectedDeviceName();
	}
}
