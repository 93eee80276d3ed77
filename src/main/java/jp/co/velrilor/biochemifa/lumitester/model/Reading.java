package jp.co.velrilor.biochemifa.lumitester.model;

/**
 * A member of the user's group: a row of m_group_user. In the analysis screens it is a selectable user.
 */
public class Reading implements Cloneable {

    /** Login user (login_user_seq). */
    private int channel;

    /** User (user_seq). */
    private int gain;

    /** Authority, 1 for the owner (authority). */
    private int offset;

    /** User name (user_name). */
    private String label;

    /**
     * Copy of the member.
     * @return Reading instance
     */
    public Reading copy() throws CloneNotSupportedException {
        // Every field is an int or a String, so a shallow clone shares nothing that can change.
        // The class implements Cloneable, so the exception is never thrown here.
        return (Reading) super.clone();
    }

    /**
     * Getter of channel.
     * @return channel
     */
    public int getChannel() { return channel; }

    /**
     * Setter of channel.
     * @param channel
     */
    public void setChannel(int channel) { this.channel = channel; }

    /**
     * Getter of gain.
     * @return gain
     */
    public int getGain() { return gain; }

    /**
     * Setter of gain.
     * @param gain
     */
    public void setGain(int gain) { this.gain = gain; }

    /**
     * Getter of offset.
     * @return offset
     */
    public int getOffset() { return offset; }

    /**
     * Setter of offset.
     * @param offset
     */
    public void setOffset(int offset) { this.offset = offset; }

    /**
     * Getter of label.
     * @return label
     */
    public String getLabel() { return label; }

    /**
     * Setter of label.
     * @param label
     */
    public void setLabel(String label) { this.label = label; }
}
