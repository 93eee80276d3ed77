/*
 * Packet subclass that sets code to decimal 1316, which is 0x0524.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1316 extends Packet {
	public CommandCode1316() {
		code = 1316;
	}
}
