/*
 * Packet subclass that sets code to 0x0142, which is decimal 322.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode322 extends Packet {
	public CommandCode322() {
		code = 0x0142;
	}
}
