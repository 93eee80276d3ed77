/*
 * Packet subclass whose constructor sets the inherited code field to 1042.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1042 extends Packet {		// 0x0412
	public CommandCode1042() {
		code = 0x0412;
	}
}
