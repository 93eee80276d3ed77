/*
 * Packet subclass that sets code to 0x0120, which is decimal 288.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode288 extends Packet {
	public CommandCode288() {
		code = 0x0120;
	}
}
