/*
 * Runs one upload by hand: it builds fixed connection settings, checks that a local file exists
 * and sends it through SftpService. It prints a message when the file is missing and a stack trace
 * on any failure.
 */
package br.com.meldaria.modelcore.sftp;

import java.io.File;

public class SftpTest {
    public static void main(String[] args) throws Exception {
        try {

            Sftp sftp = getSftpProps();

            File arquivo = new File("url do arquivo");
            SftpService sftpService = new SftpService();
            if(arquivo.exists()){
                // The local file name is reused as the remote name, so SftpService's null-name
                // default does not apply here.
                sftpService.enviarSftp(arquivo, arquivo.getName(), sftp);
            }else {
                System.out.println("Verificar o caminho do arquivo");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static Sftp getSftpProps() throws Exception {
        Sftp sftp = new Sftp();
        sftp.setsFtpUser("usuario");
        sftp.setsFtpPass("senha");
        sftp.setsFtpPort(22);
        sftp.setsFtpHost("endereço");
        sftp.setsFtpPath("diretorio");
        sftp.setsFtpTimeout(10000);
        return sftp;
    }
}
