/*
 * Packet subclass that sets code to 0x0100, which is decimal 256.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode256 extends Packet {
	public CommandCode256() {
		code = 0x0100;
	}
}
