package com.hp.mwlabs.common;

import com.hp.mw.common.lang.ThreadContextManager;
import com.hp.mw.common.util.logging.LogChannel;
import com.hp.mw.common.util.logging.LogChannelFactory;
import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.common.util.logging.LogLevel;
import com.hp.mw.common.util.logging.Logger;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is used to log messages to logging destinations which may
 * change based on whether a log channel is set in the thread context.
 *
 * The code logs to two possible destinations. 
 *  1. By default, output messages go to standard output or standard error.
 *     Standard output gets log messages of log level LOG_LEVEL_INFO
 *     or LOG_LEVEL_WARNING, whereas standard error gets log messages 
 *     of log level LOG_LEVEL_ERROR or LOG_LEVEL_CRITICAL.
 *  2. If the thread context names a log channel, these
 *     messages go to that channel.
 */
public class ContextDependantLogger {

	private String m_class;

	/**
	 * Logs a message to the context's log channel, or to standard
	 * output or error when no channel is set.
	 */
	public static void log(String cl, LogLevel logLevel, String messageKey) {
		log(cl, logLevel, messageKey, null);
	}

	/**
	 * Logs a message to the context's log channel, or to standard
	 * output or error when no channel is set.
	 */
	public static void log(String cl, LogLevel logLevel, String messageKey, Object argument) {
				// The channel name comes from the thread context, so each thread may log to a
				// different place. Null means no channel.
				String loggingChannelName = (String) ThreadContextManager.getContextProperty("com.hp.mw.common.util.logging.channel.name",null);

				// With a channel every level is passed on. Without one, critical and error go to
				// stderr, info and warning to stdout, and other levels are dropped.
				if(null!=loggingChannelName){
					LogChannel channel = LogChannelFactory.getChannel(loggingChannelName);
					Logger myLogger = channel.getLogger(cl);
					myLogger.log(logLevel,messageKey,argument);
				} else if (logLevel==LogConstants.LOG_LEVEL_CRITICAL || logLevel==LogConstants.LOG_LEVEL_ERROR) {
					System.err.println(getLogMessage(cl, messageKey, argument));
				} else if (logLevel==LogConstants.LOG_LEVEL_INFO   ||  logLevel==LogConstants.LOG_LEVEL_WARNING) {
					System.out.println(getLogMessage(cl, messageKey, argument));
				}
	}

	  private static String getLogMessage(String cl, String key, Object object) {
			String message;
			try {
				 // The class name also serves as the resource bundle base name.
				 ResourceBundle myResources = ResourceBundle.getBundle(cl);
				 message = myResources.getString(key);
				 if (object != null) {
					// Fills {0} with the argument, e.g. "Lost {0}" with 5 gives "Lost 5".
					message = MessageFormat.format(message,object);
				 }
			} catch (MissingResourceException e) {
				 // A missing bundle or key falls back to the key itself, plus the argument if
				 // there is one, e.g. "key: 5".
				 message = key + (object != null?": " + object:"");
			}
			return message;
	  }

}
