/*
 * Packet subclass whose constructor sets the inherited code field to 514.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode514 extends Packet {
	public CommandCode514() {
		code = 514; // 0x0202
	}
}
