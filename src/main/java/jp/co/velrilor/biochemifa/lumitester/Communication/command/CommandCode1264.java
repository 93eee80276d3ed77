/*
 * Packet subclass that sets code to 0x04F0, which is decimal 1264.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1264 extends Packet {
	public CommandCode1264() {
		code = 0x04F0;
	}
}
