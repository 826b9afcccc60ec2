/*
 * Holds a command name and a message; toString joins the "Usage: " prefix, the command and the
 * message with no separator, and setCommand can replace the command afterwards.
 */
package com.gallerel.j2ee.tools;

public class UsageException extends Exception {
    String cmd, msg;

    static final String USAGE_PREFIX = "Usage: ";

    public UsageException(String cmd, String msg) {
	this.cmd = cmd;
	this.msg = msg;
    }

    public void setCommand(String cmd) {
	this.cmd = cmd;
    }

    public String getCommand() {
	return this.cmd;
    }

    public String toString() {
	return USAGE_PREFIX + this.cmd + this.msg;
    }
}
