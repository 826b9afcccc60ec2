// Stand-in for the outside service framework: a configuration that cannot be had or read.
package com.hp.mw.csf;

import com.hp.mw.common.lang.WrapperException;

public class ConfigurationException extends WrapperException
{
    public ConfigurationException(String message, Throwable wrapped) {
        super(message, wrapped);
    }
}
