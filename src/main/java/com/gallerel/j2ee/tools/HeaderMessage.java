package com.gallerel.j2ee.tools;

import com.gallerel.common.i18n.ProductException;
import com.gallerel.j2ee.Constants;
import com.gallerel.msgs.ToolsMessages;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HeaderMessage {
    /**
     * Created once when the class loads; writeCopyright reads its YEAR field, which reflects the
     * moment this calendar was created.
     */
    static private final Calendar calendar = new GregorianCalendar();

    static public void writeProductName(PrintStream alt_out) throws ProductException {
	alt_out.println(
	    Constants.getConstant(Constants.PRODUCT_NAME)
	    + " - " + ToolsMessages.VERSION.getLocalMessage() + " "
	    + Constants.getConstant(Constants.PRODUCT_VERSION)
	    + " [" + Constants.getConstant(Constants.PRODUCT_BUILD_NUMBER) + "]"
	);
    }
    
    static public void writeCopyright(PrintStream alt_out) throws ProductException {
	int startyear = 1999;
	int endyear = calendar.get(Calendar.YEAR);
	String yearString = (startyear == endyear) ? String.valueOf(startyear) : startyear + "-" + endyear;
	alt_out.println(
	    ToolsMessages.COPYRIGHT.getLocalMessage( new Object[]{ Constants.getConstant(Constants.IONA_COMPANY_NAME), yearString } )
	);
    }
    
    static public void writeSystemInfo(PrintStream alt_out) {
	StringBuffer info = new StringBuffer();
	info.append("Java ");
	info.append(System.getProperty("java.version"));
	info.append(" on ");
	info.append(System.getProperty("os.name"));
	info.append(" ");
	info.append(System.getProperty("os.version"));
	info.append(" (");
	info.append(System.getProperty("os.arch"));
	info.append(")");
	alt_out.println(info.toString());
    }
    
    static public void writeHeader(PrintStream out) throws ProductException {
        writeProductName(out);
        writeCopyright(out);
        writeSystemInfo(out);
	out.println( );
    }

    /**
     * Prints the product banner to standard output.
     **/
    static public void main( String[] argv ) throws Exception {
	writeHeader( System.out );
    }

}
