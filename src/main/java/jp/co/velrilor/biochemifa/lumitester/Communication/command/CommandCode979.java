/*
 * Packet subclass whose constructor sets the inherited code field to 979.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode979 extends Packet { // 03D3
	public CommandCode979() {
		code = 0x03D3;
	}
}
