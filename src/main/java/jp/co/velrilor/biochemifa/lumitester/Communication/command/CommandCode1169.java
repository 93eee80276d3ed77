/*
 * Packet subclass whose constructor sets the inherited code field to 1169.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1169 extends Packet {// 0x0491
	public CommandCode1169() {
		code = 0x0491;
	}
}
