package org.talend.transform.io.flat;

/**
 * Makes stop strings readable in traces.
 */
public class StopListPrintUtils {

    /**
     * Shows a newline as \n and other control chars as \\uXXXX.
     */
    public static String escapeForPrint(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\n')
                sb.append("\\n");
            else if (Character.isISOControl(c))
                sb.append(String.format("\\u%04X", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
