/*
 * Extends the common message definition by building a subsystem name from the bundle's simple
 * class name, and adds getId and getSubSystem as aliases.
 */
package com.gallerel.msgs;

import java.io.Serializable;

public class MessageDef extends com.gallerel.common.i18n.MessageDef implements Serializable{

    public MessageDef( Class cl, int errno, int params ){
	super( cl, errno, params );
	// Takes the bundle's simple name and drops its last eight characters, so if the bundle is
	// "a.b.ToolsMessages" this yields "IT_iPAS_Tools".
	subsystem = "IT_iPAS_" + bundle.substring(bundle.lastIndexOf(".")+1, bundle.length() - "Messages".length());
    }

    /** Alias for getErrno(). **/
    public int getId(){
	return getErrno();
    }
    /** Alias for getSubsystem(). **/
    public String getSubSystem(){
	return getSubsystem();
    }
}
