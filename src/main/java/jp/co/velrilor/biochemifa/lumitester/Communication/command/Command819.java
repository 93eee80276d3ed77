package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 *  指令コード 819 のパケット
 */
public class Command819 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command819(){ this.code=819; };
}
