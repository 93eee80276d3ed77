/*
 * Packet subclass that sets code to decimal 1523, which is 0x05F3.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1523 extends Packet {
	public CommandCode1523() {
		code = 1523;
	}
}
