package script.string;

import java.util.ArrayList;
import java.util.List;

import script.Command;
import script.Reference;
import script.ScriptContext;

/**
 * Splits a string into a list of substrings of chunkSize chars each; the final chunk may be
 * shorter.
 */
public class ChunkSplitCommand implements Command {

    @Override
    public void execute(ScriptContext ctx, Object[] params) {
        // targetRef
        Reference targetRef = (Reference) params[0];

        int i;
        // Resolves references in place, which overwrites the caller's params array.
        for (i = 1; i < params.length; i++) {
            if (params[i] instanceof Reference) {
                params[i] = ctx.getValue((Reference)params[i]);
            }
        }

        // sourceString, either a String or Reference to a String
        Object sourceString = params[1];
        if (!(sourceString instanceof String)) {
            throw new IllegalArgumentException("command: string.chunkSplit parameter sourceString is not from type String!");
        }

        // chunkSize, either a Number or Reference to a Number
        Object sizeObj = params[2];
        if (!(sizeObj instanceof Number)) {
            throw new IllegalArgumentException("command: string.chunkSplit parameter chunkSize is not from type Number!");
        }

        String source = (String)sourceString;
        int chunkSize = ((Number) sizeObj).intValue();
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("command: string.chunkSplit parameter chunkSize must be greater than zero!");
        }

        // do the command stuff
        List<String> chunks = new ArrayList<>();

        int idx = 0;
        // chunkSize is positive here, so idx always grows and the loop ends; an empty source
        // gives an empty list.
        while (idx < source.length()) {
            idx += chunkSize;

            // Example: "abcde" with size 2 gives "ab", "cd", "e"; Math.min cuts the last chunk at
            // the end of the string.
            chunks.add(source.substring(idx - chunkSize, Math.min(idx, source.length())));
        }

        ctx.setValue(targetRef, chunks);
    }

    @Override
    public String getCommandName() {
        return "string.chunkSplit";
    }
}
