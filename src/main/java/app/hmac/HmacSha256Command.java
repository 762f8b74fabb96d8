/*
 * Implements the script command crypt.hmac.sha256. After resolving a reference, the key is
 * accepted as a string, a list of numbers or a raw byte array. The message must resolve to a
 * string. The 32-byte HMAC-SHA256 digest is assigned to the first parameter's reference as a list
 * of unsigned byte values, the same result shape as the SHA-1 command.
 */
package app.hmac;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import script.Command;
import script.Reference;
import script.ScriptContext;

public class HmacSha256Command implements Command {

    @Override
    public String getName() {
        return "crypt.hmac.sha256";
    }

    @Override
    @SneakyThrows
    public void execute(ScriptContext ctx, java.lang.Object[] params) {
        final Reference sign = (Reference) params[0];
        Object key = params[1];
        Object message = params[2];

        // Each accepted key form is reduced to these bytes. Any other type, including null, ends
        // in the exception below.
        byte[] keyLocal;

        if (key instanceof Reference) {
            key = ctx.resolve((Reference) key);
        }
        if (key instanceof String) {
            keyLocal = ((String) key).getBytes();
        } else if (key instanceof List) {
            // The list is cast without element checks. Each element is narrowed by byteValue,
            // which keeps only its low 8 bits. For example, 300 becomes 44 and 255 becomes -1, so
            // a list such as a previous digest result round-trips to the same bytes.
            List<Number> listKey = (List<Number>) key;
            keyLocal = new byte[listKey.size()];
            for (int i = 0; i < listKey.size(); i++) {
                keyLocal[i] = listKey.get(i).byteValue();
            }
        } else if (key instanceof byte[]) {
            // A byte array key is passed to SecretKeySpec as is, with no conversion.
            keyLocal = (byte[]) key;
        } else {
            throw new IllegalArgumentException("command: crypt.hmac.sha256 parameter key is not from type String!");
        }

        if (message instanceof Reference) {
            message = ctx.resolve((Reference) message);
        }

        if (!(message instanceof String)) {
            throw new IllegalArgumentException("command: crypt.hmac.sha256 parameter massage is not from type String!");
        }
        final String messageLocal = (String) message;

        SecretKeySpec secret = new SecretKeySpec(keyLocal, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(secret);
        final byte[] digest = mac.doFinal(messageLocal.getBytes());

        // digest bytes as unsigned values
        final List<Long> resultBytes = new ArrayList<Long>();
        for (int i = 0, l = digest.length; i < l; i++) {
            // Each of the 32 digest bytes is masked into 0..255. For example, 0x9C is stored as
            // 156L rather than -100.
            resultBytes.add(0xFFl & digest[i]);
        }
        ctx.assign(sign, resultBytes);
    }
}
