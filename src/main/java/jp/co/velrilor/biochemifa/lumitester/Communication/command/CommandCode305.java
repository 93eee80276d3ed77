/*
 * Packet subclass that sets code to 0x0131, which is decimal 305.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode305 extends Packet {
	public CommandCode305() {
		code = 0x0131;
	}
}
