/*
 * Packet subclass that fixes the command code to 820 for encoding.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 820 のパケット
 */
public class Command820 extends Packet {
    /**
     * コンストラクタ
     */
    public Command820() {
        this.code = 820;
    }
}
