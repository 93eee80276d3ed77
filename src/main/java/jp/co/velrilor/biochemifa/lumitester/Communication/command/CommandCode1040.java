/*
 * Packet subclass whose constructor sets the inherited code field to 1040.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1040 extends Packet {		// 0x0410
	public CommandCode1040() {
		code = 0x0410;
	}
}
