/*
 * Packet subclass that sets code to 0x0400, which is 1024 in decimal.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1024 extends Packet {
	public CommandCode1024() {
		code = 0x0400;
	}
}
