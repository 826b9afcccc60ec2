package com.gallerel.j2ee.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Does all of the dirty work for parsing command-lines and invoking
 * (recursively) tools and repond with appropriate help info to
 * user.
 */
public class CommandLineParser {

	/**
	 * Usage message for this command; set once the command line is serviced.
	 */
	public UsageException usage;

	/**
	 * Both are registered as optional switches in every parser, ahead of the tool's own.
	 */
	public static final char HELP_FLAG = 'h';
	public static final char SILENT_FLAG = 's';


	/**
	 * A first word "RENAME" followed by a name replaces the command shown in messages.
	 */
	private static final String HIDDEN_SET_COMMAND = "RENAME";
	public static final boolean OPTIONAL = false;
	public static final boolean MANDATORY = true;

	String command;

	/**
	 * An inner class, so that set can throw the enclosing parser's usage.
	 */
	class Switch {
		char sw;	//switch
		String arg; //name of argument
		boolean mandatory;
		String argValue; //value of argument
		String defaultValue;
		
		Switch(char sw, String arg, boolean mandatory) {
			this.sw = sw;
			this.arg = arg;
			this.mandatory = mandatory;
		}
		/**
		 * Presence is recorded as a non-null value, so get() is non-null for any flag that was
		 * given.
		 */
		void set(boolean found) throws UsageException {
			argValue = "Found";
		}
		void set(String argValue) throws UsageException {
			// A value that looks like a switch, or a value given to a switch that takes none, is a
			// usage error. Before service has built usage, this is an IllegalStateException.
			if (argValue.startsWith("-") || arg == null) {
				if (usage != null) throw usage;
				else throw new IllegalStateException();
			} else {
				this.argValue = argValue;
			}
		}		
		void setDefault(String defaultValue) { this.defaultValue = defaultValue; }
		String getDefault() { return this.defaultValue; }
		/**
		 * A value from the command line wins over the default.
		 */
		String get() { 
			if (argValue != null) {
				return argValue;
			} else {
				return defaultValue;
			}
		}
		boolean isMandatory() { return mandatory; }

		/**
		 * Optional switches are bracketed, e.g. " [ -o file ]". A mandatory one is " -o file".
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (!mandatory){
				sb.append(" [");
			}
			sb.append(" -" + sw);
			if (arg != null) {
				sb.append(" " + arg);
			}
			if (!mandatory){
				sb.append(" ]");
			}
			return sb.toString();
		}
	} //Switch
	
	
	/**
	 * A repeating argument collects every value into a list. Any other argument holds one value.
	 */
	class Arg {
		
		String arg; //name of argument
		boolean repeats;
		String argValue; //value of argument
		List argValues;
		int len;
		
		Arg(String arg, boolean repeats) {
			this.arg = arg;
			this.repeats = repeats;
			if (repeats) {
				argValues = new ArrayList();
			}
		}
		void set(String argValue) {
			if (repeats) {
				argValues.add(argValue);
			} else {
				this.argValue = argValue;
			}
		}
		String getValue() { 
			if (repeats) {
				throw new IllegalStateException("Argument may have multiple values");
			} else {
				return argValue;
			}
		}
		List getValues() { 
			if (!repeats) {
				throw new IllegalStateException("Argument only takes one possible value"); 
			} else {
				return argValues; 
			}
		}
		boolean repeats() { return repeats; }

		/**
		 * True if this argument has been satisfied.
		 */
		boolean isSatisfied() {
			// Satisfied means at least one value for a repeating argument, and a value for any
			// other.
			if (repeats && argValues.size() == 0) {
				return false;
			}
			if (!repeats && argValue == null) {
				return false;
			}
			return true;
		}
		
		/**
		 * A repeating argument shows as, e.g., " files...".
		 */
		public String toString() { return " " + arg + (repeats ? "..." : ""); }
	} //Argument

	//switch character to Switch object
	protected Map switches;
	protected List switchesInOrder;

	//positional arguments, in order.
	protected List arglist;
	protected Map argsByName;

	protected Map childParsers;
	//recursive parsers keyed on string

	private boolean lastArgRepeats;
	/**
	 * Instantiated on each successful service, so it needs an accessible no-argument constructor.
	 */
	private Class toolClass;

	
	/**
	 * Instantiate but do not configure a CommandLineParser object.
	 * 
	 * @param toolClass Tool class to call 'invoke" on, if and only if the command line is grammatically correct.
	 * @see #add( char sw)
	 * @see #add( String argName)
	 * @see #add( String argName, boolean repeats) 
	 */
	public CommandLineParser(Class toolClass) {
		this.switches = new HashMap();
		this.switchesInOrder = new ArrayList();
		this.arglist = new ArrayList();
		this.argsByName = new HashMap();
		this.childParsers = new HashMap();
		
		this.add(HELP_FLAG, false);
		this.add(SILENT_FLAG, false);
		
		this.toolClass = toolClass;
	}
	
	public Class getToolClass() {
		return toolClass;
	}
	
	/**
	 * Add a non-repeating argument to the command-line grammar.
	 * The tool will not be invoked until the command line arguments 
	 * satisfy the grammar. 
	 * 
	 * The order in which non-repeating command-line arguments are added
	 * is the order in which they will be expected in a command-line.
	 *  
	 * @param argName The argument's name to be printed out in help and usage messages
	 */
	public void add(String argName) throws IllegalStateException { add(argName, false); }
	
	/**
	 * Add a command-line argument to the grammar.
	 * The tool will not be invoked until the command line arguments 
	 * satisfy the grammar. 
	 * 
	 * This ordering that non repeating command-line arguments are added in 
	 * is the order in which they will be expected in a command-line.
	 * A repeating argument takes every remaining command-line argument
	 * once it is reached.
	 * 
	 * Note: only one repeating argument may be added.
	 *  
	 * @param argName The argument's name to be printed out in help and usage messages
	 * @param repeats If the argument may be repeated in the command line or not.
	 */
	public void add(String argName, boolean repeats) throws IllegalStateException { 
		// Only one repeating argument is allowed. Once the parser reaches it, every later
		// positional word is added to it.
		if (repeats) {
			if (lastArgRepeats) {
				throw new IllegalStateException();
			} else {
				this.lastArgRepeats = true;
			}
		}
		Arg arg = new Arg(argName, repeats);
		arglist.add(arg);
		argsByName.put(argName, arg);
	}
	/**
	 * Add a switch with no arguments that will be parsed from the command-line
	 * as a two character token ("-" followed by some character).
	 * The switch will be considered to be mandatory.
	 * @param sw the switch character to be parsed from the command-line
	 */
	public void add(char sw) { add(sw, true); }
	/**
	 * Add a switch with no arguments that will be parsed from the command-line
	 * as a two character token ("-" followed by some character).
	 * @param sw the switch character to be parsed from the command-line
	 * @param mandatory whether the switch is mandatory or not
	 */
	public void add(char sw, boolean mandatory) { add(sw, null, mandatory); }
	/**
	 * Add a switch with an argument that will be parsed from the command-line
	 * as a two character token ("-" followed by some character) followed by another token.
	 * The order that switches are added is not important as regards command-line parsing.
	 * 
	 * The switch will be considered to be mandatory.
	 * @param sw the switch character to be parsed from the command-line
	 * @param argName The argument's name to be printed out in help and usage messages
	 */
	public void add(char sw, String argName) { add(sw, argName, true); }
	public void setDefault(char c, String defaultValue) throws IllegalArgumentException {
		Switch sw = (Switch) switches.get(new Character(c));
		if (sw == null) {
			throw new IllegalArgumentException();
		}
		sw.setDefault(defaultValue);
	}
	public String getDefault(char c) throws IllegalArgumentException {
		Switch sw = (Switch) switches.get(new Character(c));
		if (sw == null) {
			throw new IllegalArgumentException();
		}
		return sw.getDefault();
	}
	
	
	/**
	 * Add a switch that will be parsed from the command-line
	 * as a two character token ("-" followed by some character), followed by another token
	 * if it takes an argument.
	 * The order that switches are added is not important as regards command-line parsing.
	 * 
	 * @param sw the switch character to be parsed from the command-line
	 * @param argName The argument's name to be printed out in help and usage messages,
	 *        or null if the switch takes no argument
	 * @param mandatory Whether the switch specified must be set on the command-line
	 */
	public void add(char sw, String argName, boolean mandatory) {
		Switch s = new Switch(sw, argName, mandatory);
		// Re-adding a character replaces the map entry, but both entries stay in the usage line.
		this.switches.put(new Character(sw), s);
		this.switchesInOrder.add(s);
	}
	/**
	 * Add a subcommandline parser.
	 * 
	 * @param subcmd A command-line keyword, that when the start of the command-line
	 *        directs the entire command-line to this (sub)parser. 
	 * @param subtoolClass Subclass of CommandLineTool that provides "public static CommandLineParser clp".
	 * @throws Exception if subtoolClass does not have a public static CommandLineParser clp field.
	 */
	public void add(String subcmd, Class subtoolClass) throws Exception {
		// Reads the static field clp. NoSuchFieldException or ClassCastException propagate if it
		// is missing or has the wrong type.
		CommandLineParser child = (CommandLineParser) subtoolClass.getField("clp").get(subtoolClass);
		this.childParsers.put(subcmd, child);
	}
	/**
	 * Shift (pop) the first element off the front of an String[],
	 * and return the resulting array.
	 */
	public String[] shift(String[] args) {
		// An empty array is returned unchanged. {"a","b","c"} becomes {"b","c"}.
		if (args.length < 1) return args;
		String [] res = new String[args.length - 1];
		for (int i=0; i<res.length; i++) {
			res[i] = args[i + 1];
		}
		return res;
	}
	/**
	 * Parse the command-line, into exactly one of...
	 * <ul>
	 * <li>An incorrect command-line with some useful usage diagnosis (i.e. a UsageException)
	 * <li>A correct command-line request for help with generic and tool-specific flags (i.e. a HelpException)
	 * <li>A correct command-line request to invoke a tool (i.e. call CommandLineTool.invoke())
	 * </ul>
	 * 
	 * The last one won't be reached until the command-line is grammatically correct.
	 * 
	 * Note: if the first word names a subcommand, the rest of the command line,
	 * including any -h, is passed on to that subcommand's parser.
	 * 
	 * @param args The java main(String[]) format command line arguments.
	 * @throws HelpException
	 * @throws UsageException
	 * @throws Exception for any exception thrown from running the tool
	 */
	public void service(String[] args) throws Exception {
		service("java " + toolClass.getName(), args);
	}
	/**
	 * Parse the command-line, into exactly one of...
	 * <ul>
	 * <li>An incorrect command-line with some useful usage diagnosis (i.e. a UsageException)
	 * <li>A correct command-line request for help with generic and tool-specific flags (i.e. a HelpException)
	 * <li>A correct command-line request to invoke a tool (i.e. call CommandLineTool.invoke())
	 * </ul>
	 * 
	 * The last one won't be reached until the command-line is grammatically correct.
	 * 
	 * Note: if the first word names a subcommand, the rest of the command line,
	 * including any -h, is passed on to that subcommand's parser.
	 * 
	 * @param command The command name shown in usage and help messages.
	 * @param args The java main(String[]) format command line arguments.
	 * @throws HelpException
	 * @throws UsageException
	 * @throws Exception for any exception thrown from running the tool
	 */
	public void service(String command, String[] args) throws Exception {

		//build the usage line from the switches, arguments and subcommands.
		StringBuffer sb = new StringBuffer();
		// The subcommands come from a HashMap, so their order in the usage line is unspecified.
		// They are joined with " |", e.g. " gen | list".
		for (Iterator it = switchesInOrder.iterator(); it.hasNext();)
			sb.append(it.next());
		for (Iterator it = arglist.iterator(); it.hasNext();)
			sb.append(it.next());
		for (Iterator it = childParsers.keySet().iterator(); it.hasNext();)
			sb.append(" " + it.next() + (it.hasNext() ? " |" : ""));
		// Setting usage here is what later allows the getters through precondGetMethod.
		usage = new UsageException(command, sb.toString());
		
		//hidden "RENAME <name>" prefix sets the command name used in messages.
		if (args.length >= 2 && args[0].equals(HIDDEN_SET_COMMAND)) {
			usage.setCommand(args[1]);
			args = shift(shift(args));
		}
		
		//chain to subparser if appropriate
		{
			CommandLineParser parser = null;
			
			// A subcommand is recognised only as the first remaining word. The child sees the
			// rest, with the command extended by that word.
			if (args.length > 0) {
				parser = (CommandLineParser) childParsers.get(args[0]);
			}
			
			if (parser != null) {
				parser.service(command + " " + args[0], shift(args));
				return;
			}
		}
		
		//switches first, then positional arguments
		{
			// argIndex advances only past non-repeating arguments. A switch after one of those is
			// a usage error, but switches may follow values of a repeating first argument.
			int argIndex = 0;
			
			try {
				for (int i=0; i<args.length; i++) {
					if (args[i].startsWith("-")) {
						if (argIndex > 0) {
							throw usage;
						} else {
							// Help is checked before the switch lookup, so -h and -? work even for
							// a tool that declares other mandatory switches. A bare "-" fails in
							// charAt and becomes a usage error.
							if (args[i].charAt(1) == HELP_FLAG ||
								args[i].charAt(1) == '?') {//also allow sun style usage
								throw new HelpException();
							}
							// An unknown switch (null here), a switch value missing at the end, or
							// too many positional words all throw, and the catch-all below turns
							// each into the usage message.
							Switch sw = (Switch) switches.get(new Character(args[i].charAt(1)));
							if (sw.arg == null) {
								sw.set(true);
							} else {
								i++;
								sw.set(args[i]);
							}
						}
					} else {
						Arg a = (Arg) arglist.get(argIndex);
						a.set(args[i]);
						if (!a.repeats()) {
							argIndex++;
						}
					}
				}
				// A default counts as supplying a mandatory switch.
				for (Iterator it = switches.values().iterator(); it.hasNext();) {
					Switch sw = (Switch) it.next();
					if (sw.isMandatory() && sw.get() == null) {
						throw usage;
					}
				}
				// Positionals fill in order, so a satisfied last argument implies that every
				// earlier one was filled.
				if (arglist.size() > 0) {
					Arg a = (Arg) arglist.get(arglist.size()-1);
					if (!a.isSatisfied()) {
						throw usage;
					}
				}
			} catch (HelpException ex) {
				throw ex;
			} catch (UsageException ex) {
				throw ex;
			} catch (Exception ex) {
				throw usage;
			}
		}

		//ok, we now know that the input is grammatically correct

		if (!exists(SILENT_FLAG)) {
			//the silent flag suppresses the header
			HeaderMessage.writeHeader(System.out);
		}

		//peform the computation
		CommandLineTool tool = (CommandLineTool) toolClass.newInstance();
		tool.invoke();
	}

	/**
	 * usage is non-null only once service has started, so the getters fail before any parse.
	 */
	private void precondGetMethod() throws IllegalStateException {
		if (usage == null) throw new IllegalStateException();
	}
	
	/**
	 * Only callable from within CommandLineTool.invoke().
	 * @param c The switch character.
	 * @return The argument string, else the default value, or null if neither is set.
	 * @throws IllegalArgumentException if the switch character is not recognised.
	 * @throws IllegalStateException
	 */
	public String getValue(char c) throws IllegalArgumentException,IllegalStateException {
		precondGetMethod();
		Switch sw = (Switch) switches.get(new Character(c));
		if (sw == null) {
			throw new IllegalArgumentException();
		} else {
			return sw.get();
		}
	}

	/**
	 * Only callable from within CommandLineTool.invoke().
	 * 
	 * @return True iff the switch was specified on the command line or has a default, else false.
	 * 
	 * @throws IllegalStateException
	 */
	public boolean exists(char c) throws IllegalStateException {
		precondGetMethod();
		Switch sw = (Switch) switches.get(new Character(c));
		// An unregistered character is not checked here, unlike getValue(char), and fails with a
		// NullPointerException.
		return (sw.get() != null);
	}
	
	/**
	 * Only callable from within CommandLineTool.invoke()
	 * and only for command  line arguments
	 * that have repeats == false.
	 * 
	 * @param ix the positional non-repeating command-line argument to return the value of.
	 */
	public String getValue(int ix) throws IllegalStateException {
		precondGetMethod();
		// ix follows the order of add calls. A repeating argument throws IllegalStateException.
		Arg a = (Arg) this.arglist.get(ix);
		return a.getValue();
	}
	
	/**
	 * Only callable from within CommandLineTool.invoke()
	 * and only for command-line arguments configured in add with 
	 * repeats == false.
	 * 
	 * @param argName The name of the argument for which to return the 
	 *        value of.
	 */
	public String getValue(String argName) throws IllegalStateException {
		precondGetMethod();
		if (argsByName.containsKey(argName)) {
			Arg a = (Arg) argsByName.get(argName);
			return a.getValue();
		} else {
			throw new IllegalArgumentException(argName);
		}
	}
	/**
	 * Only callable from within CommandLineTool.invoke()
	 * and only for command line arguments
	 * that have repeats == true.
	 */
	public List getValues() throws IllegalStateException {
		precondGetMethod();
		// Assumes the repeating argument is the last one added. With no arguments defined, this
		// throws IndexOutOfBoundsException.
		Arg a = (Arg) this.arglist.get(this.arglist.size()-1);
		return a.getValues();
	}
}
