/*
 * Pairs a code generator manager with one compilation unit's file; both are final, set once by the
 * constructor.
 */
package com.gallerel.j2ee.tools;

import com.gallerel.gnippam.CodeGeneratorManager;

import java.io.File;

class CompilationUnit {
	
	final CodeGeneratorManager cgm;
	final File compilationUnit;
	
	CodeGeneratorManager getCodeGeneratorManager() {
		return cgm;
	}
	
	File getFile() {
		return compilationUnit;
	}
	
	CompilationUnit(CodeGeneratorManager cgm, File compilationUnit) {
		this.cgm = cgm;
		this.compilationUnit = compilationUnit;
	}
}
