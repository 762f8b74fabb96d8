/*
 * Implements the script command crypt.hmac.sha1. It resolves the key and message arguments through
 * the script context when they are references, and requires both to be strings. It then computes
 * an HMAC-SHA1 over the message bytes and assigns the 20-byte digest to the first parameter's
 * reference as a list of unsigned byte values.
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

public class HmacSha1Command implements Command {

	@Override
	public String getName() {
		return "crypt.hmac.sha1";
	}

	@Override
	@SneakyThrows
	public void execute(ScriptContext ctx, java.lang.Object[] params) {
		// The parameter order is fixed: target reference, key, message. Anything but a Reference
		// in slot 0 fails this cast.
		final Reference sign = (Reference) params[0];
		Object key = params[1];
		Object message = params[2];

		if (key instanceof Reference) {
			key = ctx.resolve((Reference) key);
		}

		if (!(key instanceof String)) {
			throw new IllegalArgumentException("command: crypt.hmac.sha1 parameter key is not from type String!");
		}

		if (message instanceof Reference) {
			message = ctx.resolve((Reference) message);
		}

		if (!(message instanceof String)) {
			throw new IllegalArgumentException("command: crypt.hmac.sha1 parameter massage is not from type String!");
		}

		final String keyLocal = (String) key;
		final String messageLocal = (String) message;

		// String.getBytes() encodes with the platform default charset, and the message below is
		// encoded the same way.
		SecretKeySpec secret = new SecretKeySpec(keyLocal.getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(secret);
		final byte[] digest = mac.doFinal(messageLocal.getBytes());

		// digest bytes as unsigned values
		final List<Long> resultBytes = new ArrayList<Long>();
		for (int i = 0, l = digest.length; i < l; i++) {
			// Masking turns the signed byte into 0..255. For example, byte -1 (0xFF) becomes 255L
			// rather than -1.
			resultBytes.add(0xFFl & digest[i]);
		}
		ctx.assign(sign, resultBytes);
	}
}
