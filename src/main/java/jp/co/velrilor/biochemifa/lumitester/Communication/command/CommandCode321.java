/*
 * Packet subclass that sets code to 0x0141, which is decimal 321.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode321 extends Packet {
	public CommandCode321() {
		code = 0x0141;
	}
}
