/*
 * Packet subclass that sets code to decimal 1090, which is 0x0442.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1090 extends Packet {
	public CommandCode1090() {
		code = 1090;
	}
}
