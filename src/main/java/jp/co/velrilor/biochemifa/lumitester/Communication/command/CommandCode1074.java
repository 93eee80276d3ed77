/*
 * Packet subclass whose constructor sets the inherited code field to 1074.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1074 extends Packet {		// 0x0432
	public CommandCode1074() {
		code = 0x0432;
	}
}
