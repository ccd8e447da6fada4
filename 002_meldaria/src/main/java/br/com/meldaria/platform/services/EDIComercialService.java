/*
 * Generates an EDI remittance file from a layout code and parameters, then optionally stores it in
 * the server repository and uploads it by FTP or SFTP. Callers first pass values through set,
 * which parses and normalises them into fields, and then call execute. execute reads those fields
 * in a fixed order: it generates the file through IntercambioEletronicoDadosHelper, saves it to
 * the repository, and then uploads it. The FTP path reads its passive-mode and timeout choices
 * from system parameters at send time. The SFTP path packs the same host, user, password, port and
 * path fields into an Sftp object and hands it to SftpService.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.modelcore.comercial.IntercambioEletronicoDadosHelper;
import br.com.meldaria.modelcore.comercial.IntercambioEletronicoDadosHelper.Parametro;
import br.com.meldaria.modelcore.sftp.Sftp;
import br.com.meldaria.modelcore.sftp.SftpService;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class EDIComercialService extends AbstractPlatformService {
	/**
	 * Control port used when no portaSFTP value has been set.
	 */
	private final static int portaPadraoFTP = 21;
	
	private BigDecimal codLayout;
	private Collection<Parametro> parametros;
	private BigDecimal contaSMTP;
	private String emails;
	private String caminhoRepositorio;
	/**
	 * Remote directory split off the enderecoFTP value by set; both the FTP and the SFTP uploads
	 * use it.
	 */
	private String caminhoFTP;

    private String enderecoFTP;
	private String usuarioFTP;
	private String senhaFTP;

    /**
     * Filled from the portaSFTP argument, yet used as the port for plain FTP as well as SFTP.
     */
    private Integer portaFTP;
	private boolean usaSftp;

	/**
	 * Turns a collection of maps with keys codigo, nome and valor into Parametro objects, one per
	 * map in iteration order. A map without codigo gets code -1, so the helper still receives a
	 * non-null code.
	 */
	private ArrayList<Parametro> paramsFromCollection(Collection<Map<String, Object>> params) {
		ArrayList<Parametro> par = new ArrayList<Parametro>();
		for (Map<String, Object> paramMap : params) {
			Parametro param = new Parametro();
			BigDecimal cod = (BigDecimal) paramMap.get("codigo");
			if (cod==null) {
				cod = BigDecimal.ONE.negate();
			}
			param.setCodigo(cod);
			param.setNome((String) paramMap.get("nome"));
			param.setValor(paramMap.get("valor"));
			par.add(param);
		}
		return par;
	}

	/**
	 * Turns a plain name/value map into Parametro objects with code 0, in the map's key iteration
	 * order.
	 */
	private ArrayList<Parametro> paramsFromMap(Map<String, Object> params) {
		ArrayList<Parametro> par = new ArrayList<Parametro>();
		for (String key : params.keySet()) {
			Parametro param = new Parametro();
			param.setCodigo(BigDecimal.ZERO);
			param.setNome(key);
			param.setValor(params.get(key));
			par.add(param);
		}
		return par;
	}

	@Override
	public void set(String name, Object value) {
		// An empty or null value returns early, so such a call leaves the earlier field value
		// untouched rather than clearing it.
		String valueAsString = StringUtils.getEmptyAsNull(value);
		if (valueAsString==null) {
			return;
		}
		if (name.equalsIgnoreCase("codLayout")) {
			this.codLayout = new BigDecimal(valueAsString);
		} else if (name.equalsIgnoreCase("parametros")) {
            if (value != null) {
                Collection<Map<String, Object>> params = null;

                this.parametros = new ArrayList<Parametro>();

                // aceita tanto uma Collection de mapas quanto um Map nome/valor
                try {
                    // The Collection cast is tried first. A Map fails it with ClassCastException
                    // and falls through to the map form; anything else is reported as CORE_E03380.
                    parametros = paramsFromCollection((Collection<Map<String, Object>>) value);
                }
                catch (ClassCastException e) {
                    try {
                        parametros = paramsFromMap((Map<String, Object>) value);
                    }
                    catch (ClassCastException e2) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03380", new IllegalArgumentException("o argumento \"parametros\" deve ser uma Collection ou uma Map."));
                    }
                }
            }
        } else if (name.equalsIgnoreCase("emails")) {
            this.emails = valueAsString;
	    } else if (name.equalsIgnoreCase("caminhoRepositorio")) {
	    	this.caminhoRepositorio = valueAsString;
	    } else if (name.equalsIgnoreCase("usaSFTP")) {
	    	// Only the exact lowercase text true turns SFTP on; TRUE or 1 leave it false.
	    	this.usaSftp = "true".equals(valueAsString);
	    } else if (name.equalsIgnoreCase("enderecoFTP")) {
			if(valueAsString.startsWith("ftp://")) {
				this.enderecoFTP = valueAsString.replaceFirst("ftp://", "");
			} else if(valueAsString.startsWith("sftp://")) {
				this.enderecoFTP = valueAsString.replaceFirst("sftp://", "");
			} else {
				this.enderecoFTP = valueAsString;
			}
			if (enderecoFTP.contains("/")) {
				String[] host = enderecoFTP.split("/");
				enderecoFTP = host[0];
				for(int i=1;i<host.length;i++) {
					caminhoFTP = caminhoFTP==null ? host[i] : caminhoFTP+"/"+host[i];
				}
			}
	    } else if (name.equalsIgnoreCase("usuarioFTP")) {
	    	this.usuarioFTP = valueAsString;
	    } else if (name.equalsIgnoreCase("senhaFTP")) {
	    	this.senhaFTP = valueAsString;
	    } else if (name.equalsIgnoreCase("contaSMTP")) {
	    	this.contaSMTP = new BigDecimal(valueAsString);
	    } else if (name.equalsIgnoreCase("portaSFTP")) {
        	this.portaFTP = Integer.valueOf(valueAsString);
	    }
    }

	@Override
	public Object execute() throws Exception {
		// codLayout is the only required argument; without it nothing is generated.
		if (codLayout==null) {
    		throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03381", new IllegalArgumentException("C\u00F3digo do layout n\u00E3o informado."));
		}

		IntercambioEletronicoDadosHelper.ArquivoRemessaInfo result;
		IntercambioEletronicoDadosHelper helper = new IntercambioEletronicoDadosHelper();
		result = helper.gerarArquivoRemessa(parametros, codLayout, this.emails, this.contaSMTP);

		// The repository save runs before the upload, so a failed save raises CORE_E07025 and no
		// upload is tried.
		if (StringUtils.getEmptyAsNull(caminhoRepositorio) != null) {
			salvaRepositorio(result.getBytes(), StringUtils.getEmptyAsNull(result.getNome()));
		}
		
		// Upload happens only when an address was set; usaSftp then picks SftpService or the
		// FTPClient path below.
		if (StringUtils.getEmptyAsNull(enderecoFTP) != null) {
			if (usaSftp) {
				SftpService sftp = new SftpService();
				sftp.enviarSftp(result.getBytes(), StringUtils.getEmptyAsNull(result.getNome()), getSftpProps());
			} else {
				enviaFTP(result.getBytes(), StringUtils.getEmptyAsNull(result.getNome()));
			}
		}
		return result;
    }

	private void salvaRepositorio(byte[] content, String nomeArquivo) throws Exception {
		File repoFile = null;
		File folder = null;
        try {
			File baseFolder = SWRepositoryUtils.getBaseFolder().getAbsoluteFile();
			folder = new File(baseFolder.getAbsolutePath(), caminhoRepositorio.toLowerCase().startsWith("repo://") ? caminhoRepositorio.substring(7) : caminhoRepositorio);
			repoFile = new File(folder.getAbsoluteFile(), nomeArquivo);
			if (!isInsideFolder(baseFolder, folder) || !isInsideFolder(baseFolder, repoFile)) {
				throw new IllegalArgumentException("Caminho fora do repositório: " + caminhoRepositorio);
			}
			folder.mkdirs();
			FileUtils.writeByteArrayToFile(repoFile, content);
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07025", new Exception("Erro ao salvar no repositório:" + folder.getAbsolutePath() + " o arquivo " + nomeArquivo));
        }
    }

    /**
     * Compares canonical paths, which resolves dot-dot segments and links. The file must equal the
     * base or start with the base plus a separator, so with base /repo the path /repo/a passes but
     * /repo2/a does not.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Connects, logs in, checks the reply code, builds the remote path and stores the bytes; the
     * finally block disconnects whatever happens.
     */
    private void enviaFTP(byte[] content, String nomeArquivo) throws Exception {
        FTPClient ftpClient = new FTPClient();
    	try{
            boolean preferirPassiveMode = MGECoreParameter.getParameterAsBoolean("mgecom.preferir.passive.mode.edi.comercial.enviar.ftp");
            int timeOut = MGECoreParameter.getParameterAsInt("mgecom.timeout.edi.comercial.enviar.ftp");

    		// A timeout of zero or less leaves FTPClient's default in place.
    		if(timeOut > 0) {
                ftpClient.setDefaultTimeout(timeOut);
            }
    		ftpClient.connect(enderecoFTP, this.portaFTP != null ? this.portaFTP : portaPadraoFTP );
    		if (!ftpClient.login(StringUtils.getNullAsEmpty(this.usuarioFTP), StringUtils.getNullAsEmpty(this.senhaFTP))) {
    			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03382", new IllegalArgumentException("Usu\u00e1rio ou senha do FTP incorretos!"));
    		}

    		// Check for successful connection
    		int reply = ftpClient.getReplyCode();
    		if(!FTPReply.isPositiveCompletion(reply)) {
    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07026", new Exception("Conex\u00E3o recusada pelo servidor FTP!"));
    		}

    		// Backslashes in caminhoFTP become slashes and a trailing slash is ensured. For
    		// example, out\edi with file a.txt yields out/edi/a.txt, and an empty path yields
    		// /a.txt. A null file name becomes Arquivo EDI.txt.
    		StringBuffer path = new StringBuffer();
    		if (StringUtils.getEmptyAsNull(caminhoFTP)!=null) {
    			path.append(caminhoFTP.replaceAll("\\\\", "/"));
    		}
    		if (path.length()==0 || path.charAt(path.length()-1)!='/') {
    			path.append("/");
    		}
    		path.append(nomeArquivo == null ? "Arquivo EDI.txt" : nomeArquivo);
            boolean completed;
            // When passive mode is preferred, the file is streamed in binary mode. storeFileStream
            // must be followed by closing the stream and calling completePendingCommand, and a
            // false result from that call raises CORE_E03383.
            if (preferirPassiveMode) {
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                OutputStream outputStream = ftpClient.storeFileStream(path.toString());
                outputStream.write(content);
                outputStream.close();
                completed = ftpClient.completePendingCommand();
                if(!completed){
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03383", new IllegalArgumentException("N\u00E3o foi poss\u00EDvel salvar o arquivo no servidor de FTP: " + ftpClient.getReplyString()));
                }
            } else {
                // Otherwise an append to the remote path is tried first in the client's current
                // mode. Only if it reports failure is the passive binary stream used as a
                // fallback.
                if (!ftpClient.appendFile(path.toString(), new ByteArrayInputStream(content))) {
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    OutputStream outputStream = ftpClient.storeFileStream(path.toString());
                    outputStream.write(content);
                    outputStream.close();
                    completed = ftpClient.completePendingCommand();
                    if(!completed){
                        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03383", new IllegalArgumentException("N\u00E3o foi poss\u00EDvel salvar o arquivo no servidor de FTP: " + ftpClient.getReplyString()));
                    }
                }
            }
            ftpClient.logout();
    	}
    	finally{
    		if(ftpClient.isConnected()) {
    			ftpClient.disconnect();
    		}
		}
	}


	/**
	 * Returns the exception's full stack trace as text.
	 */
	public static String getMensagemException(Exception e){
    	StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String sStackTrace = sw.toString();
		return sStackTrace;
    }

	public Boolean getUsaSFTP() {return this.usaSftp;}

	/**
	 * Builds the SFTP settings from the same fields as the FTP path, plus the same timeout
	 * parameter; portaFTP is passed as held, possibly null.
	 */
	private Sftp getSftpProps() throws Exception {
		int timeOut = MGECoreParameter.getParameterAsInt("mgecom.timeout.edi.comercial.enviar.ftp");
		Sftp sftp = new Sftp();

		sftp.setsFtpUser(this.usuarioFTP);
		sftp.setsFtpPass(this.senhaFTP);
		sftp.setsFtpPort(this.portaFTP);
		sftp.setsFtpHost(this.enderecoFTP);
		sftp.setsFtpPath(this.caminhoFTP);
		sftp.setsFtpTimeout(timeOut);

		return sftp;
	}

	public void setUsaSFTP(boolean usaSftp) {
		this.usaSftp = usaSftp;
	}
}
