/*
 * Packet subclass that sets code to 0x0601, which is decimal 1537.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1537 extends Packet {
	public CommandCode1537() {
		code = 0x0601;
	}
}
