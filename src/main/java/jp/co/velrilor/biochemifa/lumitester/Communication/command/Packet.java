/*
 * Builds one outgoing frame: 0xA5, a big-endian size, the code set by the subclass, the payload
 * and a big-endian checksum. encode keeps each piece in the fields and returns the frame field
 * itself, which is a new array on every call.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * パケット
 * パケットを組み立てる
 */
public class Packet
{
    /**
     * フレームヘッダ
     */
    protected byte header;

    /**
     * パケットサイズ
     */
    protected int length;

    /**
     * 指令コード
     */
    protected int code;

    /**
     * パケットデータ
     */
    protected byte[] data;

    /**
     * チェックサム
     */
    protected int checksum;

    /**
     * フレーム
     * パケットを組み立てたもの
     */
    protected byte[] frame;

    /**
     * コンストラクタ
     */
    public Packet()
    {
        this.header = (byte)0xA5;
    }

    /**
     * パケットを組み立てる
     * @param payload ペイロード
     * @return 組み立てたパケット
     */
    public byte[] encode(byte[] payload)
    {
        // The checksum runs from index 1, which excludes the header, with frame.length-2 as the
        // end argument. Its low 16 bits fill the last two bytes.
        Checksum checker = new Checksum();

        // パケットデータ
        int len = (payload!=null)? payload.length: 0;
        this.data = new byte[len];
        for (int i=0; i<len; i++)
        {
            this.data[i] = payload[i];
        }

        // フレーム
        this.frame = new byte[this.data.length+7];

        // パケットサイズ
        this.length = this.data.length+3+1;

        // パケットヘッダ
        this.frame[0] = this.header;
        // Size counts code, payload and checksum: a 3-byte payload gives length 7 (bytes 0x00,
        // 0x07) in a 10-byte frame.
        this.frame[1] = (byte) (this.length >> 8);
        this.frame[2] = (byte) this.length;

        // 指令コード
        this.frame[3] = (byte) (this.code >> 8);
        this.frame[4] = (byte) (this.code);

        // パケットデータ
        System.arraycopy(this.data, 0, this.frame, 5, this.data.length);

        // チェックサム
        this.checksum = checker.calculate(this.frame, 1, this.frame.length-2);

        // フレーム：チェックサム
        this.frame[this.frame.length-2] = (byte)(this.checksum >> 8);
        this.frame[this.frame.length-1] = (byte)(this.checksum);

        return this.frame;
    }
}
