/*
 * Packet subclass that sets code to 0x0500, which is decimal 1280.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1280 extends Packet {
	public CommandCode1280() {
		code = 0x0500;
	}
}
