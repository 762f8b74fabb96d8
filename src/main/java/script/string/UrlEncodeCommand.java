/*
 * Encodes a string in form-urlencoded form using UTF-8 and stores the result under the target
 * reference; the source may be given directly or by reference.
 */
package script.string;

import java.net.URLEncoder;

import lombok.SneakyThrows;
import script.Command;
import script.Reference;
import script.ScriptContext;

public class UrlEncodeCommand implements Command {

    /**
     * SneakyThrows lets the checked UnsupportedEncodingException from URLEncoder.encode through
     * without a throws clause; for example "a b&c" becomes "a+b%26c".
     */
    @Override
    @SneakyThrows
    public void execute(ScriptContext ctx, Object[] params) {


        // targetRef
        Reference targetRef = (Reference) params[0];

        // url, either a String or Reference to a String
        Object url = params[1];
        if (url instanceof Reference) {
            url = ctx.getValue((Reference)url);
            // The resolved value is written back into the caller's params array.
            params[1] = url;
        }
        if (!(url instanceof String)) {
            throw new IllegalArgumentException("command: string.urlEncode parameter sourceString is not from type String!");
        }

        // do the command stuff
        ctx.setValue(targetRef, URLEncoder.encode((String)url, "UTF-8"));
    }

    @Override
    public String getCommandName() {
        return "string.urlEncode";
    }
}
