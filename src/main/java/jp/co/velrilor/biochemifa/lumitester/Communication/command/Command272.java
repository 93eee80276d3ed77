package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 *  指令コード 272 のパケット
 */
public class Command272 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command272(){ this.code=272; };
}
