/*
 * Packet subclass that sets code to 0x0145, which is decimal 325.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode325 extends Packet {
	public CommandCode325() {
		code = 0x0145;
	}
}
