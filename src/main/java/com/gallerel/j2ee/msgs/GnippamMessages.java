package com.gallerel.j2ee.msgs;

import com.gallerel.common.i18n.MessageDef;

/**
 * Messages of the code generator. The texts are in GnippamMessages.properties,
 * keyed by errno.
 */
public class GnippamMessages
{
    public static final MessageDef MUST_THROW_REMOTE_EXCEPTION = new MessageDef(GnippamMessages.class, 1, 2);
    public static final MessageDef MUST_EXTEND_REMOTE = new MessageDef(GnippamMessages.class, 2, 1);
    public static final MessageDef NO_CLASS_FOR_NAME = new MessageDef(GnippamMessages.class, 3, 1);
}
