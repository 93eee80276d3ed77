/*
 * Packet subclass whose constructor sets the inherited code field to 1540.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1540 extends Packet {// 0x0604
	public CommandCode1540() {
		code = 0x0604;
	}
}
