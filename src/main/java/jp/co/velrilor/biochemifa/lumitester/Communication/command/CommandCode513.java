/*
 * Packet subclass that sets code to decimal 513, which is 0x0201.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode513 extends Packet {
	public CommandCode513() {
		code = 513;
	}
}
