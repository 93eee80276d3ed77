/*
 * Packet subclass that sets code to 0x0600, which is decimal 1536.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1536 extends Packet {
	public CommandCode1536() {
		code = 0x0600;
	}
}
