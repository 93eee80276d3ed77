/*
 * Packet subclass whose constructor sets the inherited code field to 1.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1 extends Packet {
	public CommandCode1() {
		code = 1;
	}
}
