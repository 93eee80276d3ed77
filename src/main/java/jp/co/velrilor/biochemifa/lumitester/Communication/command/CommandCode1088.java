/*
 * Packet subclass that sets code to decimal 1088, which is 0x0440.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1088 extends Packet {
	public CommandCode1088() {
		code = 1088;
	}
}
