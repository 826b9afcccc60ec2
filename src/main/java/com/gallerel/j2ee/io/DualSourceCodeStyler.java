/*
 * Forwards every SourceCodeStyler call to two stylers, first then second, so both receive the same
 * source text and the same indentation changes. Most methods call the matching method on each
 * target. The comment-block, synchronized, assertion and char-array printing methods instead build
 * their text here and hand it to pp, ib or stmt on each. The two outputs stay aligned only while
 * every indentation change goes through this class, as i, o and the block methods do.
 */
package com.gallerel.j2ee.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * Decorates two SourceCodeStylers, emitting the same source code
 * through both of them.
 *
 */
public class DualSourceCodeStyler implements SourceCodeStyler {
	
	/**
	 * The two targets; every call reaches first before second, so if both share one writer their
	 * output alternates call by call.
	 */
	SourceCodeStyler first;
	SourceCodeStyler second;

	public DualSourceCodeStyler(SourceCodeStyler first, SourceCodeStyler second) {
		this.first = first;
		this.second = second;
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
		first.pp("/*");
   		second.pp("/*");
	}
	/**
	 * prints opening comment block with the text specfied
	 */
	public void ocmt(String text) {
		first.pp("/*");
   		second.pp("/*");
		first.pp(" * " + text);
   		second.pp(" * " + text);
	}
	/**
	 * prints closing comment block
	 */
	public void ccmt() {
		first.pp(" */");
   		second.pp(" */");
	}
	/**
	 * prints single line comment line
	 */
	public void cmt(String text) {
		first.pp("// " + text);
   		second.pp("// " + text);
	}


	/* -------------------------------------------------------------------
	 *
	 * For generating code blocks.
	 *
	 ----------------------------------------------------------------- */

	public void ifb(String expr) { first.ifb(expr); second.ifb(expr); }

	public void whileb(String expr) {
		first.whileb(expr);
		second.whileb(expr);
	}

	public void elseb() { first.elseb(); second.elseb(); }

	public void tryb() { first.tryb(); second.tryb(); }

	/**
	 * Builds the synchronized header here and opens it with ib on each styler, not with their
	 * syncb, so each prints a braced block and indents one level; synchro "lock" gives
	 * "synchronized(lock) {".
	 */
	public void syncb(String synchro) {
		first.ib("synchronized(" + synchro + ")");
		second.ib("synchronized(" + synchro + ")");
	}
	public void syncb() {
		first.ib("synchronized");
		second.ib("synchronized");
	}

	public void catchb(String exc) {
		first.catchb(exc);
		second.catchb(exc);
	}

	public void finallyb() {
		first.finallyb();
		second.finallyb();
	}

	public void staticb() {
		first.staticb();
		second.staticb();
	}
	public void decl(String typ, String id) {
		first.decl(typ, id);
		second.decl(typ, id);
	}
	public void decl(String typ, String id, String val) {
		first.decl(typ, id, val);
		second.decl(typ, id, val);
	}
	/**
	 * The assertion call text is assembled here and written through each styler's stmt, which in
	 * DefaultSourceCodeStyler appends the semicolon; exp "x" yields
	 * "com.gallerel.j2ee.util.Assert.isNotNull(x);".
	 */
	public void isNotNull(String exp) {
		first.stmt("com.gallerel.j2ee.util.Assert.isNotNull(" + exp + ")");
		second.stmt("com.gallerel.j2ee.util.Assert.isNotNull(" + exp + ")");
	}
	public void assert_(String boolexp) {
		first.stmt("com.gallerel.j2ee.util.Assert.assert(" + boolexp + ")");
		second.stmt("com.gallerel.j2ee.util.Assert.assert(" + boolexp + ")");
	}

	public void assign(String id, String val) {
		first.assign(id, val);
		second.assign(id, val);
	}
	public void assign(String id1, String id2, String val) {
		first.assign(id1, id2, val);
		second.assign(id1, id2, val);
	}


	public void ib(String text) { first.ib(text); second.ib(text); }
	public void ib()             { first.ib();       second.ib(); }
	public void ob(String text) { first.ob(text); second.ob(text); }
	public void ob() { first.ob(); second.ob(); }
	public void obp() { first.obp(); second.obp(); }
	public void stmt(String stmt) { first.stmt(stmt); second.stmt(stmt); }
	/**
	 * Indentation changes go to both so their depths stay equal; a change reaching only one would
	 * shift every later line of that output.
	 */
	public void o() { first.o(); second.o(); }
	public void i() { first.i(); second.i(); }
	public void ip(String text) { first.ip(text); second.ip(text); }
	public void ip() { first.ip(); second.ip(); }
	public void pi(String text) { first.pi(text); second.pi(text); }
	public void pi()            { first.pi(); second.pi(); }
	public void op(String text) { first.op(text); second.op(text); }
	public void op()            { first.op(); second.op(); }
	public void pp() { first.pp(); second.pp(); }
	/**
	 * Splits the text into lines here and sends each line to both stylers before reading the next,
	 * so "a\nb" means two pp calls per styler; a trailing newline adds no empty line, and the
	 * IOException declared by readLine is caught and dropped.
	 */
	public void pp(char[] chars) {
		BufferedReader reader = new BufferedReader(new StringReader(new String(chars)));
		try {
			String line = null;
			while (null != (line = reader.readLine())) { 
				first.pp(line);
				second.pp(line);
			}
		} catch (IOException toignore) { }
	}
	public void pp(String text) { first.pp(text); second.pp(text); }
	public void pp0(String text) { first.pp0(text); second.pp0(text); }
	public void pn(String text) { first.pn(text); second.pn(text); }
	public void pn0(String text) { first.pn0(text); second.pn0(text); }

	/**
	 * Flushes, and below closes, first before second.
	 */
	public void flush() { first.flush(); second.flush(); }

	public void close() { first.close(); second.close(); }

}
