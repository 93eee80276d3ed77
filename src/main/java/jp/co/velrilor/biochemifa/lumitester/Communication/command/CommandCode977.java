/*
 * Packet subclass that sets code to 0x03D1, which is decimal 977.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode977 extends Packet {
	public CommandCode977() {
		code = 0x03D1;
	}
}
