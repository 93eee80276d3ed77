/*
 * Packet subclass that sets code to decimal 1524, which is 0x05F4.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1524 extends Packet {
	public CommandCode1524() {
		code = 1524;
	}
}
