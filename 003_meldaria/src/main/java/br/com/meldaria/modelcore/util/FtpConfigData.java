/*
 * Parses one connection string of the form address:port[/folder]@user:password into five fields.
 * The whole shape is checked by one regex first. Each part is then read from the front of the
 * string, and config is cut past that part and its separator, so the next pattern starts on the
 * next part.
 */
package br.com.meldaria.modelcore.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FtpConfigData {

	private String adress;
	private int port;
	private String folder;
	private String user;
	private String password;

	public FtpConfigData(String config) {

		// The folder is optional: after the port comes either "/folder@" or just "@". The password
		// part "(.)+" takes the rest, so it may itself hold colons.
		String configPattern = "[^:]+:[0-9]{1,5}(/[^@]+@|@)[^:]+:(.)+";

		if (!config.matches(configPattern)) {

			throw new IllegalArgumentException("String de conexão fora do padrão. Verifique: " + config);
		}

		Pattern pattern = Pattern.compile("[^:]+");
		Matcher matcher = pattern.matcher(config);

		if (matcher.find()) {
			setAdress(matcher.group(0));
		}

		config = config.substring(this.getAdress().length() + 1, config.length());

		// This default stays when no folder is given. A given folder is stored without its leading
		// slash: "host:21/pub/in@bob:pw" yields folder "pub/in", user "bob" and password "pw".
		this.setFolder("/");
		
		pattern = Pattern.compile("[0-9]{1,5}");
		matcher = pattern.matcher(config);

		if (matcher.find()) {
			this.port = Integer.parseInt(matcher.group(0));
		}

		config = config.substring(matcher.group(0).length(), config.length());
		pattern = Pattern.compile("/");
		matcher = pattern.matcher(config);

		if (matcher.find()) {

			config = config.substring(matcher.group(0).length(), config.length());
			pattern = Pattern.compile("[^@]+");
			matcher = pattern.matcher(config);

			if (matcher.find()) {
				this.setFolder(matcher.group(0));
				config = config.substring(this.getFolder().length() + 1, config.length());
			}

		} else {
			// With no folder, this drops the "@" that follows the port directly.
			config = config.substring(1, config.length());
		}

		pattern = Pattern.compile("[^:]+");
		matcher = pattern.matcher(config);

		if (matcher.find()) {
			this.setUser(matcher.group(0));
		}

		// The password is everything after the first colon that follows the user.
		config = config.substring(this.getUser().length() + 1, config.length());
		this.setPassword(config);
	}

	public String getAdress() {
		return adress;
	}

	public void setAdress(String adress) {
		this.adress = adress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
