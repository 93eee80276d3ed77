package jp.co.velrilor.biochemifa.lumitester.Communication.command;

/**
 * 指令コード 1153 のパケット
 */
public class Command1153 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command1153(){ this.code=1153; };
}
