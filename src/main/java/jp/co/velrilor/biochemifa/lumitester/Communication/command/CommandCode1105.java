/*
 * Packet subclass that sets code to 0x0451, which is decimal 1105.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1105 extends Packet {
	public CommandCode1105() {
		code = 0x0451;
	}
}
