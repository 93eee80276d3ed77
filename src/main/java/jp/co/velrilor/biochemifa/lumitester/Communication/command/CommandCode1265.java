/*
 * Packet subclass that sets code to 0x04F1, which is decimal 1265.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1265 extends Packet {
	public CommandCode1265() {
		code = 0x04F1;
	}
}
