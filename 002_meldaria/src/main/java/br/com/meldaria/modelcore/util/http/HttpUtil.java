package br.com.meldaria.modelcore.util.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stream and URL helpers of the HTTP templates and transports. Text is always UTF-8.
 */
public class HttpUtil {

    /**
     * Appends the parameters to the URL as an encoded query string, after "?" or, when the URL
     * already has a query, after "&". A null or empty map returns the URL unchanged.
     */
    public static String addParametersURL(String url, Map<String, String> parameters) throws UnsupportedEncodingException {
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }

        StringBuilder result = new StringBuilder(url);
        char separator = url.indexOf('?') == -1 ? '?' : '&';
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            result.append(separator);
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append('=');
            if (entry.getValue() != null) {
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            separator = '&';
        }
        return result.toString();
    }

    /**
     * Reads the whole stream into memory and returns a stream over that copy; the original is
     * closed. A null stream gives null.
     */
    public static InputStream copyInputStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            return new ByteArrayInputStream(readAll(in));
        } finally {
            in.close();
        }
    }

    /**
     * Writes a body built by stringToOutputStream into the connection's stream.
     */
    public static void copyOutputStream(OutputStream body, OutputStream target) throws IOException {
        if (!(body instanceof ByteArrayOutputStream)) {
            throw new IOException("Corpo da requisição deve ser montado em memória: " + body.getClass().getName());
        }
        ((ByteArrayOutputStream) body).writeTo(target);
        target.flush();
    }

    /**
     * Reads the whole stream as UTF-8 text. A null stream gives null.
     */
    public static String inputStreamToString(InputStream in) throws HttpException {
        if (in == null) {
            return null;
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    /**
     * The text as UTF-8 bytes in memory, ready to be copied to a connection.
     */
    public static OutputStream stringToOutputStream(String text) throws HttpException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (text != null) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
