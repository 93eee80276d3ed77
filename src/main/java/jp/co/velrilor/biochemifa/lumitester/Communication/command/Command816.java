package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 *  指令コード 816 のパケット
 */
public class Command816 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command816(){ this.code = 816; };
}
