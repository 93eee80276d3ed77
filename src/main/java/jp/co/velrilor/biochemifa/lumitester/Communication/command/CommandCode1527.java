/*
 * Packet subclass that sets code to decimal 1527, which is 0x05F7.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1527 extends Packet {
	public CommandCode1527() {
		code = 1527;
	}
}
