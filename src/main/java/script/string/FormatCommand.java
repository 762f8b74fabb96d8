/*
 * Builds a string with String.format and stores it under the target reference. The second
 * parameter, or the value it refers to, is the format, and the third and later parameters are its
 * arguments.
 */
package script.string;

import java.util.Arrays;
import java.util.Locale;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class FormatCommand implements Command {

    @Override
    public void execute(ScriptContext ctx, Object[] params) {
        // targetRef
        Reference targetRef = (Reference) params[0];

        // Locale.US is used below, so "%.1f" with 2.5 always gives "2.5" with a dot, whatever the
        // device locale.
        Object formatObj = params[1];
        if (formatObj instanceof Reference) {
            formatObj = ctx.getValue((Reference) formatObj);
        }
        if (!(formatObj instanceof String)) {
            throw new IllegalArgumentException("command: string.format parameter format is not from type String!");
        }

        // Resolve arg-references to actual values
        for (int i = 2; i < params.length; i++) {
            if (params[i] instanceof Reference) {
                // References are replaced in place, so the range copied below holds values, not
                // Reference objects.
                params[i] = ctx.getValue((Reference) params[i]);
            }
        }

        // do the command stuff
        ctx.setValue(targetRef, String.format(Locale.US, (String)formatObj, Arrays.copyOfRange(params, 2, params.length)));
    }

    @Override
    public String getCommandName() {
        return "string.format";
    }
}
