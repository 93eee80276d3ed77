package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 328 のパケット
 */
public class Command328 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command328(){ this.code = 328; };
}
