package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 1057 のパケット
 */
public class Command1057 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command1057(){ this.code=1057; };
}
