/*
 * Packet subclass that sets code to 0x0470, which is decimal 1136.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1136 extends Packet {
	public CommandCode1136() {
		code = 0x0470;
	}
}
