/*
 * Packet subclass whose code, written as hex 0x0133, equals decimal 307.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class Command307 extends Packet
{
    /**
     * コンストラクタ
     */
    public Command307(){ this.code = 0x0133; };
}
