/*
 * Packet subclass that sets code to 0x0452, which is decimal 1106.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1106 extends Packet {
	public CommandCode1106() {
		code = 0x0452;
	}
}
