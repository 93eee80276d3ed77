/*
 * Packet subclass whose constructor sets the inherited code field to 928.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode928 extends Packet {		// 0x03A0
	public CommandCode928() {
		code = 0x03A0;
	}
}
