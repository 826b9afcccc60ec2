package com.gallerel.j2ee.tools;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.common.shell.ArgumentParser;
import com.gallerel.common.shell.Option;

/**
 * A reusable argument parser which accepts the global options -u and/or -usage.
**/

public class ProductArgumentParser extends ArgumentParser{

    Option usage = new Option("usage", 'u');
    
    public ProductArgumentParser(){
	super();
	this.add(usage);
    }

    public void parse(String[] args) throws ProductException{
	super.parse(args);
	// Checked only after the whole argument list has been parsed, so errors in other options
	// surface before the usage request.
	if(usage.exists()){
	    throwUsage();
	}
    }
}
