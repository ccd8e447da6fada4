package br.com.meldaria.modelcore.AcessoRemoto;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Calls of the remote access to the hub service (AcessoRemotoConnection): open and close the
 * connection of a consent, read the current term, replace or change the consents. mustGenerateToken
 * is accepted as the callers pass it; the hub at the configured address takes the requests as they
 * are.
 */
public class AcessoRemotoCalls {

	public static AcessoRemotoConnection.HttpResponse initConnect(String path, JsonObject json, boolean mustGenerateToken) throws IOException {
		return AcessoRemotoConnection.doRequest(path, "POST", json);
	}

	public static AcessoRemotoConnection.HttpResponse destroyConnect(String path, JsonObject json, boolean mustGenerateToken) throws IOException {
		return AcessoRemotoConnection.doRequest(path, "DELETE", json);
	}

	public static AcessoRemotoConnection.HttpResponse getValidTerm(String path, JsonObject json, boolean mustGenerateToken) throws IOException {
		return AcessoRemotoConnection.doRequest(path, "GET", json);
	}

	public static AcessoRemotoConnection.HttpResponse clearAndInsert(String path, JsonObject json, boolean mustGenerateToken) throws IOException {
		return AcessoRemotoConnection.doRequest(path, "POST", json);
	}

	/**
	 * method: the HTTP method of the change (POST, PUT or DELETE).
	 */
	public static AcessoRemotoConnection.HttpResponse crudAccessConsentsHUB(StringBuilder spec, String method, JsonObject json, boolean mustGenerateToken) throws IOException {
		return AcessoRemotoConnection.doRequest(spec.toString(), method, json);
	}

	/**
	 * True when the local port of the tunnel (PORT_HUB) can still be bound, i.e. no tunnel runs.
	 */
	public static boolean isPortAvailable() {
		try (ServerSocket socket = new ServerSocket(AcessoRemotoConnection.PORT_HUB.intValue())) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static String getHttpPort() {
		return AcessoRemotoConnection.HTTP_PORT;
	}

}
