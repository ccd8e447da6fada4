/*
 * Holds the settings for one SFTP upload: host, port, user, password, remote directory and
 * timeout, plus fields for a JSch session and channels. SftpService reads host, port, user,
 * password and timeout to open its connection, and reads the path to choose the target directory.
 */
package br.com.meldaria.modelcore.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

public class Sftp {
    private Integer sFtpPort;
    private String sFtpUser;
    private String sFtpPass;
    private Session session;
    private Channel channel;
    private ChannelSftp channelSftp;
    /**
     * When null, SftpService skips the directory change, so the file is written relative to the
     * channel's starting directory.
     */
    private String sFtpPath;
    private String sFtpHost;
    /**
     * Passed unchanged to the connection manager; unlike the port, there is no default when unset.
     */
    private Integer sFtpTimeout;

    public String getsFtpHost() {
        return sFtpHost;
    }

    public void setsFtpHost(String sFtpHost) {
        this.sFtpHost = sFtpHost;
    }

    public Integer getsFtpPort() {
        // An unset port falls back to 22, the standard SSH port, so this getter never returns
        // null.
        if(sFtpPort == null){
            return 22;
        }
        return sFtpPort;
    }

    public void setsFtpPort(Integer sFtpPort) {
        this.sFtpPort = sFtpPort;
    }

    public String getsFtpUser() {
        return sFtpUser;
    }

    public void setsFtpUser(String sFtpUser) {
        this.sFtpUser = sFtpUser;
    }

    public String getsFtpPass() {
        return sFtpPass;
    }

    public void setsFtpPass(String sFtpPass) {
        this.sFtpPass = sFtpPass;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public ChannelSftp getChannelSftp() {
        return channelSftp;
    }

    public void setChannelSftp(ChannelSftp channelSftp) {
        this.channelSftp = channelSftp;
    }

    public String getsFtpPath() {
        return sFtpPath;
    }

    public void setsFtpPath(String sFtpPath) {
        this.sFtpPath = sFtpPath;
    }

    public Integer getsFtpTimeout() {
        return sFtpTimeout;
    }

    public void setsFtpTimeout(Integer sFtpTimeout) {
        this.sFtpTimeout = sFtpTimeout;
    }
}
