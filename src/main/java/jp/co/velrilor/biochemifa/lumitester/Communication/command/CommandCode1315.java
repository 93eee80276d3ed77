/*
 * Packet subclass that sets code to decimal 1315, which is 0x0523.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1315 extends Packet {
	public CommandCode1315() {
		code = 1315;
	}
}
