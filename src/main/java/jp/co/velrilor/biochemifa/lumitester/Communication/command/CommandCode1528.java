/*
 * Packet subclass that sets code to decimal 1528, which is 0x05F8.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1528 extends Packet {
	public CommandCode1528() {
		code = 1528;
	}
}
