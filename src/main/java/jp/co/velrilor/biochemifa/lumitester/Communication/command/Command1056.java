package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 1056 のパケット
 */
public class Command1056 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command1056(){ this.code=1056; };
}
