/*
 * Packet subclass that sets code to 0x0144, which is decimal 324.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode324 extends Packet {
	public CommandCode324() {
		code = 0x0144;
	}
}
