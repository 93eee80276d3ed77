package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 *  指令コード 817 のパケット
 */
public class Command817 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command817(){ this.code = 817; };
}
