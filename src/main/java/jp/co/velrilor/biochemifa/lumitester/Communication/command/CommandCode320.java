/*
 * Packet subclass that sets code to 0x0140, which is decimal 320.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode320 extends Packet {
	public CommandCode320() {
		code = 0x0140;
	}
}
