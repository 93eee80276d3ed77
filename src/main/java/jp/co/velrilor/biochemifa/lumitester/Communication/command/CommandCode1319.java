/*
 * Packet subclass that sets code to decimal 1319, which is 0x0527.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1319 extends Packet {
	public CommandCode1319() {
		code = 1319;
	}
}
