package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 1154 のパケット
 */
public class Command1154 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command1154(){ this.code=1154; };
}
