/*
 * Packet subclass that sets code to decimal 1089, which is 0x0441.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1089 extends Packet {
	public CommandCode1089() {
		code = 1089;
	}
}
