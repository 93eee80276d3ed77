/*
 * Packet subclass that sets code to decimal 1526, which is 0x05F6.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1526 extends Packet {
	public CommandCode1526() {
		code = 1526;
	}
}
