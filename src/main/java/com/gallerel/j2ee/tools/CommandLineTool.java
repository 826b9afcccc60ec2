package com.gallerel.j2ee.tools;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.j2ee.resources.Resources;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Superclass of all command line tools - provides a main method.
 */
public abstract class CommandLineTool {

	/**
	 * Help exits with 2, not 0, so scripts can tell it apart from a normal run.
	 */
	public static final short NORMAL_EXIT_STATUS = 0,
	                          USAGE_ERROR_EXIT_STATUS = 1,
	                          HELP_EXIT_STATUS = 2,
	                          PRODUCT_EXCEPTION_ERROR_STATUS = 3,
	                          OTHER_EXCEPTION_ERROR_STATUS = 4;

	/**
	 * Prefix for error messages written to System.err.
	 */
	private static final String ERROR_PREFIX = "Error: ";

	protected abstract void invoke() throws Exception;
	
	/**
	 * The entry point for executing any subclass of CommandLineTool.
	 * On help or failure, exits with the matching status code.
	 *
	 */
	public static void main ( CommandLineParser clp
	                        , String[] args
	                        )
		throws Exception {
		try {
			// ProductException is caught before the general Exception, so it gets its own status.
			clp.service(args);
		} catch (ProductException ex) {
			// Ends any open "task..." line with the failure text before the stack trace.
			ConsolePrinter.fail(clp);
			ex.printStackTrace();
			System.exit(PRODUCT_EXCEPTION_ERROR_STATUS);
		} catch (UsageException usage) {
			System.err.println(usage.toString());
			System.exit(USAGE_ERROR_EXIT_STATUS);
		} catch (HelpException help) {
			// Printed in order: the usage line, then the common options, then the tool's own help
			// file.
			System.out.println("Help for " + clp.usage.getCommand() + ":-");
			System.out.println();
			System.out.println(clp.usage.toString());
			System.out.println();
			
			//the common options, defined once only and included for all tools
			{
				// The relative name resolves to com/gallerel/j2ee/resources/toolhelp/commonOptions.txt.
				InputStream is = Resources.class
						.getResourceAsStream("toolhelp/commonOptions.txt");
									
				// A missing help resource prints nothing and is not an error.
				if (is != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String s = null;
					while (null != (s = br.readLine())) {
						System.out.println(s);
					}
				}
			}
			
			//the tool-specific options
			{
				// The leading "/" makes the path absolute: com.x.Foo becomes /com/x/Foo.help.
				InputStream is = clp.getToolClass().getResourceAsStream(
						"/" + clp.getToolClass().getName().replace('.', '/') + ".help"
				);
				
				if (is != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String s = null;
					while (null != (s = br.readLine())) {
						System.out.println(s);
					}
				}
			}
			System.exit(HELP_EXIT_STATUS);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println(ERROR_PREFIX + ex.toString());
			System.exit(OTHER_EXCEPTION_ERROR_STATUS);
		}
	}
}
