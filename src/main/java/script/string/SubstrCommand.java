/*
 * Takes a run of characters given by a start index and an optional length, and stores it under the
 * target reference. References among the parameters are resolved in place first.
 */
package script.string;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class SubstrCommand implements Command {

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
            throw new IllegalArgumentException("command: string.substr parameter sourceString is not from type String!");
        }
        String source = (String)sourceString;
        Object startIdxObj = params[2];
        if (!(startIdxObj instanceof Number)) {
            throw new IllegalArgumentException("command: string.substr parameter startIdx is not from type Number!");
        }
        int startIdx = ((Number) startIdxObj).intValue();
        // Without a length the rest of the string is taken; for example "abcdef" from 2 gives
        // "cdef". A start past the end makes this negative, and substring below throws.
        int length = source.length() - startIdx;

        if (params.length >= 4) {
            Object lengthObj = params[3];
            if (!(lengthObj instanceof Number)) {
                throw new IllegalArgumentException("command: string.substr parameter length is not from type Number!");
            }
            length = ((Number) lengthObj).intValue();
            // Only start plus length past the end is rejected; a negative start or length reaches
            // String.substring, which throws StringIndexOutOfBoundsException. For example
            // "abcdef", 1, 3 gives "bcd".
            if (length + startIdx > source.length()) {
                throw new IllegalArgumentException("command: string.substr parameter length > sourceString_length!");
            }
        }

        // take length characters from startIdx
        String ret = source.substring(startIdx, length + startIdx);

        // do the command stuff
        ctx.setValue(targetRef, ret);
    }

    @Override
    public String getCommandName() {
        return "string.substr";
    }
}
