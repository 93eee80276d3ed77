/*
 * Packet subclass that sets code to decimal 1318, which is 0x0526.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1318 extends Packet {
	public CommandCode1318() {
		code = 1318;
	}
}
