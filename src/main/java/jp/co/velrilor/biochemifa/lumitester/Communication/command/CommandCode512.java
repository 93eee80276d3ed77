/*
 * Packet subclass whose constructor sets the inherited code field to 512.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode512 extends Packet {
	public CommandCode512() {
		code = 512; // 0x0200
	}
}
