/*
 * Packet subclass that sets code to decimal 309, which is 0x0135.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode309 extends Packet {
	public CommandCode309() {
		code = 309;
	}
}
