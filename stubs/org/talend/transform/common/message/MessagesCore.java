// Stand-in for the host runtime's message utility.
package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats a bundle's pattern with java.text.MessageFormat.
 */
public class MessagesCore {

    public static String getString(String msgId, ResourceBundle bundle, Object... args) {
        return MessageFormat.format(bundle.getString(msgId), args);
    }
}
