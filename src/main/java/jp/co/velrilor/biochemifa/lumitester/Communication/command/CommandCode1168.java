/*
 * Packet subclass whose constructor sets the inherited code field to 1168.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1168 extends Packet { // 0x0490
	public CommandCode1168() {
		code = 0x0490;
	}
}
