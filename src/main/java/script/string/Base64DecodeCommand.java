/*
 * Decodes Base64 text into raw bytes and stores them in the script context. The first parameter is
 * the target reference; the second is the text itself or a reference to it, resolved through the
 * context before the type check.
 */
package script.string;

import android.util.Base64;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class Base64DecodeCommand implements Command
{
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
        // The value stored under the target is a byte array, not a String, and Base64.decode
        // throws IllegalArgumentException on malformed input.
        if (!(source instanceof String)) {
            throw new IllegalArgumentException("command: string.base64decode parameter sourceString is not from type String!");
        }

        // do the command stuff
        ctx.setValue(targetRef, Base64.decode((String)source, Base64.DEFAULT));
    }

    @Override
    public String getCommandName()
    {
        return "string.base64decode";
    }
}
