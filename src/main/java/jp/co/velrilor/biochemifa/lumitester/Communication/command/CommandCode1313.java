/*
 * Packet subclass that sets code to decimal 1313, which is 0x0521.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1313 extends Packet {
	public CommandCode1313() {
		code = 1313;
	}
}
