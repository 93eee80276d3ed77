/*
 * Packet subclass that sets code to decimal 306, which is 0x0132.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode306 extends Packet {
	public CommandCode306() {
		code = 306;
	}
}
