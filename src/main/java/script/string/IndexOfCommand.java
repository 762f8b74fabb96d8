/*
 * Finds the first position of a substring or a character in a string and stores it under the
 * target reference, with -1 when nothing matches. Every reference among the parameters is resolved
 * in place first. An optional fourth parameter gives the index to search from.
 */
package script.string;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class IndexOfCommand implements Command {

    @Override
    public void execute(ScriptContext ctx, Object[] params) {
        // targetRef
        Reference targetRef = (Reference) params[0];

        int i;
        for (i = 1; i < params.length; i++) {
            if (params[i] instanceof Reference) {
                params[i] = ctx.getValue((Reference)params[i]);
            }
        }

        // sourceString, either a String or Reference to a String
        Object sourceString = params[1];
        if (!(sourceString instanceof String)) {
            throw new IllegalArgumentException("command: string.indexOf parameter sourceString is not from type String!");
        }
        String source = (String)sourceString;
        Object subString = params[2];
        int startIdx = 0;

        if (params.length >= 4) {
            Object startIdxObj = params[3];
            if (!(startIdxObj instanceof Number)) {
                throw new IllegalArgumentException("command: string.indexOf parameter length is not from type Number!");
            }
            startIdx = ((Number) startIdxObj).intValue();
            // Only a start past the end is rejected; a negative start is passed on, and
            // String.indexOf treats it as 0.
            if (startIdx > source.length()) {
                throw new IllegalArgumentException("command: string.indexOf parameter startIdx > sourceString_length!");
            }
        }

        // Declared long so the stored value is a Long, not an Integer.
        long index;
        // A Number is taken as a character code; for example "banana" with 97 gives 1.
        if (subString instanceof Number) {
            index = source.indexOf(((Number) subString).intValue(), startIdx);
        } else if (subString instanceof String) {
            index = source.indexOf((String)(subString), startIdx);
        } else {
            throw new IllegalArgumentException("command: string.indexOf parameter find is not a String or a Number (Char)!");
        }

        // do the command stuff
        ctx.setValue(targetRef, index);
    }

    @Override
    public String getCommandName() {
        return "string.indexOf";
    }
}
