/*
 * Packet subclass that sets code to 0x0605, which is decimal 1541.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1541 extends Packet {
	public CommandCode1541() {
		code = 0x0605;
	}
}
