/*
 * Packet subclass that sets code to 0x04F3, which is decimal 1267.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1267 extends Packet {
	public CommandCode1267() {
		code = 0x04F3;
	}
}
