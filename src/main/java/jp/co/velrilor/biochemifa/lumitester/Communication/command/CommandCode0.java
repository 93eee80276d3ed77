/*
 * Packet subclass whose constructor sets the inherited code to 0.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode0 extends Packet {
	public CommandCode0() {
		code = 0;
	}
}
