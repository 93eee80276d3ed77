package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 1058 のパケット
 */
public class Command1058 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command1058(){ this.code=1058; };
}
