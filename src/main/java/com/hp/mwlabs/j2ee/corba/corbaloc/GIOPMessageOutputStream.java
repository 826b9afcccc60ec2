package com.hp.mwlabs.j2ee.corba.corbaloc;

import com.hp.mwlabs.common.util.corba.CDROutputStream;

/**
 * Big-endian CDR output of one GIOP message, header included, so that alignment counts from the
 * start of the message.
 */
class GIOPMessageOutputStream extends CDROutputStream {
}
