/*
 * Joins the second and later parameters, in order, into one string stored under the target
 * reference given first.
 */
package script.string;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class ConcatCommand implements Command {

    @Override
    public void execute(ScriptContext ctx, Object[] params) {
        // targetRef
        Reference targetRef = (Reference) params[0];

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 1; i < params.length; i++) {
            if (params[i] instanceof Reference) {
                // The resolved value is written back into the caller's params array.
                params[i] = ctx.getValue((Reference)params[i]);
            }
            Object obj = params[i];
            // Each resolved value must be a String or a Number, or the Number cast throws
            // ClassCastException; for example "id" and 42 give "id42".
            stringBuilder.append(obj instanceof String ? (String) obj : ((Number) obj).toString());
        }

        // do the command stuff
        ctx.setValue(targetRef, stringBuilder.toString());
    }

    @Override
    public String getCommandName() {
        return "string.concat";
    }
}
