/*
 * Packet subclass that sets code to 0x0401, which equals decimal 1025.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1025 extends Packet {
	public CommandCode1025() {
		code = 0x0401;
	}
}
