// Stand-in for the outside service framework: a service with the whole life cycle.
package com.hp.mw.csf;

public interface Animatable extends Initializable, Startable, Stoppable, Destroyable
{
}
