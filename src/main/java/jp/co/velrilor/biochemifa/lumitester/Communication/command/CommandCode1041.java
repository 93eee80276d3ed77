/*
 * Packet subclass whose constructor sets the inherited code field to 1041.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1041 extends Packet {		// 0x0411
	public CommandCode1041() {
		code = 0x0411;
	}
}
