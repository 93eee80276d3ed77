/*
 * Packet subclass that sets code to decimal 1525, which is 0x05F5.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1525 extends Packet {
	public CommandCode1525() {
		code = 1525;
	}
}
