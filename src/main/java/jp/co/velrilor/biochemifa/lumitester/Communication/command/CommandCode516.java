/*
 * Packet subclass whose constructor sets the inherited code field to 516.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode516 extends Packet {
	public CommandCode516() {
		code = 516; // 0x0204
	}
}
