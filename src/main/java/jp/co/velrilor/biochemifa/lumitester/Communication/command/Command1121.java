package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 1121 のパケット
 */
public class Command1121 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command1121(){ this.code=1121; };
}
