/*
 * Lower-cases a string, given directly or by reference, and stores the result under the target
 * reference.
 */
package script.string;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class LowerCaseCommand implements Command {

    @Override
    public void execute(ScriptContext ctx, Object[] params) {
        // targetRef
        Reference targetRef = (Reference) params[0];

        // sourceString, either a String or Reference to a String
        Object sourceString = params[1];
        if (sourceString instanceof Reference) {
            sourceString = ctx.getValue((Reference)sourceString);
        }
        // toLowerCase() below uses the default locale, so some letters, such as 'I', can map
        // differently depending on the device's settings.
        if (!(sourceString instanceof String)) {
            throw new IllegalArgumentException("command: string.lowerCase parameter sourceString is not from type String!");
        }

        // do the command stuff
        ctx.setValue(targetRef, ((String)sourceString).toLowerCase());
    }

    @Override
    public String getCommandName() {
        return "string.lowerCase";
    }
}
