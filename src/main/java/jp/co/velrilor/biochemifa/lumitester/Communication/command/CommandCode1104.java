/*
 * Packet subclass whose constructor sets the inherited code field to 1104.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1104 extends Packet {	// 0x0450
	public CommandCode1104() {
		code = 0x0450;
	}
}
