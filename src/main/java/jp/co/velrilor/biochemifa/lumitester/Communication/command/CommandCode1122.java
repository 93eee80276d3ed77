/*
 * Packet subclass that sets code to 0x0462, which is decimal 1122.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1122 extends Packet {
	public CommandCode1122() {
		code = 0x0462;
	}
}
