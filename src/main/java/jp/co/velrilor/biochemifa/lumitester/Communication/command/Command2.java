package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 *  指令コード 2 のパケット
 */
public class Command2 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command2(){ this.code=2; };
}
