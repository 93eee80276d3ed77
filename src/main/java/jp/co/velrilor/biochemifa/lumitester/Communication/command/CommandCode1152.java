/*
 * Packet subclass that sets code to 0x0480, which is decimal 1152.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1152 extends Packet {
	public CommandCode1152() {
		code = 0x0480;
	}
}
