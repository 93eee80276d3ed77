/*
 * Packet subclass whose constructor sets the inherited code field to 1043.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1043 extends Packet {		// 0x0413
	public CommandCode1043() {
		code = 0x0413;
	}
}
