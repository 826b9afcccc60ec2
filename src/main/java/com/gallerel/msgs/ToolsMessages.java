package com.gallerel.msgs;

/**
 * Messages of the command line tools. The texts are in ToolsMessages.properties,
 * keyed by errno.
 */
public class ToolsMessages
{
    public static final MessageDef DONE = new MessageDef(ToolsMessages.class, 1, 0);
    public static final MessageDef FAILED = new MessageDef(ToolsMessages.class, 2, 0);
    public static final MessageDef VERSION = new MessageDef(ToolsMessages.class, 3, 0);
    public static final MessageDef COPYRIGHT = new MessageDef(ToolsMessages.class, 4, 2);
}
