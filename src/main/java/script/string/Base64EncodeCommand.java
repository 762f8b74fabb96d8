package script.string;

import android.util.Base64;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class Base64EncodeCommand implements Command
{


    /**
     * Encodes the characters of a string as base64, padding the input with NUL characters
     * to a multiple of three.
     *
     * @param lineFeed insert "\r\n" after every 76 output characters
     * @param urlSafe Use '-' and '_' instead for safe use for url usage
     */
    public static String encodeBase64(String s, boolean lineFeed, boolean urlSafe) {
        // Standalone encoder that works on chars, not bytes; execute() does not call it and uses
        // android.util.Base64 instead.
        StringBuilder result = new StringBuilder("");

        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

        // The last two alphabet entries (indices 62 and 63) are the only difference between the
        // standard and URL-safe forms.
        if (urlSafe)
            chars += "-_";
        else
            chars += "+/";

        // Pad with NUL characters if s is not a multiple of three.
        int j = s.length() % 3;
        String padding = "";
        // Example: length 4 gives j = 1, so two NULs and two '=' are added; length 6 gives j = 0
        // and adds nothing.
        if (j > 0) {
            for (; j < 3; j++) {
                padding += '=';
                s += '\0';
            }
        }
        // increment over the length of the string, three characters at a time
        for (int i = 0; i < s.length(); i += 3) {

            // break the output into lines of 76 characters
            if (lineFeed && i > 0 && (i / 3 * 4) % 76 == 0) {
                result.append("\r\n");
            }

            // these three 8-bit (ASCII) characters become one 24-bit number
            int n = s.charAt(i) << 16;
            n += s.charAt(i + 1) << 8;
            n += s.charAt(i + 2);

            /*
             * this 24-bit number gets separated into four 6-bit numbers but
             * those are used as indices into the base64 character list
             */

            result.append(chars.charAt(n >> 18 & 63));
            result.append(chars.charAt(n >> 12 & 63));
            result.append(chars.charAt(n >> 6 & 63));
            result.append(chars.charAt(n & 63));
        }
        // add the actual padding string, after removing the zero pad

        result = new StringBuilder(result.substring(0, result.length() - padding.length()) + padding);

        return result.toString();
    }

    @Override
    public void execute(ScriptContext ctx, Object[] params)
    {
        // targetRef
        Reference targetRef = (Reference) params[0];

        // sourceString, either a String or Reference to a String
        Object source = params[1];
        if (source instanceof Reference) {
            source = ctx.getValue((Reference) source);
        }

        // Line breaks and URL-safe mode are optional third and fourth arguments; any nonzero
        // number enables them, and non-Number values fail the cast.
        boolean lineBreaks = false;
        if (params.length >= 3) {
            Number lineBreaksNumber;
            Object lineBreaksOrg = params[2];
            if (lineBreaksOrg instanceof Reference) {
                lineBreaksNumber = (Number) ctx.getValue((Reference)lineBreaksOrg);
            } else {
                lineBreaksNumber = (Number) lineBreaksOrg;
            }
            lineBreaks = lineBreaksNumber.intValue() != 0;
        }

        boolean urlSafe = false;
        if (params.length >= 4) {
            Number urlSafeNumber;
            Object urlSafeOrg = params[3];
            if (urlSafeOrg instanceof Reference) {
                urlSafeNumber = (Number) ctx.getValue((Reference)urlSafeOrg);
            } else {
                urlSafeNumber = (Number) urlSafeOrg;
            }
            urlSafe = urlSafeNumber.intValue() != 0;
        }

        // do the command stuff
        byte[] input;
        if (source instanceof String) {
            // Strings are encoded with the platform default charset before being base64-encoded.
            input = ((String) source).getBytes();
        } else if (source instanceof byte[]) {
            input = (byte[])source;
        } else {
            throw new IllegalArgumentException("command string.base64encode: parameter source should either be a String or Data!");
        }

        int flags = Base64.DEFAULT;

        // Base64.DEFAULT wraps lines, so NO_WRAP is added unless line breaks were requested.
        if (!lineBreaks) {
            flags = flags | Base64.NO_WRAP;
        }
        if (urlSafe) {
            flags = flags | Base64.URL_SAFE;
        }
        byte[] encoded = Base64.encode(input, flags);

        ctx.setValue(targetRef, new String(encoded));
    }

    @Override
    public String getCommandName()
    {
        return "string.base64encode";
    }
}
