/*
 * Packet subclass that sets code to 0x0102, which is decimal 258.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode258 extends Packet {
	public CommandCode258() {
		code = 0x0102;
	}
}
