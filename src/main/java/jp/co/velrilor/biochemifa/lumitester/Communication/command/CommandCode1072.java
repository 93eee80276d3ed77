/*
 * Packet subclass whose constructor sets the inherited code field to 1072.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1072 extends Packet {	// 0x0430
	public CommandCode1072() {
		code = 0x0430;
	}
}
