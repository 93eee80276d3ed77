/*
 * Packet subclass whose constructor sets the inherited code field to 1026.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1026 extends Packet {		// 0x0402
	public CommandCode1026() {
		code = 0x0402;
	}
}
