/*
 * Takes the characters from a start index up to an optional exclusive end index, and stores them
 * under the target reference. References among the parameters are resolved in place first.
 */
package script.string;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class SubstringCommand implements Command {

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
            throw new IllegalArgumentException("command: string.substring parameter sourceString is not from type String!");
        }
        String source = (String)sourceString;
        Object startIdxObj = params[2];
        if (!(startIdxObj instanceof Number)) {
            throw new IllegalArgumentException("command: string.substring parameter startIdx is not from type Number!");
        }
        int startIdx = ((Number) startIdxObj).intValue();
        // Despite its name, this holds the exclusive end index; it defaults to the string's
        // length, so the rest of the string is taken.
        int length = source.length();

        if (params.length >= 4) {
            Object lengthObj = params[3];
            if (!(lengthObj instanceof Number)) {
                throw new IllegalArgumentException("command: string.substring parameter length is not from type Number!");
            }
            length = ((Number) lengthObj).intValue();
            // Only an end past the string is rejected; a negative start or an end below the start
            // makes String.substring throw StringIndexOutOfBoundsException. For example "abcdef",
            // 1, 3 gives "bc", whereas string.substr with the same values gives "bcd".
            if (length > source.length()) {
                throw new IllegalArgumentException("command: string.substring parameter endIdx > sourceString_length!");
            }
        }

        // take the characters from startIdx up to the end index
        String ret = source.substring(startIdx, length);

        // do the command stuff
        ctx.setValue(targetRef, ret);
    }

    @Override
    public String getCommandName() {
        return "string.substring";
    }
}
