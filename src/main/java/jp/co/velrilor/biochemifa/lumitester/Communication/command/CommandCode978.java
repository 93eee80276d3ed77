/*
 * Packet subclass that sets code to 0x03D2, which is decimal 978.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode978 extends Packet {
	public CommandCode978() {
		code = 0x03D2;
	}
}
