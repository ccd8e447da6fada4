/*
 * Uploads content to an SFTP server described by an Sftp object. The File and FileInputStream
 * overloads read the whole content into memory and hand the bytes to the byte-array overload. That
 * overload opens a connection, optionally changes directory, writes the bytes under the given
 * name, and closes the connection in its finally block. The connection is kept in a static
 * SSHManager field shared by every instance: initializeConnetion sets it and destroyConnection
 * clears it, around each upload.
 */
package br.com.meldaria.modelcore.sftp;

import br.com.meldaria.modelcore.facades.AcessoRemotoSPBean;
import br.com.meldaria.modelcore.util.SSHManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.jcraft.jsch.JSchException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SftpService {

    private static final Logger LOGGER = Logger.getLogger(SftpService.class.getName());
    /**
     * Non-null only between initializeConnetion and destroyConnection within one byte-array
     * upload; because it is static, all SftpService instances use this one slot.
     */
    private static SSHManager SSH = null;

    public void enviarSftp(File arquivo, String nomeArquivo, Sftp sftp) throws Exception {
        LOGGER.log(Level.INFO, "[SFTP SERVICE - enviarSftp(File arquivo, String nomeArquivo, Sftp sftp)]: Initializing the file upload process.");

        try {
            LOGGER.log(Level.INFO, "[SFTP SERVICE - enviarSftp(File arquivo, String nomeArquivo, Sftp sftp)]: Converting file.....");
            byte[] read = FileUtils.readFileToByteArray(arquivo);
            enviarSftp(read, nomeArquivo, sftp);

        } catch (IOException e) {
            e.printStackTrace();
            throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E05805", new IOException("[SFTP SERVICE - enviarSftp(File arquivo, String nomeArquivo, Sftp sftp)]: Error Converting file!"));
        }
    }

    public void enviarSftp(FileInputStream arquivo, String nomeArquivo, Sftp sftp) throws Exception {
        LOGGER.log(Level.INFO, "[SFTP SERVICE - enviarSftp(FileInputStream arquivo, String nomeArquivo, Sftp sftp)]: Initializing the file upload process.");

        try {
            LOGGER.log(Level.INFO, "[SFTP SERVICE - enviarSftp(FileInputStream arquivo, String nomeArquivo, Sftp sftp)]: Converting file.....");
            // Reads the stream to its end without closing it, so the caller still owns the stream.
            byte[] read = IOUtils.toByteArray(arquivo);
            enviarSftp(read, nomeArquivo, sftp);

        } catch (IOException e) {
            e.printStackTrace();
            throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E05806", new IOException("[SFTP SERVICE - enviarSftp(FileInputStream arquivo, String nomeArquivo, Sftp sftp)]: Error Converting file!"));
        }
    }

    public void enviarSftp(byte[] arquivo, String nomeArquivo, Sftp sftp) throws Exception {
        try {
            // The connection is opened inside the try, so the finally still tears down whatever
            // was set up if connecting or opening the channel fails.
            initializeConnetion(sftp);
            LOGGER.log(Level.INFO, "[SFTP SERVICE - enviarSftp(byte[] arquivo, String nomeArquivo, Sftp sftp)]: uploading file.....");
            // A null name is replaced by a fixed default file name before the put.
            nomeArquivo = (nomeArquivo == null) ? "Arquivo EDI.txt" : nomeArquivo;
            if (sftp.getsFtpPath() != null){
                // The directory change applies to the channel, so the put below resolves
                // nomeArquivo inside sFtpPath.
                SSH.getChannelSftp().cd(sftp.getsFtpPath());
            }

            SSH.getChannelSftp().put(new ByteArrayInputStream(arquivo), nomeArquivo);

            LOGGER.log(Level.INFO, "[SFTP SERVICE - enviarSftp(byte[] arquivo, String nomeArquivo, Sftp sftp)]: Upload success!");

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"[SFTP SERVICE - enviarSftp(byte[] arquivo, String nomeArquivo, Sftp sftp)]: Error uploading file!");
            // The exception is logged and rethrown unchanged; the finally still closes the
            // connection.
            throw e;
        } finally {
            destroyConnection();
        }
    }

    private void initializeConnetion(Sftp sftp) throws JSchException {
        AcessoRemotoSPBean.AccessConnet accessConnet = new AcessoRemotoSPBean.AccessConnet(sftp.getsFtpUser(), sftp.getsFtpPass());
        // Credentials go into an AccessConnet. The port comes through the getter, so it is 22 when
        // unset, and the timeout may be null.
        SSH = new SSHManager(accessConnet, sftp.getsFtpHost(), "", sftp.getsFtpPort(), sftp.getsFtpTimeout(), true);
        // connect returns a message that is written to the log.
        LOGGER.log(Level.INFO, SSH.connect());
        SSH.openChannel();
    }

    private void destroyConnection(){
        if (SSH != null) {
            SSH.close();
            // Clearing the field lets a later destroyConnection call skip a second close.
            SSH = null;
        }
    }

}
