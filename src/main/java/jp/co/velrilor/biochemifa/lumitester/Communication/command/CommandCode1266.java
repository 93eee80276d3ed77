/*
 * Packet subclass that sets code to 0x04F2, which is decimal 1266.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1266 extends Packet {
	public CommandCode1266() {
		code = 0x04F2;
	}
}
