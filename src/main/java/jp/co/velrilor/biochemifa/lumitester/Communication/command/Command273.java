package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 *  指令コード 273 のパケット
 */
public class Command273 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command273(){ this.code=273; };
}
