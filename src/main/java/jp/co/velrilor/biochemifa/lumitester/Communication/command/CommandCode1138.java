/*
 * Packet subclass that sets code to 0x0472, which is decimal 1138.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1138 extends Packet {
	public CommandCode1138() {
		code = 0x0472;
	}
}
