package br.com.meldaria.platform.services;

import br.com.meldaria.modelcore.comercial.IntercambioEletronicoDadosHelper;
import br.com.meldaria.modelcore.comercial.IntercambioEletronicoDadosHelper.ArquivoRemessaInfo;
import br.com.meldaria.modelcore.comercial.IntercambioEletronicoDadosHelper.Parametro;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;

/**
 * Gera o arquivo de remessa de EDI a partir de um layout e, se informado, envia o arquivo
 * para um servidor FTP e/ou salva-o no repositório do servidor.
 * <STRONG>Parâmetros de entrada:</STRONG>
 * <UL>
 * <LI><B>codLayout:</B> código do layout de edi.</LI>
 * <LI><B>parametros:</B> Coleção de mapas ({"codigo" : BigDecimal, "nome" : String, "valor" : Object})
 * ou mapa nome/valor com os parâmetros que serão substituídos no layout.</LI>
 * <LI><B>emails:</B> emails para quais os eventos ocorridos serão notificados.
 * Ex.: "teste1@mail.example;teste2@mail.example"</LI>
 * <LI><B>contaSMTP:</B> conta SMTP que será utilizada para envio dos eventos ocorridos. Ex.: 2</LI>
 * <LI><B>caminhoRepositorio:</B> caminho relativo para salvar o arquivo gerado no disco rígido
 * do servidor.</LI>
 * <LI><B>enderecoFTP:</B> endereço do servidor FTP (com sufixo ":porta" se for diferente
 * de 21). Ex.: "ftp://203.0.113.10:21" ou apenas "203.0.113.10".</LI>
 * <LI><B>usuarioFTP:</B> usuário de acesso do FTP.</LI>
 * <LI><B>senhaFTP:</B> senha de acesso do FTP.</LI>
 * <LI><B>caminhoFTP:</B> caminho no servidor FTP para salvar o arquivo gerado. Ex.: "edi/pedido/".</LI>
 * </UL>
 * <STRONG>Retorno:</STRONG> as informações do arquivo de remessa gerado (nome e conteúdo).
 */
public class EDIComercialService extends AbstractPlatformService {


	private static final Pattern URL_PARSER = Pattern.compile( "^(?:ftp://)?(?:([^:]*)\\:?([^@]*)@)?([^/:]+)(?:\\:(\\d+))?/?(.*)$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );

	private BigDecimal codLayout;
	private Collection<Parametro> parametros;
	private BigDecimal contaSMTP;
	private String emails;
	private String caminhoRepositorio;
	private String caminhoFTP;
	private String enderecoFTP;
	private String usuarioFTP;
	private String senhaFTP;
	private int portaFTP;

	/**
	 * Null or empty input changes nothing. User, password and path are overwritten only when the
	 * address carries them. So a later usuarioFTP, senhaFTP or caminhoFTP call wins over the
	 * address, and an earlier one survives an address without them. Host and port are always
	 * replaced. A non-matching address throws IllegalAccessError, which is an Error, not an
	 * Exception.
	 */
	private void parseFTP(String ftp){
		if( StringUtils.getEmptyAsNull(ftp)==null ) return;
		Matcher m = URL_PARSER.matcher( ftp );
		if( m.matches() ){
			if( StringUtils.getEmptyAsNull(m.group(1)) != null) usuarioFTP = m.group(1);
			if( StringUtils.getEmptyAsNull(m.group(2)) != null) senhaFTP = m.group(2);
			enderecoFTP = m.group(3);
			// No port means 21. A port too large for int fails with NumberFormatException.
			portaFTP = StringUtils.getEmptyAsNull(m.group(4))==null?21:Integer.parseInt(m.group(4));
			if( StringUtils.getEmptyAsNull(m.group(5)) != null) caminhoFTP = m.group(5);
		} else {
			throw (IllegalAccessError) SKError.registry( TSLevel.ERROR, "CORE_E03378", new IllegalAccessError( "Endereço de servidor FTP inválido: "+ftp ));
		}
	}

	/**
	 * Each map must hold "codigo" as BigDecimal and "nome" as String. Other types throw
	 * ClassCastException, which set treats as "not a Collection" and retries as a Map.
	 */
	private ArrayList<Parametro> paramsFromCollection(Collection<Map<String,Object>> params){
		ArrayList<Parametro> par = new ArrayList<Parametro>();
		Parametro param = null;
		for( Map<String,Object> paramMap : params ){
			param = new Parametro();
			BigDecimal cod = (BigDecimal)paramMap.get("codigo");
			// sem código informado, usa -1
			if( cod == null ){
				cod = BigDecimal.ONE.negate();
			}
			param.setCodigo( cod );
			param.setNome( (String)paramMap.get("nome") );
			param.setValor( paramMap.get("valor") );
			par.add( param );
		}
		return par;
	}

	/**
	 * Every parameter gets code zero, in the map's key iteration order.
	 */
	private ArrayList<Parametro> paramsFromMap(Map<String,Object> params){
		ArrayList<Parametro> par = new ArrayList<Parametro>();
		Parametro param;
		for( String key : params.keySet() ){
			param = new Parametro();
			param.setCodigo( BigDecimal.ZERO );
			param.setNome( key );
			param.setValor( params.get(key) );
			par.add( param );
		}
		return par;
	}

	/**
	 * Configura o argumento informado que deve ser passado para a execução desta aplicação.
	 * @param name o nome do argumento
	 * @param value o valor do argumento
	 */
	@SuppressWarnings("unchecked")
	public void set(String name, Object value) {
		if (name.equalsIgnoreCase("codLayout")) {
			this.codLayout = new BigDecimal( getStrValue(value) );
		} else if (name.equalsIgnoreCase("parametros")) {
			// A null value keeps the previous parameters.
			if( value!=null ){
				Collection<Map<String,Object>> params = null;
				// Left as this empty list if both conversions below fail and the call throws.
				this.parametros = new ArrayList<Parametro>();
				try {
					this.parametros = paramsFromCollection( (Collection<Map<String,Object>>)value );
				} catch ( ClassCastException e ) {
					try {
						this.parametros = paramsFromMap( (Map<String,Object>)value );
					} catch ( ClassCastException ex ) {
						throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E03380", new IllegalArgumentException( "o argumento \"parametros\" deve ser uma Collection ou uma Map." ));
					}
				}
			}
		} else if (name.equalsIgnoreCase("emails")) {
			this.emails = getStrValue(value);
		} else if (name.equalsIgnoreCase("caminhoRepositorio")) {
			this.caminhoRepositorio = getStrValue(value);
		} else if (name.equalsIgnoreCase("enderecoFTP")) {
			// The address may also set user, password, port and path; see parseFTP.
			parseFTP( getStrValue(value) );
		} else if (name.equalsIgnoreCase("usuarioFTP")) {
			this.usuarioFTP = getStrValue(value);
		} else if (name.equalsIgnoreCase("senhaFTP")) {
			this.senhaFTP = getStrValue(value);
		} else if (name.equalsIgnoreCase("caminhoFTP")) {
			this.caminhoFTP = getStrValue(value);
		} else if (name.equalsIgnoreCase("contaSMTP")) {
			this.contaSMTP = new BigDecimal( getStrValue(value) );
		} else {
			throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E03379",
					new IllegalArgumentException( "Argumento não suportado por este serviço: " + name ));
		}
	}

	private String getStrValue(Object value){
		if( value==null ) return null;
		return value.toString();
	}

	public Object execute() throws Exception {
		if( codLayout==null )
			throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E03381", new IllegalArgumentException( "Código do layout não informado." ));


		IntercambioEletronicoDadosHelper helper = new IntercambioEletronicoDadosHelper();

		ArquivoRemessaInfo result = helper.gerarArquivoRemessa( parametros, codLayout, emails, contaSMTP);
		// The FTP upload runs before the repository save, so an upload failure skips the save. An
		// empty file name is passed on as null.
		if( StringUtils.getEmptyAsNull(enderecoFTP) != null ){
			enviaFTP( result.getBytes(), StringUtils.getEmptyAsNull(result.getNome()) );
		}
		if( StringUtils.getEmptyAsNull(caminhoRepositorio) != null ){
			salvaRepositorio( result.getBytes(), StringUtils.getEmptyAsNull(result.getNome()) );
		}

		return result;
	}

	private void salvaRepositorio( byte[] content, String nomeArquivo ) throws Exception {
		File baseFolder = SWRepositoryUtils.getBaseFolder();
		File folder = new File( baseFolder.getAbsolutePath(),
				caminhoRepositorio.toLowerCase().startsWith("repo://") ?
				caminhoRepositorio.substring(7) :
				caminhoRepositorio);
		File repoFile = new File( folder.getAbsoluteFile(), nomeArquivo );
		// Folder and file are both checked against the canonical base path before anything is
		// created. A path that escapes through ".." or an absolute path is rejected with nothing
		// written.
		if( !estaDentroDe( baseFolder, folder ) || !estaDentroDe( baseFolder, repoFile ) ){
			throw new IllegalArgumentException( "Caminho do repositório inválido: " + caminhoRepositorio );
		}
		folder.mkdirs();
		FileUtils.writeByteArrayToFile( repoFile, content );
	}

	private static boolean estaDentroDe( File base, File file ) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/repo2" from matching base "/repo". The
		// base itself also counts as inside.
		String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		return filePath.equals( basePath ) || filePath.startsWith( prefix );
	}

	private void enviaFTP( byte[] content, String nomeArquivo ) throws Exception {
		FTPClient ftpClient = new FTPClient();
		// A zero or negative setting leaves the client's default timeout.
		int timeOut = MGECoreParameter.getParameterAsInt("mgecom.timeout.edi.comercial.enviar.ftp");
		if (timeOut > 0) {
			ftpClient.setDefaultTimeout(timeOut);
		}
		try {
			ftpClient.connect( enderecoFTP, portaFTP );

			// A missing user or password is sent as an empty string.
			if(!ftpClient.login(StringUtils.getNullAsEmpty( usuarioFTP ), StringUtils.getNullAsEmpty(senhaFTP))) {
			    throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E03382", new IllegalArgumentException("Usuário ou senha do FTP incorretos!"));
			}

			// Backslashes become slashes and a trailing slash is ensured. Example: "edi\pedido"
			// with no name gives "edi/pedido/Arquivo EDI.txt"; no caminhoFTP gives "/Arquivo
			// EDI.txt".
			StringBuffer path = new StringBuffer();
			if( StringUtils.getEmptyAsNull(caminhoFTP) != null ){
				path.append( caminhoFTP.replaceAll( "\\\\", "/") );
			}
			if( path.length()==0 || path.charAt(path.length()-1) != '/' ){
				path.append("/");
			}
			path.append( nomeArquivo==null?"Arquivo EDI.txt":nomeArquivo );

			// appendFile appends to an existing file of the same name instead of replacing it.
			if( !ftpClient.appendFile(path.toString(), new ByteArrayInputStream(content)) ){
			    throw (IllegalArgumentException) SKError.registry( TSLevel.ERROR, "CORE_E03383", new IllegalArgumentException("Não foi possível salvar o arquivo no servidor de FTP: "+ftpClient.getReplyString()));
			}
		} catch ( Exception e ){
			// Logs the target and rethrows the original exception; disconnect still runs in
			// finally.
			e.printStackTrace();
			StringBuilder sb = new StringBuilder( "ERROR [EDIComercialService]: Problemas no envio do arquivo." );
			sb.append( "Endereço: " ).append( enderecoFTP )
			  .append( ", porta: " ).append( portaFTP )
			  .append( ", caminho: " ).append( caminhoFTP );
			System.out.println( sb.toString() );
			throw e;
		} finally {
			if( ftpClient.isConnected() ){
				ftpClient.disconnect();
			}
		}
	}
}
