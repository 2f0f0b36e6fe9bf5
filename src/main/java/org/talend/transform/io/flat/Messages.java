package org.talend.transform.io.flat;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Wrapper for the messages associated with this module.
 * 
 * 
 * The purpose is to assist with the extraction of the strings to a properties file.
 * 
 */
public class Messages extends MessagesCore {

	/**
	 * The bundle is loaded once at class initialization. A missing bundle fails at that point.
	 */
	private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.flat.messages"); //$NON-NLS-1$

	/**
	 * Static access only; this class is not instantiable.
	 */
	private Messages() {
	}

	public static String getMessage(String msgId, Object ... args) {
	    return getString(msgId, MESSAGE_BUNDLE, args);
	}

}
