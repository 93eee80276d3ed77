/*
 * Packet subclass that sets code to 0x0540, which is decimal 1344.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1344 extends Packet {
	public CommandCode1344() {
		code = 0x0540;
	}
}
