/*
 * Tests the command-line parser: usage and help exceptions, subcommand dispatch to a tool, a
 * mandatory switch, and how a ProductException without a message definition prints. The Tool class
 * owns a static parser, and when a subcommand is dispatched, Tool's invoke copies that parser's
 * leftover values into the shared invoked field, which the test then reads.
 */
package com.gallerel.j2ee.tools;

import static org.junit.Assert.*;

import com.gallerel.common.i18n.MessageDef;
import com.gallerel.common.i18n.ProductException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CommandLineParserTest {

    /**
     * Written by Tool.invoke and read by subcommandAndTool after service returns.
     */
    static List invoked;

    public static class Tool extends CommandLineTool {
        public static CommandLineParser clp = parser();

        protected void invoke() throws Exception {
            invoked = clp.getValues();
        }
    }

    static CommandLineParser parser() {
        CommandLineParser clp = new CommandLineParser(Tool.class);
        // As the usage text shows, -d with its value dir is optional, while names is positional
        // and repeats.
        clp.add('d', "dir", false);
        clp.add("names", true);
        return clp;
    }

    private Exception service(CommandLineParser clp, String[] args) {
        try {
            clp.service(args);
        } catch (Exception ex) {
            return ex;
        }
        return null;
    }

    @Test
    public void usageAndHelp() {
        Exception ex = service(parser(), new String[0]);
        assertTrue(ex instanceof UsageException);
        // The -h and -s switches appear in the usage text although parser() adds neither, so the
        // parser supplies them itself.
        assertEquals("Usage: java " + Tool.class.getName() + " [ -h ] [ -s ] [ -d dir ] names...", ex.toString());

        assertTrue(service(parser(), new String[] {"-x", "a"}) instanceof UsageException);
        // -d without a value is a usage error rather than an empty value.
        assertTrue(service(parser(), new String[] {"-d"}) instanceof UsageException);
        // -h asks for help even after otherwise valid arguments, and -? does the same.
        assertTrue(service(parser(), new String[] {"-d", "out", "-h"}) instanceof HelpException);
        assertTrue(service(parser(), new String[] {"-?"}) instanceof HelpException);
    }

    @Test
    public void subcommandAndTool() throws Exception {
        CommandLineParser clp = new CommandLineParser(Tool.class);
        clp.add("gen", Tool.class);
        clp.service(new String[] {"gen", "-s", "a", "b"});
        assertEquals(Arrays.asList(new String[] {"a", "b"}), invoked);
        // The -s given after the subcommand lands in Tool's own parser. A switch that takes no
        // value reads as "Found", and an absent one reads as null.
        assertEquals("Found", Tool.clp.getValue('s'));
        assertNull(Tool.clp.getValue('d'));
    }

    @Test
    public void productExceptionWithoutMessageDefPrints() {
        assertEquals("(No MessageDef associated with error) [null]\n",
            new ProductException((MessageDef) null).toString());
    }

    @Test
    public void mandatorySwitchIsRequired() {
        CommandLineParser clp = new CommandLineParser(Tool.class);
        clp.add('o', "file", CommandLineParser.MANDATORY);
        Exception ex = service(clp, new String[0]);
        assertTrue(ex instanceof UsageException);
        // The mandatory switch is printed without brackets, and leaving it out fails with the
        // usage text.
        assertEquals("Usage: java " + Tool.class.getName() + " [ -h ] [ -s ] -o file", ex.toString());
    }
}
