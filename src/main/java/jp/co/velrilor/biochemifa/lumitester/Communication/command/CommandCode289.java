/*
 * Packet subclass that sets code to 0x0121, which is decimal 289.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode289 extends Packet {
	public CommandCode289() {
		code = 0x0121;
	}
}
