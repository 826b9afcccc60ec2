package com.gallerel.j2ee.io;

/*
 * Incrementally writes out Java source code.
 *
 */
public interface SourceCodeStyler {
	/* -------------------------------------------------------------------
	 *
	 * For generating comment blocks.
	 *
	 ----------------------------------------------------------------- */

	/**
	 * prints opening comment block
	 */
	public void ocmt();
	/**
	 * prints opening comment block with the text specfied
	 */
	public void ocmt(String text);
	/**
	 * prints closing comment block
	 */
	public void ccmt();
	/**
	 * prints single line comment line
	 */
	public void cmt(String text);


	/* -------------------------------------------------------------------
	 *
	 * For generating code blocks.
	 *
	 ----------------------------------------------------------------- */


	public void ifb(String expr);

	/**
	 * Opens a block and indents one level. The caller closes it with ob().
	 */
	public void whileb(String expr);

	/**
	 * elseb, catchb and finallyb expect an open block. They step out one level before writing
	 * their header.
	 */
	public void elseb();

	public void tryb();

	public void catchb(String exc);

	public void finallyb();

	public void syncb(String synchro);
	public void syncb();

	
	public void decl(String typ, String id);
	public void decl(String typ, String id, String val);
	public void staticb();
	
	public void assign(String id, String val);
	public void assign(String id1, String id2, String val);
	
	/**
	 * ib and ob open and close braces. i and o change the depth by one level without writing
	 * anything.
	 */
	public void ib(String text);
	public void ib();
	public void ob(String text);
	public void ob();
	public void obp();
	public void stmt(String stmt);
	public void o();
	public void i();
	public void ip(String text);
	public void ip();
	public void pi(String text);
	public void pi();
	public void op(String text);
	public void op();
	public void pp();
	public void pp(String text);
	public void pp(char[] chars);
	/**
	 * pp0 leaves the line open. pn or pn0 continues it without indentation.
	 */
	public void pp0(String text);
	public void pn(String text);
	public void pn0(String text);
	public void flush();
	public void close();	

}
