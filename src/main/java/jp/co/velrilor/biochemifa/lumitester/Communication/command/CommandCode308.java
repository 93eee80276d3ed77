/*
 * Packet subclass that sets code to decimal 308, which is 0x0134.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode308 extends Packet {
	public CommandCode308() {
		code = 308;
	}
}
