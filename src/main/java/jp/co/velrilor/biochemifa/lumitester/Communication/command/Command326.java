package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 326 のパケット
 */
public class Command326 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command326(){ this.code = 326; };
}
