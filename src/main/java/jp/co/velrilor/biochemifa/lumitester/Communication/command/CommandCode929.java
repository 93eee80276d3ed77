/*
 * Packet subclass whose constructor sets the inherited code field to 929.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode929 extends Packet { // 03A1
	public CommandCode929() {
		code = 0x03A1;
	}
}
