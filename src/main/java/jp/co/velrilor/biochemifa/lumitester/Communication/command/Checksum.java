package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * チェックサム
 * CRC-16 (多項式 0x1021, 初期値 0xFFFF) を計算する
 */
public class Checksum
{
    /**
     * チェックサムを計算する
     * @param data データ
     * @param from 開始位置
     * @param to 終了位置（この位置は含まない）
     * @return CRC-16（下位16ビット）
     */
    public int calculate(byte[] data, int from, int to)
    {
        int crc = 0xFFFF;
        for (int i=from; i<to; i++)
        {
            // Masking with 0xFF stops negative bytes from sign-extending before the byte is put
            // into the top eight bits.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit=0; bit<8; bit++)
            {
                crc = ((crc & 0x8000) != 0)? (crc << 1) ^ 0x1021: (crc << 1);
            }
        }
        // Shifting pushes bits above bit 15, so only the low 16 are returned.
        return crc & 0xFFFF;
    }
}
