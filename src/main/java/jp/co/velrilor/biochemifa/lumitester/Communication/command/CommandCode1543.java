/*
 * Packet subclass setting code to 0x0607 (1543), constructible only within this package.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1543 extends Packet {
	CommandCode1543() {
		code = 0x0607;
	}
}
