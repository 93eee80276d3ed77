/*
 * Packet subclass that sets code to 0x0471, which is decimal 1137.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1137 extends Packet {
	public CommandCode1137() {
		code = 0x0471;
	}
}
