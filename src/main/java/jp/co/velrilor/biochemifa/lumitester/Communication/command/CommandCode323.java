/*
 * Packet subclass that sets code to 0x0143, which is decimal 323.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode323 extends Packet {
	public CommandCode323() {
		code = 0x0143;
	}
}
