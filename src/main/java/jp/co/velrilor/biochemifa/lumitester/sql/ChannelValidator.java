package jp.co.velrilor.biochemifa.lumitester.sql;

/**
 * Decides from the tester's model code (its main firmware version) whether the connected tester
 * supports channels: test courses, whose step number comes back as the channel of each result.
 */
public class ChannelValidator {
    /**
     * The first main firmware version, 0x0121, with the newer command set.
     */
    private static final int CHANNEL_MODEL_CODE = 289;

    /**
     * True when the tester accepts test courses and its result frames carry the channel and blank
     * fields.
     */
    public static boolean isValid(int modelCode) {
        // Any later firmware, such as 0x0122 (290), also counts; a code below 289 means the tester
        // has no channels.
        return modelCode >= CHANNEL_MODEL_CODE;
    }
}
