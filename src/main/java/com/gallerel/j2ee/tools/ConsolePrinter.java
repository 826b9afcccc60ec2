/*
 * Prints progress lines for a tool: startTask writes a task name with an ellipsis, and done or
 * fail ends that line, with a shared static flag recording whether a task line is open.
 */
package com.gallerel.j2ee.tools;

import com.gallerel.msgs.MessageDef;
import com.gallerel.msgs.ToolsMessages;

public class ConsolePrinter {
	
	private static boolean taskInProgress;

	public static void startTask(CommandLineParser clp, MessageDef msgdef) {
		startTask(clp, msgdef.getLocalMessage());
	}

	public static void startTask(CommandLineParser clp, String task) {
		if (System.getProperty("com.gallerel.TraceLevels") != null) {
			return;
		}
		// Starting a task while another is open first prints the done message, ending the earlier
		// line.
		if (taskInProgress) {
			done(clp);
		}
		print(clp, task+ "...");
		taskInProgress = true;
	}

	public static void done(CommandLineParser clp) {
		if (System.getProperty("com.gallerel.TraceLevels") != null) {
			return;
		}
		println(clp, ToolsMessages.DONE.getLocalMessage());
		taskInProgress = false;
	}

	public static void fail(CommandLineParser clp) {
		if (!taskInProgress) {
			return;
		}
		println(clp, ToolsMessages.FAILED.getLocalMessage());
	}

	public static void println(CommandLineParser clp, String txt) {
		print(clp, txt+"\n");
	}

	public static void print(CommandLineParser clp, String txt) {
		// Output is suppressed when the silent switch was given.
		if (!clp.exists(CommandLineParser.SILENT_FLAG)) {
			System.out.print(txt);
		}
		System.out.flush();
	}
}
