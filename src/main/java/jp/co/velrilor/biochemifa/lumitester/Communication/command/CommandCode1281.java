/*
 * Packet subclass that sets code to 0x0501, which is decimal 1281.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1281 extends Packet {
	public CommandCode1281() {
		code = 0x0501;
	}
}
