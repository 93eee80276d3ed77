/*
 * Packet subclass setting code to 1544, with a package-private constructor.
 */
package jp.co.velrilor.biochemifa.lumitester.Communication.command;

public class CommandCode1544 extends Packet { // 0x0608
	CommandCode1544() {
		code = 0x0608;
	}
}
