/*
 * Packet subclass whose constructor sets the inherited code field to 1073.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1073 extends Packet {		// 0x0431
	public CommandCode1073() {
		code = 0x0431;
	}
}
