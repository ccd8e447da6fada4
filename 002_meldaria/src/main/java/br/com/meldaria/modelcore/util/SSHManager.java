/*
 * Opens a password-authenticated SSH session to one host and port through JSch, then either sets
 * up two remote port forwards (database and application) or serves SFTP transfers. A constructor
 * prepares the JSch instance with a known-hosts file and stores the credentials object. connect()
 * must run first and returns a text report. openChannel() then supplies the SFTP channel read
 * through getChannelSftp(), and close() ends the session with another report. The isSftp flag
 * chosen at construction decides which path connect and close take, and JSch's own log output is
 * routed through the nested adapter.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.AcessoRemotoSPBean;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHManager {
    private static final Logger LOGGER = Logger.getLogger(SSHManager.class.getName());

	private JSch jschSSHChannel;
	private AcessoRemotoSPBean.AccessConnet accessConnet;
	private String strConnectionIP;
	private int intConnectionPort;

	private Session sesConnection;
	
	private ChannelSftp channelSftp;
	
	/**
	 * Milliseconds passed to the session's connect call.
	 */
	private int intTimeOut;
	
	/**
	 * When true, connect skips both port forwards and close also disconnects the SFTP channel.
	 */
	private boolean isSftp = false;
	
	/**
	 * Shared by all constructors: a known-hosts failure is only logged, so the instance is still
	 * built and the session may later fail host-key checking.
	 */
	private void doCommonConstructorActions(AcessoRemotoSPBean.AccessConnet accessConnet, String connectionIP, String knownHostsFileName) {
		jschSSHChannel = new JSch();
		JSch.setLogger(new JSCHLogger());
		
		try
		{
			jschSSHChannel.setKnownHosts(knownHostsFileName);
		}
		catch(JSchException jschX)
		{
			logMessage(new Object[] { strConnectionIP, intConnectionPort, jschX.getMessage() }, Level.SEVERE);
		}
		this.accessConnet = accessConnet;
		strConnectionIP = connectionIP;
	}
	
	public SSHManager(AcessoRemotoSPBean.AccessConnet accessConnet, String connectionIP, String knownHostsFileName, int connectionPort) {
		
		doCommonConstructorActions(accessConnet, connectionIP, knownHostsFileName);
		intConnectionPort = connectionPort;
		// 86400000 ms is 24 hours (86400000 / 1000 / 3600 = 24), used when no timeout is given.
		intTimeOut = 86400000;
	}
	
	public SSHManager(AcessoRemotoSPBean.AccessConnet accessConnet, String connectionIP, String knownHostsFileName, int connectionPort, int timeOutMilliseconds) {
		
		doCommonConstructorActions(accessConnet, connectionIP, knownHostsFileName);
		intConnectionPort = connectionPort;
		intTimeOut = timeOutMilliseconds;
	}
	
	public SSHManager(AcessoRemotoSPBean.AccessConnet accessConnet, String connectionIP, String knownHostsFileName, int connectionPort, int timeOutMilliseconds, boolean isSftp) {
		
		doCommonConstructorActions(accessConnet, connectionIP, knownHostsFileName);
		intConnectionPort = connectionPort;
		intTimeOut = timeOutMilliseconds;
		this.isSftp = isSftp;
	}

	/**
	 * Every report line is appended only after its step succeeds, so the returned text lists
	 * exactly the steps that completed. A non-numeric port string throws NumberFormatException,
	 * which is not caught here.
	 */
	public String connect() throws JSchException {
		StringBuilder message = new StringBuilder(" [REMOTE ACCESS - SSHManager.connect]: inciando connection SSH.... \r\n");
		String connectionDetails = "";
		Properties dataConfig = new Properties();
		
		
		try
		{
			sesConnection = jschSSHChannel.getSession(accessConnet.user, strConnectionIP, intConnectionPort);
			sesConnection.setPassword(accessConnet.pass);
			// An empty Properties object, so the session keeps JSch's default configuration.
			sesConnection.setConfig(dataConfig);
			
			sesConnection.connect(intTimeOut);
			
			message.append(" [REMOTE ACCESS - SSHManager.connect]: JSchSSHChannel(Session) = ").append(strConnectionIP + ":").append(intConnectionPort + " - ").append("Connection Established! \r\n");
			
			// Each forward makes the SSH server listen on the given port and relays its
			// connections to host:port as reached from this machine.
			if (!isSftp) {
				// remote port forwarding of Database port
				sesConnection.setPortForwardingR(Integer.parseInt(accessConnet.porthub01), accessConnet.hostdb, Integer.parseInt(accessConnet.portdb));
				
				message.append(" [REMOTE ACCESS - SSHManager.connect]: setPortForwardingR(DB) = ").append(accessConnet.porthub01 + ":").append(accessConnet.hostdb + ":").append(accessConnet.portdb + " - ").append("Remote Connection Database Established! \r\n");

				// remote port forwarding of the application port
				sesConnection.setPortForwardingR(Integer.parseInt(accessConnet.porthub02), strConnectionIP, Integer.parseInt(accessConnet.portApp));
				
				message.append(" [REMOTE ACCESS - SSHManager.connect]: setPortForwardingR(App) = ").append(accessConnet.porthub02 + ":").append(strConnectionIP + ":").append(accessConnet.portApp + " - ").append("Remote Connection App Established! \r\n");
			}
		}
		catch(JSchException jschX)
		{
			jschX.printStackTrace();
			
			System.out.println(" [REMOTE ACCESS ERROR - SSHManager.connect]: " + jschX.toString());
			// The failure is printed and then rethrown, so callers still see the JSchException.
			throw jschX;
		}

		connectionDetails = message.toString();
		 
		return connectionDetails;
	}
	
	/**
	 * Needs a session from a prior connect(), since the field is used directly. A failure is
	 * logged as WARNING and channelSftp keeps its earlier value.
	 */
	public void openChannel(){
		try{
			Channel channel = sesConnection.openChannel("sftp");
			channel.connect();
			channelSftp = (ChannelSftp)channel;
			
            logMessage(new Object[] { strConnectionIP, intConnectionPort, String.valueOf("Channel Connection Established!") }, Level.INFO);

		}
		catch (JSchException jschX) {
           logMessage(new Object[] { strConnectionIP, intConnectionPort, jschX.getMessage() }, Level.WARNING);
		}
	}
	
	/**
	 * Clears the JSch instance, so after close() this object cannot run connect() again. A missing
	 * session prints an error, yet the report still says the connection was closed.
	 */
	public String close(){
		StringBuilder message = new StringBuilder(" [REMOTE ACCESS - SSHManager.close]: Closing Connection JSchSSHChannel(Session)... \r\n");

		
		if (sesConnection != null) {
			if (isSftp && channelSftp != null)
				channelSftp.disconnect();
			
			sesConnection.disconnect();
		}
		else
			System.out.println(" [REMOTE ACCESS ERROR - SSHManager.close]: Connection Error!");
		
		jschSSHChannel = null;
		message.append(" [REMOTE ACCESS - SSHManager.close]: JSchSSHChannel(Session) = ").append(strConnectionIP + ":").append(intConnectionPort + " - ").append("Connection Closed ! \r\n");
		
		return message.toString();
	}
	
	   
    /**
     * Turns the array into a logging pattern with one placeholder per element and returns the last
     * element when it is a String, otherwise "". The array must hold at least one element, because
     * the last index is read first.
     */
    public static String logMessage(Object[] result ,Level level) {
    	
    	String infoMessage = "";
    	
    	final int r = result.length;
		final int l = (r-1);
		
        // Nothing is logged unless the last element is a String that StringUtils.isNotEmpty
        // accepts.
        if(result[l] instanceof String){
    		infoMessage = (String) result[l];
    		
    		if (StringUtils.isNotEmpty(infoMessage)) {
    			StringBuilder resp = new StringBuilder();
    			
    			for(int i=0; i<r; i++){
    				// For three elements, the separators are ':' after index 0, ' - ' after index
    				// 1 and nothing after index 2, so an IP, port and message become "{0}:{1} -
    				// {2}". A single element gets no separator.
    				resp.append(StringUtils.joinElements(new Serializable[]{"{", i,"}", (r==1)?"":((i == l-1)?" - ":((i == l)?"":":"))}));
    			}
    			LOGGER.log(level, resp.toString(), result);
    		}
    	}
		
		return infoMessage;
    }
    
    /**
     * True only when a session exists and JSch reports it connected.
     */
    public boolean isActivedSessionJsch(){
    	boolean isActived = (sesConnection != null && sesConnection.isConnected());
    	
    	return isActived; 
    }

	public ChannelSftp getChannelSftp() {
		return channelSftp;
	}
	
    /**
     * Maps JSch log levels to java.util.logging levels for the class logger.
     */
    private static class JSCHLogger implements com.jcraft.jsch.Logger {
        private static final Logger LOGGER = Logger.getLogger(SSHManager.class.getName());
        static Hashtable levels = new Hashtable();

        static {
            levels.put(new Integer(DEBUG), Level.FINE);
            levels.put(new Integer(INFO), Level.INFO);
            levels.put(new Integer(WARN), Level.WARNING);
            levels.put(new Integer(ERROR), Level.SEVERE);
            levels.put(new Integer(FATAL), Level.SEVERE);
        }

        /**
         * Ignores the level: one configuration flag turns all JSch logging on or off, and any
         * error reading it turns logging off.
         */
        public boolean isEnabled(int pLevel){
            try{
                return MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.conf.AcessoRemotoDebugLOG");
            } catch (Exception e){
                LOGGER.log(Level.SEVERE, " [REMOTE ACCESS - JSCHLogger - isEnabled]: " + e.toString(), e);
                return false;
            }
        }

        /**
         * Unknown JSch levels fall back to SEVERE.
         */
        public void log(int pLevel, String pMessage) {
            Level level = (Level) levels.get(new Integer(pLevel));
            if(level == null){
                level = Level.SEVERE;
            }
            LOGGER.log(level, "[JschSSHChannel] " + pMessage);
        }
    }

}
