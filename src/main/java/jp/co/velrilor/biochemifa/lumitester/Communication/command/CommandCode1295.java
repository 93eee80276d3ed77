/*
 * Packet subclass that sets code to 0x050F, which is decimal 1295.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1295 extends Packet {
	public CommandCode1295() {
		code = 0x050F;
	}
}
