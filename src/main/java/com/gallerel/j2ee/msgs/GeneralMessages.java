package com.gallerel.j2ee.msgs;

import com.gallerel.common.i18n.MessageDef;

/**
 * General messages, such as those of the constants file. The texts are in
 * GeneralMessages.properties, keyed by errno.
 */
public class GeneralMessages
{
    public static final MessageDef CONSTANTS_FILE_NOT_INITIALISED = new MessageDef(GeneralMessages.class, 1, 1);
    public static final MessageDef FAILED_TO_OPEN_CONSTANTS_FILE = new MessageDef(GeneralMessages.class, 2, 1);
    public static final MessageDef CONSTANT_NOT_FOUND_IN_CONSTANTS_FILE = new MessageDef(GeneralMessages.class, 3, 2);
}
