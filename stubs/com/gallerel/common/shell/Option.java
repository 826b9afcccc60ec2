// Stand-in for the outside shell library's Option: a command line option with a
// long and a short name, present once an ArgumentParser has seen it.
package com.gallerel.common.shell;

public class Option {

    String m_longName;
    char m_shortName;
    boolean m_exists;

    public Option(String longName, char shortName) {
        m_longName = longName;
        m_shortName = shortName;
    }

    public boolean exists() {
        return m_exists;
    }
}
