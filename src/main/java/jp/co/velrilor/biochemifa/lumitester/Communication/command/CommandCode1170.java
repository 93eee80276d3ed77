/*
 * Packet subclass whose constructor sets the inherited code field to decimal 1170.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

// 0x0492
public class CommandCode1170 extends Packet {
	public CommandCode1170() {
		code = 1170;
	}
}
