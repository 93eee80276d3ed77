/*
 * Packet subclass that sets code to 0x0602, which is decimal 1538.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1538 extends Packet {
	public CommandCode1538() {
		code = 0x0602;
	}
}
