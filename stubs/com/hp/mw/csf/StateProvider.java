// Stand-in for the outside service framework: something that reports its life-cycle state (see States).
package com.hp.mw.csf;

public interface StateProvider
{
    String getState();
}
