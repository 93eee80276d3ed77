package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 818 のパケット
 */
public class Command818 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command818(){ this.code = 818; };
}
