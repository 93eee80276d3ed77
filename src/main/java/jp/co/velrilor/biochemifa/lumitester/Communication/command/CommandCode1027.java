/*
 * Packet subclass that sets code to 0x0403, which is decimal 1027.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1027 extends Packet {
	public CommandCode1027() {
		code = 0x0403;
	}
}
