/*
 * Parses a connection string of the form address:port[/folder]@user:password into its parts. The
 * constructor validates the whole string first, then repeatedly matches a piece at the front and
 * cuts it off the string. The folder is "/" when none is given.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FtpConfigData
{
    private String adress;
    private int port;
    private String folder;
    private String user;
    private String password;

    public FtpConfigData(String config)
    {
        // Example: "host:21/dir@user:pw" matches; the port must be 1 to 5 digits and the password
        // at least one character.
        String configPattern = "[^:]+:[0-9]{1,5}(/[^@]+@|@)[^:]+:(.)+";

        // a string de conexão pode conter a senha, por isso não vai na mensagem
        if(!config.matches(configPattern)) throw SKError.registry(TSLevel.ERROR, "CORE_E02643", new IllegalArgumentException("String de conexão fora do padrão."));

        Pattern pattern = Pattern.compile("[^:]+");
        Matcher matcher = pattern.matcher(config);

        if(matcher.find()) setAdress(matcher.group(0));

        // The extra 1 drops the ':' after the address, leaving "21/dir@user:pw" in the example.
        config = config.substring(getAdress().length() + 1, config.length());

        setFolder("/");

        pattern = Pattern.compile("[0-9]{1,5}");
        matcher = pattern.matcher(config);

        if(matcher.find()) port = Integer.parseInt(matcher.group(0));

        // Cuts the port digits, leaving "/dir@user:pw".
        config = config.substring(matcher.group(0).length(), config.length());

        pattern = Pattern.compile("/");
        matcher = pattern.matcher(config);

        if(matcher.find())
        {
            // The folder is stored without its leading slash, so the example yields "dir", and the
            // +1 below drops the '@', leaving "user:pw".
            config = config.substring(matcher.group(0).length(), config.length());

            pattern = Pattern.compile("[^@]+");
            matcher = pattern.matcher(config);

            if(matcher.find())
            {
                setFolder(matcher.group(0));

                config = config.substring(getFolder().length() + 1, config.length());
            }
        }
        else
        {
            // No folder, so only the '@' that follows the port is dropped.
            config = config.substring(1, config.length());
        }

        pattern = Pattern.compile("[^:]+");
        matcher = pattern.matcher(config);

        if(matcher.find()) setUser(matcher.group(0));

        config = config.substring(getUser().length() + 1, config.length());

        // Everything after the first ':' that follows the user becomes the password, so "pw" here,
        // and a password may itself contain ':'.
        setPassword(config);
    }

    public String getAdress() { return adress; }
    public void setAdress(String adress) { this.adress = adress; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public String getFolder() { return folder; }
    public void setFolder(String folder) { this.folder = folder; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
