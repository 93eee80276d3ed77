/*
 * Packet subclass that sets code to 0x0122, which is decimal 290.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode290 extends Packet {
	public CommandCode290() {
		code = 0x0122;
	}
}
