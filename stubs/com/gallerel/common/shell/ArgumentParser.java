// Stand-in for the outside shell library's ArgumentParser: marks the added options
// that a command line names as "-x" or "-longname"; anything else is a usage error.
package com.gallerel.common.shell;

import com.gallerel.common.i18n.ProductException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArgumentParser {

    List m_options = new ArrayList();

    public ArgumentParser() {
    }

    public void add(Option option) {
        m_options.add(option);
    }

    public void parse(String[] args) throws ProductException {
        for (int i = 0; i < args.length; i++) {
            Option option = null;
            for (Iterator it = m_options.iterator(); it.hasNext() && option == null;) {
                Option o = (Option) it.next();
                if (args[i].equals("-" + o.m_shortName) || args[i].equals("-" + o.m_longName))
                    option = o;
            }
            if (option == null)
                throwUsage();
            option.m_exists = true;
        }
    }

    /**
     * Throws an IllegalArgumentException that lists the options.
     */
    public void throwUsage() {
        StringBuffer sb = new StringBuffer("usage:");
        for (Iterator it = m_options.iterator(); it.hasNext();) {
            Option o = (Option) it.next();
            sb.append(" [-").append(o.m_shortName).append(" | -").append(o.m_longName).append("]");
        }
        throw new IllegalArgumentException(sb.toString());
    }
}
