/*
 * Packet subclass whose constructor sets the inherited code field to 1539.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1539 extends Packet {// 0x0603
	public CommandCode1539() {
		code = 0x0603;
	}
}
