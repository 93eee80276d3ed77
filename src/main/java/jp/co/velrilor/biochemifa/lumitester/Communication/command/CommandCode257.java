/*
 * Packet subclass that sets code to 0x0101, which is decimal 257.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode257 extends Packet {
	public CommandCode257() {
		code = 0x0101;
	}
}
