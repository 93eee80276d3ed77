package jp.co.velrilor.biochemifa.lumitester.Communication.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;

/** Frames built for the tester are read back by FrameParser; a damaged frame is refused. */
public class FrameRoundTripTest {
    private final FrameParser parser = new FrameParser();

    @Test
    public void checksumIsCrc16CcittFalse() {
        // Standard check value of CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF).
        byte[] text = "x123456789".getBytes(StandardCharsets.US_ASCII);
        // The leading 'x' is skipped: the third argument is an end index, so the sum covers the
        // nine bytes "123456789" at indexes 1 to 9.
        assertEquals(0x29B1, new Checksum().calculate(text, 1, text.length));
    }

    @Test
    public void encodedFrameReadsBackAndFlippedByteIsRefused() {
        // 0xA5 inside the data, bytes with the high bit set and a size whose low byte is above
        // 0x7F (204) must not confuse the parser.
        byte[] payload = new byte[200];
        for (int i = 0; i < payload.length; i++) {
            // Starts at 0xA5 and steps by 7, wrapping modulo 256 (i = 13 gives 0x00), so the data
            // mixes 0xA5, low bytes and high-bit bytes.
            payload[i] = (byte) (0xA5 + 7 * i);
        }
        byte[] frame = parser.encodeCommand(0x0401, payload);
        // Seven bytes of framing around the data: 200 bytes of data make a 207-byte frame.
        assertEquals(payload.length + 7, frame.length);
        // The checksum skips the first byte and the last two. For 207 bytes it covers indexes 1 to
        // 204, and it is stored high byte first at indexes 205 and 206.
        int crc = new Checksum().calculate(frame, 1, frame.length - 2);
        assertEquals(crc, ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF));

        assertEquals(0x0401, parser.findCommandCode(frame));
        ArrayList<Byte> back = parser.findPayload(0x0401, frame);
        assertEquals(payload.length, back.size());
        for (int i = 0; i < payload.length; i++) {
            assertEquals(payload[i], (byte) back.get(i));
        }

        // Index 6 lies inside the checksummed range, so a single flipped bit must break the CRC.
        frame[6] ^= 0x01;
        // A checksum failure is reported as -2, and findPayload gives null rather than an empty
        // list.
        assertEquals(-2, parser.findCommandCode(frame));
        assertNull(parser.findPayload(0x0401, frame));
    }

    @Test
    public void everyRegisteredPacketCarriesItsOwnCode() {
        PacketFactory factory = new PacketFactory();
        int count = 0;
        // Probes every code up to 0x0608, so a packet registered above it is neither counted nor
        // checked.
        for (int code = 0; code <= 0x0608; code++) {
            if (factory.getPacket(code) == null) {
                continue;
            }
            count++;
            if (code == 1345) {
                // A device reply (handshake block 2) the app only parses, never encodes; the factory
                // keeps a CommandCode1295 prototype under this key.
                continue;
            }
            // A frame without data, as LumiTesterLink sends for 0x0001.
            byte[] frame = parser.encodeCommand(code, null);
            assertEquals("code " + code, code, parser.findCommandCode(frame));
            // A frame without data reads back as an empty list, not null.
            assertEquals("code " + code, 0, parser.findPayload(code, frame).size());
        }
        // The count includes 1345, which is counted before it is skipped.
        assertEquals("packets reachable through getPacket", 105, count);
    }
}
