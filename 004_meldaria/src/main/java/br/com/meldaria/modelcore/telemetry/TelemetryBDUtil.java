package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.event.StatsDBPayload;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the database command telemetry: the MD5 of a command, the key that groups the
 * executions of the same command, batches of keys and the properties of a statistics payload.
 */
public class TelemetryBDUtil {

	/**
	 * MD5 of the command text, as 32 lowercase hexadecimal digits; null for a null command.
	 */
	public static String getMd5(String command) {
		if (command == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(command.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Key of the executions of one command in one call and database session: callId, MD5 of the
	 * command and sid joined by "|". Null (the command is not grouped) when there is no call id
	 * or no command.
	 */
	public static String buildGroupKey(String callId, String command, Object sid) {
		if (callId == null || command == null) {
			return null;
		}
		return callId + "|" + getMd5(command) + "|" + sid;
	}

	/**
	 * The list cut in consecutive pieces of at most batchSize items, in order.
	 */
	public static List<List<String>> getBatches(List<String> items, int batchSize) {
		List<List<String>> batches = new ArrayList<List<String>>();
		for (int i = 0; i < items.size(); i += batchSize) {
			batches.add(new ArrayList<String>(items.subList(i, Math.min(i + batchSize, items.size()))));
		}
		return batches;
	}

	public static String join(String separator, List<String> items) {
		return String.join(separator, items);
	}

	/**
	 * The property of the payload as text, or "" when it is not set.
	 */
	public static String changeStringIfNull(StatsDBPayload stats, String property) {
		Object value = stats.getProp(property);
		return value == null ? "" : value.toString();
	}
}
