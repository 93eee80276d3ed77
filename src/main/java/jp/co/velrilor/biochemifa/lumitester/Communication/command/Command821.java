package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 821 のパケット
 */
public class Command821 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command821(){ this.code = 821; };
}
