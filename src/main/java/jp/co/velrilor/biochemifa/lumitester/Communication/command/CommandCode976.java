/*
 * Packet subclass that sets code to 0x03D0, which is decimal 976.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode976 extends Packet {
	public CommandCode976() {
		code = 0x03D0;
	}
}
