package jp.co.velrilor.biochemifa.lumitester.sql;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Expands the main firmware file, an Intel HEX text, into the binary image that is sent to the
 * tester in 512-byte blocks.
 */
public class FirmwareDecoder {
    private static final int BLOCK_SIZE = 512;

    /**
     * Decodes the first length bytes of raw. The image starts at the lowest address in the file;
     * gaps and the tail up to the next multiple of 512 bytes are filled with 0xFF. A malformed
     * record, a bad record checksum or a missing end-of-file record throws IOException.
     */
    public static byte[] decode(byte[] raw, int length) throws IOException {
        if (raw == null || length <= 0) {
            throw new IOException("no firmware data");
        }
        // Only the first length bytes are read, so raw may be a larger buffer.
        String text = new String(raw, 0, length, Charset.forName("US-ASCII"));
        TreeMap<Long, byte[]> blocks = new TreeMap<Long, byte[]>();
        long base = 0;
        boolean ended = false;

        // Accepts CRLF, LF or CR line ends.
        for (String line : text.split("\r\n|\n|\r")) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            byte[] record = parseRecord(line);
            int count = record[0] & 0xFF;
            // The 16-bit address is big-endian and is offset by the base from the last 02 or 04
            // record.
            int address = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
            int type = record[3] & 0xFF;
            if (type == 0x00) {
                // A later data record at the same address replaces the earlier one.
                blocks.put(base + address, Arrays.copyOfRange(record, 4, 4 + count));
            } else if (type == 0x01) {
                ended = true;
                // Anything after the end record is ignored.
                break;
            } else if (type == 0x02 || type == 0x04) {
                if (count != 2) {
                    throw new IOException("bad address record: " + line);
                }
                long value = ((record[4] & 0xFF) << 8) | (record[5] & 0xFF);
                // 02 gives a segment (address / 16), 04 the upper 16 bits of the address.
                base = (type == 0x02) ? value << 4 : value << 16;
            }
            // 03 and 05 hold a start address, which is not part of the image.
        }
        if (!ended || blocks.isEmpty()) {
            throw new IOException("firmware has no data or no end record");
        }

        long start = blocks.firstKey();
        long end = start;
        for (Map.Entry<Long, byte[]> entry : blocks.entrySet()) {
            end = Math.max(end, entry.getKey() + entry.getValue().length);
        }
        // Rounds up to whole blocks: data from 0x8000 to 0x8300 spans 768 bytes and gives a
        // 1024-byte image.
        long size = (end - start + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        byte[] image = new byte[(int) size];
        Arrays.fill(image, (byte) 0xFF);
        for (Map.Entry<Long, byte[]> entry : blocks.entrySet()) {
            byte[] data = entry.getValue();
            // Entries come in ascending address order, so where records overlap, the higher
            // record's bytes win.
            System.arraycopy(data, 0, image, (int) (entry.getKey() - start), data.length);
        }
        return image;
    }

    /**
     * Turns ":LLAAAATTDD..CC" into its bytes (count, address, type, data, checksum) after checking
     * the length and the checksum.
     */
    private static byte[] parseRecord(String line) throws IOException {
        // The shortest record is ':' plus 10 hex digits for count, address, type and checksum; an
        // odd total length means whole bytes.
        if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
            throw new IOException("bad record: " + line);
        }
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        try {
            for (int i = 0; i < record.length; i++) {
                int value = Integer.parseInt(line.substring(1 + i * 2, 3 + i * 2), 16);
                record[i] = (byte) value;
                sum += value;
            }
        } catch (NumberFormatException e) {
            throw new IOException("bad record: " + line);
        }
        // The count must match the data length, and all bytes including the checksum must sum to 0
        // modulo 256.
        if (record.length != (record[0] & 0xFF) + 5 || (sum & 0xFF) != 0) {
            throw new IOException("bad record: " + line);
        }
        return record;
    }
}
