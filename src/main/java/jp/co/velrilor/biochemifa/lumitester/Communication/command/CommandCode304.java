/*
 * Packet subclass that sets code to 0x0130, which is decimal 304.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode304 extends Packet {
	public CommandCode304() {
		code = 0x0130;
	}
}
