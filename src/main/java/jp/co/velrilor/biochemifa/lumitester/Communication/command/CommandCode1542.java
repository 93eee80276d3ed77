/*
 * Packet subclass that sets code to 0x0606, which is decimal 1542.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1542 extends Packet {
	public CommandCode1542() {
		code = 0x0606;
	}
}
