/*
 * Packet subclass that sets code to 0x0460, which is decimal 1120.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1120 extends Packet {
	public CommandCode1120() {
		code = 0x0460;
	}
}
