package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 327 のパケット
 */
public class Command327 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command327(){ this.code = 327; };
}
