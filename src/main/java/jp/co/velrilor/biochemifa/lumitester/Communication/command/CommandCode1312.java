/*
 * Packet subclass that sets code to decimal 1312, which is 0x0520.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1312 extends Packet {
	public CommandCode1312() {
		code = 1312;
	}
}
