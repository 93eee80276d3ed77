/*
 * Packet subclass whose constructor sets the inherited code field to 515.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode515 extends Packet {
	public CommandCode515() {
		code = 515; // 0x0203
	}
}
