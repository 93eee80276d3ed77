// Stand-in for the hygiene tester, written for tests and local runs; not the device's firmware.
package jp.co.velrilor.biochemifa.lumitester.Communication;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.velrilor.biochemifa.lumitester.Communication.command.Checksum;
import jp.co.velrilor.biochemifa.lumitester.Communication.command.FrameParser;
import jp.co.velrilor.biochemifa.lumitester.Communication.command.Packet;
import jp.co.velrilor.biochemifa.lumitester.Communication.command.PacketFactory;

/**
 * The tester's side of the command protocol, with no Bluetooth in it: it takes each whole frame the app writes
 * (receive), keeps the settings, stored measurements and test courses, and answers with frames built by the app's
 * own PacketFactory/Packet and Checksum. How an answer reaches the app is up to the subclass (deliver), and every
 * answer goes out later through schedule, never inside the app's own write.
 */
public abstract class TesterModel {

    /** One measurement in the tester's memory. */
    public static final class Measurement {
        public final Date date;
        public final int rlu;

        public Measurement(Date date, int rlu) {
            this.date = date;
            this.rlu = rlu;
        }
    }

    /** One item of an uploaded test course list (command 1525). */
    public static final class CourseItem {
        public final int number;
        public final int sequence;
        public final String tag;
        public final float scale;
        public final float offset;

        CourseItem(int number, int sequence, String tag, float scale, float offset) {
            this.number = number;
            this.sequence = sequence;
            this.tag = tag;
            this.scale = scale;
            this.offset = offset;
        }
    }

    /** One uploaded test course (command 1528): its items as 1-based positions in the item list. */
    public static final class Course {
        public final int number;
        public final List<Integer> items;
        public final int id;
        public final String note;

        Course(int number, List<Integer> items, int id, String note) {
            this.number = number;
            this.items = items;
            this.id = id;
            this.note = note;
        }
    }

    /** Bytes per page of the two paged information blocks (1316, 1319), and of blocks 1313 and 1345. */
    private static final int BLOCK_SIZE = 16;

    // What the tester reports about itself. The app reads modelCode as the main firmware version.
    private String serialNumber = "LTA00000000001";
    private int modelCode = 0x0203;
    private int softwareVersion = 0x0103;
    private int hardwareVersion = 0x0100;

    // Settings the app writes and reads back.
    private boolean dateDisplayed = true;
    private int dateFormat = 1;
    private boolean temperatureCompensation = false;
    private boolean ecoMode = false;
    private int contrast = 3;
    private int electrostaticLevel = 1;
    private long clockOffset = 0;
    private final List<CourseItem> courseItems = new ArrayList<>();
    private final List<Course> courses = new ArrayList<>();

    // What the user does with the tester: the light the next swab gives, the self-test outcome, countdown length.
    private int rlu = 0;
    private boolean selfTestPassed = true;
    private int countdownSeconds = 10;
    private final List<Measurement> stored = new ArrayList<>();

    // Main firmware update in progress: version announced by 1265 {1, ver}, image received so far.
    private int newFirmwareVersion = -1;
    private final ByteArrayOutputStream firmwareImage = new ByteArrayOutputStream();
    private int nextFirmwareIndex = 0;

    // The BLE module update trigger came (data characteristic): the module restarts in its update mode.
    private boolean bleUpdateMode = false;

    private byte[] lastSent;
    private Runnable afterAck;

    /** Hands one frame to the app, as one notification or several. */
    protected abstract void deliver(byte[] frame);

    /** Runs the task later, after delayMillis, outside the caller's stack. */
    protected abstract void schedule(Runnable task, long delayMillis);

    /** Takes one whole frame written by the app and answers it. */
    public void receive(byte[] frame) {
        FrameParser parser = new FrameParser();
        int code = parser.findCommandCode(frame);
        if (code == -1) {
            return;
        }
        if (code == -2) {
            reply(1, null);
            return;
        }
        byte[] data = toBytes(parser.findPayload(code, frame));

        switch (code) {
            case 0:
                Runnable next = afterAck;
                afterAck = null;
                if (next != null) {
                    next.run();
                }
                break;
            case 1:
                if (lastSent != null) {
                    byte[] again = lastSent;
                    schedule(() -> transmit(again), 0);
                }
                break;

            // connect handshake
            case 978:
                reply(979, new byte[]{hi(modelCode), lo(modelCode), hi(softwareVersion), lo(softwareVersion)});
                break;
            case 1280: {
                byte[] info = new byte[18];
                Arrays.fill(info, (byte) ' ');
                byte[] serial = serialNumber.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(serial, 0, info, 0, Math.min(14, serial.length));
                info[14] = 0;
                info[15] = 0;
                info[16] = hi(hardwareVersion);
                info[17] = lo(hardwareVersion);
                reply(1281, info);
                break;
            }
            case 1312:
                reply(1313, new byte[BLOCK_SIZE]);
                break;
            case 1344:
                reply(1345, new byte[BLOCK_SIZE]);
                break;
            case 1315:
            case 1318: {
                byte[] page = new byte[1 + BLOCK_SIZE];
                page[0] = data.length > 0 ? data[0] : 0;
                reply(code + 1, page);
                break;
            }
            case 1040:
                if (data.length >= 5) {
                    clockOffset = unpackDate(data, 0).getTime() - System.currentTimeMillis();
                }
                reply(0, null);
                break;

            // measure: 0, then the countdown (257); once the app acknowledges it, the result (258) when it ends
            case 256:
                reply(0, null);
                reply(257, new byte[]{hi(countdownSeconds), lo(countdownSeconds)});
                afterAck = () -> schedule(this::sendResult, countdownSeconds * 1000L);
                break;

            // stored measurements: count, then one record per acknowledgement
            case 512:
                reply(513, new byte[]{hi(stored.size()), lo(stored.size())});
                break;
            case 514:
                sendRecord(new ArrayList<>(stored), 0);
                break;
            case 1120:
                stored.clear();
                reply(0, null);
                break;

            // self test: countdown (321), then the outcome (322, byte 6: 1 = fault found); cleaning countdown (327)
            case 320:
                reply(321, new byte[]{hi(countdownSeconds), lo(countdownSeconds)});
                afterAck = () -> schedule(() -> reply(322, new byte[]{0, 0, 0, 0, 0, 0, (byte) (selfTestPassed ? 0 : 1)}),
                        countdownSeconds * 1000L);
                break;
            case 326:
                reply(327, new byte[]{hi(countdownSeconds), lo(countdownSeconds)});
                break;

            // settings
            case 1088:
                dateDisplayed = first(data) == 1;
                reply(0, null);
                break;
            case 1089:
                reply(1090, new byte[]{(byte) (dateDisplayed ? 1 : 0)});
                break;
            case 1168:
                dateFormat = first(data);
                reply(0, null);
                break;
            case 1169:
                reply(1170, new byte[]{(byte) dateFormat});
                break;
            case 1072:
                temperatureCompensation = first(data) == 1;
                reply(0, null);
                break;
            case 1073:
                reply(1074, new byte[]{(byte) (temperatureCompensation ? 1 : 0)});
                break;
            case 1104:
                ecoMode = first(data) == 1;
                reply(0, null);
                break;
            case 1105:
                reply(1106, new byte[]{(byte) (ecoMode ? 1 : 0)});
                break;
            case 1026:
                contrast = first(data);
                reply(0, null);
                break;
            case 1024:
                reply(1025, new byte[]{(byte) contrast});
                break;
            case 821:
                electrostaticLevel = first(data);
                reply(0, null);
                break;
            case 818:
                reply(819, new byte[]{(byte) electrostaticLevel});
                break;

            // test courses: items first, then courses; item 1 / course 1 start a new list
            case 1525:
                if (data.length < 26) {
                    reply(2, null);
                    break;
                }
                if (data[0] == 1) {
                    courseItems.clear();
                    courses.clear();
                }
                courseItems.add(new CourseItem(data[0] & 0xFF, readInt(data, 1), ascii(data, 5, 12),
                        Float.intBitsToFloat(readInt(data, 17)), Float.intBitsToFloat(readInt(data, 21))));
                reply(0, null);
                break;
            case 1528: {
                if (data.length < 218) {
                    reply(2, null);
                    break;
                }
                if (data[0] == 1) {
                    courses.clear();
                }
                List<Integer> positions = new ArrayList<>();
                for (int i = 1; i <= 200 && data[i] != (byte) 0xFF; i++) {
                    positions.add(data[i] & 0xFF);
                }
                courses.add(new Course(data[0] & 0xFF, positions, readInt(data, 201), ascii(data, 205, 12)));
                reply(0, null);
                break;
            }

            // main firmware update
            case 1265:
                if (data.length >= 3 && data[0] == 1) {
                    newFirmwareVersion = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                    firmwareImage.reset();
                    nextFirmwareIndex = 0;
                    reply(0, null);
                } else if (data.length >= 3 && data[0] == 0 && newFirmwareVersion >= 0) {
                    byte[] image = firmwareImage.toByteArray();
                    int crc = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
                    if (new Checksum().calculate(image, 0, image.length) == crc) {
                        modelCode = newFirmwareVersion;
                        newFirmwareVersion = -1;
                        reply(0, null);
                        // the tester restarts on its new firmware, which drops the link
                        schedule(this::restart, 500);
                    } else {
                        newFirmwareVersion = -1;
                        reply(2, null);
                    }
                } else {
                    reply(2, null);
                }
                break;
            case 1266:
                reply(1267, new byte[]{(byte) (newFirmwareVersion >= 0 ? 1 : 0)});
                break;
            case 1264: {
                int index = data.length >= 4 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1;
                int inverse = data.length >= 4 ? ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) : -1;
                if (newFirmwareVersion < 0 || data.length != 516 || index != (nextFirmwareIndex & 0xFFFF)
                        || inverse != (~index & 0xFFFF)) {
                    reply(2, null);
                    break;
                }
                firmwareImage.write(data, 4, 512);
                nextFirmwareIndex++;
                reply(0, null);
                break;
            }

            default:
                reply(2, null);
                break;
        }
    }

    /**
     * Takes bytes written to the data characteristic. The BLE module update trigger (20 bytes: 00 01 at 10-11, the
     * Checksum of bytes 10..17 at 18-19) puts the module in its update mode; returns whether it came.
     */
    public boolean receiveData(byte[] data) {
        if (data.length != 20 || data[10] != 0 || data[11] != 1
                || new Checksum().calculate(data, 10, 18) != (((data[18] & 0xFF) << 8) | (data[19] & 0xFF))) {
            return false;
        }
        bleUpdateMode = true;
        return true;
    }

    /** Drops the link and comes back, as the tester does after a firmware update; nothing without a link. */
    protected void restart() {
    }

    /** Sends a status notification of the tester's own (0x0600-0x0608), e.g. 1536 {1} when the cover is open. */
    public void notifyStatus(int code, byte... data) {
        reply(code, data);
    }

    /** Measures now with the light set by setRlu, keeps the result and sends it (258). */
    private void sendResult() {
        Measurement m = new Measurement(getClock(), rlu);
        stored.add(m);
        byte[] result = new byte[41];
        System.arraycopy(packDate(m.date), 0, result, 0, 5);
        result[5] = (byte) (m.rlu >> 16);
        result[6] = (byte) (m.rlu >> 8);
        result[7] = (byte) m.rlu;
        writeInt(result, 8, Float.floatToIntBits(m.rlu));
        reply(258, result);
    }

    private void sendRecord(List<Measurement> records, int index) {
        if (index >= records.size()) {
            return;
        }
        Measurement m = records.get(index);
        byte[] record = new byte[61];
        record[0] = hi(index + 1);
        record[1] = lo(index + 1);
        System.arraycopy(packDate(m.date), 0, record, 2, 5);
        record[7] = (byte) (m.rlu >> 16);
        record[8] = (byte) (m.rlu >> 8);
        record[9] = (byte) m.rlu;
        writeInt(record, 10, Float.floatToIntBits(m.rlu));
        reply(516, record);
        afterAck = () -> sendRecord(records, index + 1);
    }

    private void reply(int code, byte[] data) {
        byte[] frame = frame(code, data);
        schedule(() -> transmit(frame), 0);
    }

    private void transmit(byte[] frame) {
        if (frame[3] != 0 || frame[4] != 1) {
            lastSent = frame;
        }
        deliver(frame);
    }

    /** A frame built by the app's PacketFactory, or by a plain Packet where the factory has none for the code. */
    static byte[] frame(int command, byte[] data) {
        Object packet = new PacketFactory().getPacket(command);
        if (packet instanceof Packet) {
            byte[] frame = ((Packet) packet).encode(data);
            if ((((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF)) == command) {
                return frame;
            }
        }
        // The factory keeps a 0x050F packet under 1345, so that code is encoded here.
        return new Packet() {
            {
                code = command;
            }
        }.encode(data);
    }

    // date packed as year, 4-bit month, 6-bit day, 6-bit hour, minute, second (as the app's buildTimestamp)
    static byte[] packDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return new byte[]{
                (byte) (c.get(Calendar.YEAR) % 100),
                (byte) (((c.get(Calendar.MONTH) + 1) << 4) | (day >> 2)),
                (byte) (((day & 3) << 6) | c.get(Calendar.HOUR_OF_DAY)),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND)};
    }

    static Date unpackDate(byte[] b, int at) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + (b[at] & 0xFF), ((b[at + 1] >> 4) & 0x0F) - 1,
                ((b[at + 1] & 0x0F) << 2) | ((b[at + 2] >> 6) & 0x03),
                b[at + 2] & 0x3F, b[at + 3] & 0xFF, b[at + 4] & 0xFF);
        return c.getTime();
    }

    private static byte[] toBytes(List<Byte> list) {
        if (list == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    private static int first(byte[] data) {
        return data.length > 0 ? data[0] & 0xFF : 0;
    }

    private static byte hi(int value) {
        return (byte) (value >> 8);
    }

    private static byte lo(int value) {
        return (byte) value;
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xFF) << 24) | ((b[at + 1] & 0xFF) << 16) | ((b[at + 2] & 0xFF) << 8) | (b[at + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 24);
        b[at + 1] = (byte) (value >> 16);
        b[at + 2] = (byte) (value >> 8);
        b[at + 3] = (byte) value;
    }

    private static String ascii(byte[] b, int at, int length) {
        return new String(b, at, length, StandardCharsets.US_ASCII).trim();
    }

    // --- what a test or the user sets on the tester, and reads back from it ---

    public String getSerialNumber() {
        return serialNumber;
    }

    /** 14 ASCII characters; the tester advertises itself as "Lumitester " + serial. */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getModelCode() {
        return modelCode;
    }

    /** The model code the app also takes as the main firmware version, e.g. 0x0203. */
    public void setModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public int getSoftwareVersion() {
        return softwareVersion;
    }

    /** Whether the BLE module waits in its update mode (it then advertises as "DfuLumitester"). */
    public boolean isBleUpdateMode() {
        return bleUpdateMode;
    }

    /** The BLE firmware version, e.g. 0x0103. */
    public void setSoftwareVersion(int softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public int getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(int hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /** The light (RLU) the next measurement reads. */
    public void setRlu(int rlu) {
        this.rlu = rlu;
    }

    /** Whether the next self test passes. */
    public void setSelfTestPassed(boolean selfTestPassed) {
        this.selfTestPassed = selfTestPassed;
    }

    /** Seconds of the measurement, self-test and cleaning countdowns. */
    public void setCountdownSeconds(int countdownSeconds) {
        this.countdownSeconds = countdownSeconds;
    }

    /** Puts a measurement in the tester's memory, as if it had been taken on the tester alone. */
    public void storeMeasurement(Date date, int rlu) {
        stored.add(new Measurement(date, rlu));
    }

    public List<Measurement> getStoredMeasurements() {
        return Collections.unmodifiableList(stored);
    }

    /** The tester's clock, as the app last set it. */
    public Date getClock() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    /** Sets the tester's clock, as if it had run off since the app last set it. */
    public void setClock(Date clock) {
        clockOffset = clock.getTime() - System.currentTimeMillis();
    }

    public boolean isDateDisplayed() {
        return dateDisplayed;
    }

    public int getDateFormat() {
        return dateFormat;
    }

    public boolean isTemperatureCompensation() {
        return temperatureCompensation;
    }

    public boolean isEcoMode() {
        return ecoMode;
    }

    public int getContrast() {
        return contrast;
    }

    public int getElectrostaticLevel() {
        return electrostaticLevel;
    }

    public List<CourseItem> getCourseItems() {
        return Collections.unmodifiableList(courseItems);
    }

    public List<Course> getCourses() {
        return Collections.unmodifiableList(courses);
    }
}
