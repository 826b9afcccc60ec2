/*
 * GIOP MessageError message with an empty body. Only the header, with its type and optional minor
 * version, is sent.
 */
package com.hp.mwlabs.j2ee.corba.corbaloc;

import org.omg.GIOP.MsgType_1_1;

class MessageErrorGIOPMessage extends GIOPMessage {
    public MessageErrorGIOPMessage() {
        super(MsgType_1_1.MessageError);
    }
    
    public MessageErrorGIOPMessage(int minorVersion) {
        super(MsgType_1_1.MessageError, minorVersion);
    }

    protected void writeMessageContents(GIOPMessageOutputStream stream) {
    }

}
