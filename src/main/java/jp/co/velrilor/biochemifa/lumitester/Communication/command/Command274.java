package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 *  指令コード 274 のパケット
 */
public class Command274 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command274(){ this.code=274; };
}
