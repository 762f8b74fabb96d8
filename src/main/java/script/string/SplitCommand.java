/*
 * Splits a string around matches of a regular expression and stores the pieces as a List under the
 * target reference. References are resolved in place first, and an optional fourth parameter sets
 * the split limit.
 */
package script.string;

import java.util.Arrays;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class SplitCommand implements Command {

    @Override
    public void execute(ScriptContext ctx, Object[] params) {
        // targetRef
        Reference targetRef = (Reference) params[0];

        // Resolve arg-references.
        for (int i = 1; i < params.length; i++) {
            if (params[i] instanceof Reference) {
                params[i] = ctx.getValue((Reference) params[i]);
            }
        }

        // Sanity checks.
        if (!(params[1] instanceof String)) {
            throw new IllegalArgumentException("command: string.split parameter sourceString is not from type String!");
        }
        if (!(params[2] instanceof String)) {
            throw new IllegalArgumentException("command: string.split parameter regexSeparator is not from type String!");
        }
        final String sourceString = (String) params[1];
        final String regexSeparator = (String) params[2];
        final int limit;
        if (params.length >= 4) {
            if (!(params[3] instanceof Number)) {
                throw new IllegalArgumentException("command: string.split parameter limit is not from type Number!");
            }
            // A positive limit n caps the list at n items, with the last one holding the rest; for
            // example "a,b,c" with 2 gives [a, "b,c"].
            limit = ((Number)params[3]).intValue();
        } else {
            // A limit of -1 keeps trailing empty strings: "a,b,," split on "," gives [a, b, "",
            // ""], while 0 would drop the two empty ones.
            limit = -1;
        }

        // do the command stuff here
        ctx.setValue(targetRef, Arrays.asList(sourceString.split(regexSeparator, limit)));
    }

    @Override
    public String getCommandName() {
        return "string.split";
    }
}
