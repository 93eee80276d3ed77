/*
 * Finds frames in received byte buffers and builds frames for sending. A frame is 0xA5, a two-byte
 * big-endian size, a two-byte big-endian command code, the payload and a two-byte big-endian
 * checksum. findPayload and findCommandCode run the same eight-state machine, one byte per step,
 * and compare a Checksum result with the received checksum. encodeCommand goes the other way
 * through PacketFactory and Packet.encode, and no state is kept between calls.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

import java.util.ArrayList;

public class FrameParser
{

    public FrameParser(){}

    /**
     * Returns the payload of the first frame with the requested code whose checksum verifies, or
     * an empty list for such a frame of size 4. Returns null if the buffer ends before such a
     * frame is complete.
     */
    public ArrayList<Byte> findPayload(int commandCode, byte[] inBuffer)
    {
        ArrayList<Byte> payload = new ArrayList<>();

        byte state = 0;
        int  receivedBytes = 0;
        int  packetLength = 0;
        int  packetStart = 0;
        int  packetEnd = 0;
        short checksumCalc=0;
        short checksumReceived=0;
        short file_recv_no = 0;
        Checksum checker;

        for(int i=0; i<inBuffer.length; i++)
        {
            switch (state)
            {
                case 0:	//wait _packet_start char
                {
                    if (inBuffer[i] == (byte)0xA5)
                    {
                        state = (byte) (state+1);
                        receivedBytes = 0;                      //クリア
                    }
                }
                break;

                case 1:	//wait_packet_size:
                {
                    packetLength = 0;
                    // Masking with 0xFFFF removes sign extension: byte 0x80 gives -128<<8 =
                    // 0xFFFF8000, which becomes 0x8000.
                    packetLength = ((inBuffer[i] << 8)&0xFFFF);        //ビックエンディアン
                    state = (byte) (state+1);
                    // packetStart is the first size byte, so the header is left out of the
                    // checksum, as in Packet.encode, which starts at index 1.
                    packetStart = i;
                }
                break;

                case 2:	//_packet_size2:
                {
                    packetLength |= (inBuffer[i] & 0xFF);            //ビックエンディアン
                    state = (byte) (state+1);
                }
                break;

                case 3:	//_packet_code1:
                {
                    file_recv_no = (short)((inBuffer[i]<<8)&0xFFFF);                    //ビッグエンディアン
                    state = (byte) (state+1);
                    receivedBytes++;
                }
                break;

                case 4: //_packet_char1:
                {
                    file_recv_no |= inBuffer[i]& 0xFF;
                    receivedBytes++;
                    // 指令コードが一致しない場合はヘッダから探し直す
                    if (commandCode != file_recv_no){
                        // Scanning resumes at the next byte, which is the skipped frame's first
                        // payload byte, so its payload and checksum bytes are searched for 0xA5
                        // like any other bytes.
                        state = 0;
                    }else if (packetLength==4){		//データが無い場合
                        state = (byte) (state + 2);
                        packetEnd=i;
                    }else{
                        state = (byte) (state + 1);
                    }
                }
                break;

                case 5: //ペイロードの取得
                {
                    byte PayloadByte = (byte)inBuffer[i];
                    payload.add(PayloadByte);
                    receivedBytes++;

                    // receivedBytes already holds the 2 code bytes, and size counts code, payload
                    // and checksum, so this fires on the last payload byte. Example: size 7 means
                    // 3 payload bytes, and receivedBytes goes 3, 4, 5 and stops at 5.
                    if(receivedBytes >= packetLength-2){
                        state++;
                        packetEnd=i;
                    }
                }
                break;

                case 6:
                {
                    checksumReceived = (short) ((short) (inBuffer[i] << 8)&0xFFFF);    //ビックエンディアン
                    state = (byte) (state+1);
                }
                break;

                case 7:
                {
                    checksumReceived = (short) ((short) (checksumReceived|(inBuffer[i]&0xFF)));   //ビックエンディアン
                    checker = new Checksum();
                    // The bounds are the first size byte and the first checksum byte
                    // (packetEnd+1), the same as Packet.encode's 1 and frame.length-2. The int
                    // result is cut to its low 16 bits for the short comparison.
                    checksumCalc = (short) checker.calculate(inBuffer, packetStart, packetEnd+1);

                    if(checksumCalc==checksumReceived){
                        return payload;
                    }else{
                        // The collected payload is dropped so a later matching frame starts from
                        // an empty list.
                        payload.clear();
                        state = 0;
                        break;
                    }
                }

                default:
                    break;
            }
        }

        return null;
    }

    /**
     * 指定したフレームの指令コードを取得
     * @param frame フレーム
     * @return 指令コード
     */
    public short findCommandCode(byte[] frame)
    {
        // パケットのステータス
        byte state = 0;

        // パケットサイズ
        int packetSize = 0;

        // パケットの開始位置
        int packetStart = 0;

        // パケットの終了位置
        int packetEnd = 0;

        //パケット内データのサイズ
        int receivedBytes = 0;

        // 指令コード
        short code=0;

        // 受信チェックサム
        short receiveCheckSum=0;

        // Unlike findPayload, any code is accepted and the first frame locked onto decides the
        // result: its code on a good checksum, -2 on a bad one. It returns -1 if there is no 0xA5
        // or the buffer ends mid-frame.
        for (int i=0; i<frame.length; i++)
        {
            switch (state)
            {
                case 0: // ヘッダ
                {
                    if(frame[i]==(byte)0xA5)
                    {
                        state = (byte) (state+1);
                        receivedBytes = 0;                      //クリア
                    }
                }
                break;

                case 1: // パケットサイズ(1)
                {
                    packetSize = 0;
                    packetSize |= ((frame[i]<<8)&0xFFFF);        //ビックエンディアン
                    state = (byte) (state+1);
                    packetStart = i;
                }
                break;

                case 2: // パケットサイズ(2)
                {
                    packetSize |= (frame[i]&0xFF);            //ビックエンディアン
                    state = (byte) (state+1);
                }
                break;

                case 3: // 指令コード(1)
                {
                    code = (short)((frame[i]<<8)&0xFFFF);                    //ビッグエンディアン
                    state = (byte) (state+1);
                    receivedBytes++;
                }
                break;

                case 4: // 指令コード(2)
                {
                    code |= frame[i]&0xFF;

                    receivedBytes++;

                    if (packetSize==4) //データが無い場合
                    {
                        state = (byte) (state + 2);
                        packetEnd=i;
                    }
                    else
                    {
                        state = (byte) (state + 1);
                    }
                }
                break;

                case 5: // パケットデータ(1)～(n)
                {
                    // Payload bytes are counted but not kept; the end test is the same
                    // packetSize-2 as findPayload's.
                    receivedBytes++;

                    if(receivedBytes>=packetSize-2)
                    {
                        state++;
                        packetEnd=i;
                    }
                }
                break;

                case 6: // チェックサム(1)
                {
                    receiveCheckSum = (short)((short)(frame[i]<<8)&0xFFFF);    //ビックエンディアン
                    state = (byte) (state+1);
                }
                break;

                case 7: // チェックサム(2)
                    receiveCheckSum = (short) ((short) (receiveCheckSum|(frame[i]&0xFF)));   //ビックエンディアン

                    // チェックサムを計算
                    Checksum checker = new Checksum();
                    // The pre-increment makes the end bound the first checksum byte, matching
                    // findPayload's packetEnd+1.
                    short checkSum = (short) checker.calculate(frame, packetStart, ++packetEnd);

                    if (checkSum==receiveCheckSum)
                    {
                        return code;
                    }
                    else
                    {
                        // チェックサム不一致
                        return -2;
                    }
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * 指定した指令コードを送信するためのエンコードを行う
     * @param commandCode コマンドコード
     * @param payload ペイロード
     * @return コマンドに対応した送信バイト列
     */
    public byte[] encodeCommand(int commandCode, byte[] payload)
    {
        byte[] output = null;
        // A new PacketFactory, with all its maps, is built on each call, so the Packet encoded
        // here is not shared with earlier calls. An unregistered code leaves output null.
        Object packet = (new PacketFactory()).getPacket((int) commandCode);

        if(packet != null)
        {
            output = ((Packet) packet).encode(payload);
        }

        return output;
    }
}
