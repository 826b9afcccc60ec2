// Stand-in for the outside service framework: the life-cycle states a StateProvider reports.
package com.hp.mw.csf;

public interface States
{
    String STATE_RUNNING = "running";
}
