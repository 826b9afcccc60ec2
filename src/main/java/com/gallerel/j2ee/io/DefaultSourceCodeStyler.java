package com.gallerel.j2ee.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;

/*
 * Incrementally writes out Java source code. 
 *
 */
public class DefaultSourceCodeStyler extends Writer implements SourceCodeStyler {
	
	/**
	 * Current indentation depth. o() has no lower bound; at zero or below, pp and pp0 print no
	 * indentation.
	 */
	private int tabs;
	
	private String tab;
	
	// delegate all writes to this.
	private PrintWriter writer; 

	/**
	 * PrintWriter does not throw IOException on writes, so the styling methods declare no
	 * exceptions.
	 */
	public DefaultSourceCodeStyler(Writer writer) {
		this.writer = new PrintWriter(writer);
		// One level is two spaces, so depth 3 indents a line by 6 spaces.
		this.tab = "  ";
	}

	/**
	 * Write a portion of an array of characters.
	 *
	 * @param  cbuf  Array of characters
	 * @param  off   Offset from which to start writing characters
	 * @param  len   Number of characters to write
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Raw Writer output goes straight through, with no indentation or newline added.
		writer.write(cbuf,off,len);
	}

	/**
	 * Close the stream.
	 */
	public void close() {
		writer.close();
	}

	/**
	 * Flush the stream.
	 */
	public void flush() {
		writer.flush();
	}

	/* -------------------------------------------------------------------
	 *
	 * For generating comment blocks.
	 *
	 ----------------------------------------------------------------- */

	/**
	 * prints opening comment block
	 */
	public void ocmt() {
		pp("/*");
	}
	/**
	 * prints opening comment block with the text specfied
	 */
	public void ocmt(String text) {
		pp("/*");
		pp(" * " + text);
	}
	/**
	 * prints closing comment block
	 */
	public void ccmt() {
		pp(" */");
	}
	/**
	 * prints single line comment line
	 */
	public void cmt(String text) {
		pp("// " + text);
	}

	
	/* -------------------------------------------------------------------
	 * 
	 * For generating code blocks.
	 * 
	 ----------------------------------------------------------------- */

	public void ifb(String expr) { pp("if (" + expr + ") {"); i(); }

	public void whileb(String expr) {
		pp("while (" + expr + ") {");
		i();
	}

	/**
	 * Steps out one level so "} else {" lines up with its if, then steps back in for the else
	 * body. An ifb must still be open.
	 */
	public void elseb() { op("} else {"); i(); }
		
	public void tryb() { ib("try"); }
	
	public void syncb(String synchro) { ib("synchronized(" + synchro + ")"); }
	public void syncb() { ib("synchronized"); }

	public void catchb(String exc) {
		op("} catch (" + exc + ") {");
		i();
	}

	public void finallyb() {
		op("} finally {");
		i();
	}

	public void staticb() {
		pp("static {");
		i();
	}
	/**
	 * No spaces around "=": decl("int", "x", "0") emits "int x=0;".
	 */
	public void decl(String typ, String id) { stmt(typ + " " + id); }
	public void decl(String typ, String id, String val) {
		stmt(typ + " " + id + "=" + val);
	}
	public void isNotNull(String exp) {
		// Emitted calls are fully qualified, so the generated file needs no import for Assert.
		stmt("com.gallerel.j2ee.util.Assert.isNotNull(" + exp + ")");
	}
	public void assert_(String boolexp) {
		stmt("com.gallerel.j2ee.util.Assert.assert(" + boolexp + ")");
	}

	public void assign(String id, String val) { stmt(id + "=" + val); }
	public void assign(String id1, String id2, String val) { 
		// Emits a chained assignment, e.g. "a=b=0;".
		stmt(id1 + "=" + id2 + "=" + val);
	}
	
	
	/**
	 * pp0 writes the indentation and text with no newline, and pn then finishes that line, so the
	 * brace stays on the same line as the text.
	 */
	public void ib(String text) { pp0(text); pn(" {"); i(); }
	/**
	 * The brace goes on a line of its own at the current depth, with a leading space.
	 */
	public void ib()             { pp  (" {");       i(); }
	public void ob(String text) { op("} " + text + " {"); i(); }
	/**
	 * Only closes the block. obp also adds a blank line after it.
	 */
	public void ob() { op("}"); }
	public void obp() { op("}"); pp(); }
	public void stmt(String stmt) { pp(stmt + ";"); }
	public void o() { tabs--; }
	public void i() { tabs++; }
	public void ip(String text) { i(); pp(text); }
	public void ip() { i(); pp(); }
	public void pi(String text) { pp(text); i(); }
	public void pi()            { pp  (); i(); }
	public void op(String text) { o(); pp(text); }
	public void op()            { o(); pp(); }
	/**
	 * Bare newline, with no indentation.
	 */
	public void pp() { writer.print("\n"); }
	public void pp(String text) {
		for (int i=0; i<tabs; i++) writer.print(tab);
		writer.print(text);
		writer.print("\n");
	}
	/**
	 * Print the string. Split it into lines after any embedded newlines.
	 */
	public void pp(char[] chars) {
		// readLine splits on \n, \r or \r\n, and each piece is reindented. A trailing newline does
		// not add an empty line.
		BufferedReader reader = new BufferedReader(new StringReader(new String(chars)));
		try {
			String line = null;
			while (null != (line = reader.readLine())) pp(line);
		} catch (IOException toignore) { }
	}
		
	/**
	 * Indents and writes, but does not end the line. Finish it with pn or pn0.
	 */
	public void pp0(String text) {
		for (int i=0; i<tabs; i++) writer.print(tab);
		writer.print(text);
	}
	/**
	 * Continues the current line with no indentation.
	 */
	public void pn(String text) {
		writer.print(text);
		writer.print("\n");
	}
	public void pn0(String text) {
		writer.print(text);
	}
	
}
