/*
 * Collects a description of the running installation and of its customised database artefacts, and
 * posts them to a remote inspection API through doGet, doPost and doObjectPost. getCurrentBase
 * fills the shared Base instance with identifiers, versions and 15-day usage counts,
 * buildAndSendBase posts it, and the Base that comes back, carrying the connection URL, is handed
 * to each buildAndSend* method. The object-sync methods share one cycle: load the previous
 * snapshot from a per-connection JSON file into a map keyed by a natural id, query the live rows,
 * hash each one, post only new or changed items, and write the map back so the next run can skip
 * unchanged ones. When a portal Objeto is passed, the query is narrowed to that object and the
 * remote id is written back into its current version. buildAndSendRotinas runs queries supplied by
 * the API once isQueryValid accepts them, and posts the typed rows.
 */
package br.com.meldaria.modelcore.homologacao;

import static br.com.meldaria.modelcore.labs.homologacao.InspetorConnectionStream.doGet;
import static br.com.meldaria.modelcore.labs.homologacao.InspetorConnectionStream.doObjectPost;
import static br.com.meldaria.modelcore.labs.homologacao.InspetorConnectionStream.doPost;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.exportadorregistros.edi.ImportadorExportadorEDI;
import br.com.meldaria.modelcore.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.homologacao.model.CampoAdicional;
import br.com.meldaria.modelcore.homologacao.model.CampoAdicionalCalculado;
import br.com.meldaria.modelcore.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.homologacao.model.DashboardLog;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessaLog;
import br.com.meldaria.modelcore.homologacao.model.Gadget;
import br.com.meldaria.modelcore.homologacao.model.Item;
import br.com.meldaria.modelcore.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.homologacao.model.Metadados;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.homologacao.model.RelatorioLog;
import br.com.meldaria.modelcore.homologacao.model.ResponseItens;
import br.com.meldaria.modelcore.homologacao.model.RotinasInspetor;
import br.com.meldaria.modelcore.homologacao.model.RotinasInspetorResponse;
import br.com.meldaria.modelcore.homologacao.model.TelaAdicional;
import br.com.meldaria.modelcore.homologacao.portal.model.Objeto;
import br.com.meldaria.modelcore.homologacao.portal.model.TipoObjetoEnum;
import br.com.meldaria.modelcore.labs.homologacao.InspetorConnectionStream.InspetorResponse;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils.InspetorFileReader;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import console.ServerInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import license.LicenseResumeInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Stateless static helper; apart from the logger and the date format, each call works only on its
 * arguments, the database session it opens and the files under the connection's directory.
 */
public class InspetorHelper {
    private static final Logger logger = Logger.getLogger(InspetorHelper.class.getSimpleName());

    /**
     * Sent as versaoInspetor in every Base built by getCurrentBase, so the server can tell which
     * helper version produced the data.
     */
    public final static double VERSAO = 6.5;
    private final static String LOG_PATH = "/log";

    /********************** Constantes referente à API **********************/
    public static final String API_BASE = "bases";
    /**
     * The slash-prefixed constants are suffixes appended to API_BASE (for example "bases" +
     * "/parceiro"); the plain ones are resource paths used on their own or with API_OBJ.
     */
    public static final String API_BASE_PARC = "/parceiro";
    public static final String API_REGISTRO = "/registro";
    public static final String API_PROD_TESTE = "/producao-teste";
    public static final String API_OBJETOS_BANCO = "objetos-banco";
    public static final String API_CAMPOS_ADIC = "campos-adic";
    public static final String API_CAMPOS_ADIC_CALC = "campos-adic-calc";
    public static final String API_DASHBOARDS = "dashboards";
    /**
     * Log endpoints are the resource path plus "/log" ("dashboards/log");
     * InspetorUtils.SendFileLog uses them after the matching sync has written its snapshot.
     */
    public static final String API_DASHBOARDS_LOG = API_DASHBOARDS + "/log";
    public static final String API_GADGETS = "gadgets";
    public static final String API_TELA_ADICIONAL = "tela-adc";
    public static final String API_RELATORIOS = "relatorios";
    public static final String API_RELATORIOS_LOG = API_RELATORIOS + "/log";
    public static final String API_FORMATADORES_REMESSA = "formatadores-remessa";
    public static final String API_FORMATADORES_REMESSA_LOG = API_FORMATADORES_REMESSA + "/log";
    public static final String API_DATASYNC = "/datasync";
    public static final String API_OBJ_BASE_MODELO = "objetos-base-modelo";
    public static final String API_ROTINAS = "rotinas";
    public static final String API_ROTINAS_RESP = "routineResp";
    /**
     * Suffix each send* helper appends to its resource path, so gadgets are posted to
     * "gadgets/obj".
     */
    public static final String API_OBJ = "/obj";
    /************************************************************************/

    private static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS");

    /**
     * Kind codes passed to InspetorUtils.readFromJsonFile together with the model class; each
     * buildAndSend* method passes its own code and nothing else reads them.
     */
    private static final int OBJETOBANCO = 1;
    private static final int CAMPOADICIONALCALCULADO = 2;
    private static final int GADGET = 3;
    private static final int DASHBOARD = 4;
    private static final int RELATORIO = 5;
    private static final int FORMATADORREMESSA = 6;
    private static final int TELAADICIONAL = 7;
    private static final int CAMPOADICIONAL = 8;


    /**
     * Builds the current Base, lets checkCleanInfoBase act on the server's view of it, then posts
     * it to "bases". On success the server's copy replaces the local one, its directory is created
     * and its registration is recorded; any exception is logged and rethrown through
     * MGEModelException.throwMe.
     */
    public static Base buildAndSendBase() throws MGEModelException {		
        try {
        	Base base = getCurrentBase(false);//QualityAssuranceBASB
			// When client id, partner code, connection URL and datasync node name are all blank
			// there is nothing to identify the installation, so nothing is posted and the caller
			// gets null.
			if( StringUtils.getNullAsEmpty(base.getCodParc()).isEmpty() && StringUtils.getNullAsEmpty(base.getIdCliente()).isEmpty() &&
								StringUtils.getNullAsEmpty(base.getUrlConexao()).isEmpty() && StringUtils.getNullAsEmpty(base.getNomeNoDatasync()).isEmpty() ) {
				return null;
			}
        	
        	// Runs before the post: if the server has flagged this registered base for resend, the
        	// stored snapshot files are deleted, so later buildAndSend* runs start with empty maps
        	// and post every item as new.
        	checkCleanInfoBase(base);//QualityAssuranceCCIB
            InspetorResponse<Base> baseResp = doPost(API_BASE, base);

            if ( baseResp.isOk() ) {
            	// The server's Base replaces the locally built one, so anything the server filled
            	// in travels into the following sync calls.
            	base = baseResp.getResource(Base.class);
                // The local directory is named after the connection URL; the JSON snapshots and
                // the usage logs for this base are read from and written under it.
                InspetorUtils.createBaseDir(base.getUrlConexao());
                base.setRegistroBase(RegistroBaseHelper.set(base));
                return base;
            } else {
                // On a non-OK response the Base the response carries is still returned, not null,
                // so callers cannot use null to detect a rejected post here.
                return baseResp.getResource(Base.class);
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASB", e.getMessage()));
            MGEModelException.throwMe(e);
        }

        return null;
    }
    
    /**
     * Routes a portal object to the sync method for its type, passing the object so that only it
     * is queried and its remote id is recorded; any type not listed falls into default and nothing
     * is sent.
     */
    public static void buildFromPortal(TipoObjetoEnum tipo, Base base, Objeto objeto)throws MGEModelException{
    	switch (tipo) {
		case OBJETO_BANCO:
			buildAndSendAssinaturaCliente(base, objeto);
			break;
		case RELATORIO:
			buildAndSendRelatorios(base, objeto);
			break;
		case FORMATADOR_REMESSA:
			buildAndSendFormatadorRemessa(base, objeto);
			break;
		case TELA_ADICIONAL:
			buildAndSendTelasAdicionais(base, objeto);
			break;
		case DASHBOARD:
			buildAndSendDashboardsGadgets(base, objeto);
			break;
		default:
			break;
		}
    }

    /**
     * Same post-and-register sequence as buildAndSendBase, but against "bases/registro" and with
     * no emptiness check or cleanup beforehand; a failure logs the server's error message at INFO
     * level.
     */
    public static Base sendBaseRegistro(Base base) throws MGEModelException {
        try {
            InspetorResponse<Base> baseResp = doPost(API_BASE + API_REGISTRO, base);

            if ( baseResp.isOk() ) {
                base = baseResp.getResource(Base.class);
                InspetorUtils.createBaseDir(base.getUrlConexao());
                base.setRegistroBase( RegistroBaseHelper.set(base) );               
                return base;
            } else {
                logger.log(Level.INFO, () -> String.format("Erro Registro: %s", baseResp.getErrorMessage()));
                return baseResp.getResource(Base.class);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }

        return null;
    }

    /**
     * Acts only for bases already registered locally: asks the server for its record, deletes all
     * stored object files when that record asks for a resend, and drops the local registration
     * when the server answers with no content. Any exception is only logged, so the caller's post
     * still happens.
     */
    private static void checkCleanInfoBase(final Base base) throws MGEModelException{
		try {
			if (base.isRegistered()) {
				InspetorResponse<Base> infoBaseResp = doGet(API_BASE, base);

				if ( infoBaseResp.isOk() ) {
					final Base infoBase = infoBaseResp.getResource(Base.class);
					if (infoBase != null && infoBase.isReenviar()) {
						InspetorUtils.deleteAllObjectFiles(infoBase.getUrlConexao());
					}
				} else {
					if( infoBaseResp.isNoContent() ) {
						// No content means the server no longer knows this base, so the local
						// registration for the connection URL is removed.
						RegistroBaseHelper.unregister(base.getUrlConexao());
					}
				}
			}
		} catch (Exception e) {
	        logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceCCIB", e.getMessage()));
		}
	}

    /**
     * Plain post to "bases" with no local side effects; unlike sendBaseRegistro it returns null on
     * any non-OK response.
     */
    public static Base sendBase(Base base) throws MGEModelException {
        try {
            InspetorResponse<Base> baseResp = doPost(API_BASE, base);

            if ( !baseResp.isOk() ) return null;
            return baseResp.getResource(Base.class);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }

        return null;
    }

    /**
     * GETs "bases/parceiro" for the partner of curBase and returns every base listed, whatever its
     * type; exceptions from the call are not caught here.
     */
    public static List<Base> getBasesPorParceiro(Base curBase) throws MGEModelException {
		final String url = new StringBuilder(API_BASE).append(API_BASE_PARC).toString();
		final InspetorResponse<Base> basesResponse = doGet(url, curBase);
		final ArrayList<Base> basesList = basesResponse.getResources(Base.class);

		return basesList;
	}
    
    /**
	 * JOB utilizado para encontrar as bases produção cadastradas para o parceiro
	 * identificado no Asp
	 * 
	 * @param curBase
	 * @return
	 * @throws MGEModelException
	 */
	public static List<Base> getProdBasesPorParceiro(Base curBase) throws MGEModelException {
		// Uses the same endpoint as getBasesPorParceiro, but a failed call returns null instead of
		// throwing, and only bases whose type is PRODUCAO are kept, so an empty list means the
		// partner has bases but none are production.
		final String url = new StringBuilder(API_BASE).append(API_BASE_PARC).toString();

		InspetorResponse<Base> basesResponse = null;
		ArrayList<Base> basesList = new ArrayList<Base>();
		
		try {
			basesResponse = doGet(url, curBase);
			basesList = basesResponse.getResources(Base.class);
			
		} catch (Exception e) {
	        logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceGPBPP", e.getMessage()));
	        return null;
		}
		
		final ArrayList<Base> basesListProd = new ArrayList<Base>();
		for (Base base : basesList) {
			// Enum constants compare safely with ==; a base whose type is null is simply skipped.
			if (base.getTipoBase() == Base.TIPO_BASE.PRODUCAO) {
				basesListProd.add(base);
			}
		}

		return basesListProd;
	}

	public static Base getBasesPorURLAndNomeno(Base base) throws MGEModelException {
		// Posts the whole base to "bases/datasync" and returns the server's Base on an OK
		// response, otherwise null.
		final String url = new StringBuilder(API_BASE).append(API_DATASYNC).toString();
		final InspetorResponse<Base> baseResp = doPost(url, base);

		if ( baseResp.isOk() ) {
			Base baseRet = baseResp.getResource(Base.class);
			return baseRet;
		}
		return null;
	}

	/**
	 * Returns the shared Base instance, reusing it as is when not forced, already stamped,
	 * carrying both client id and partner code, and stamped less than one day ago; otherwise every
	 * field is refreshed on that same instance, so all holders of it see the new values.
	 */
	public static Base getCurrentBase(boolean forcarInstancia) throws MGEModelException {
		Base base = Base.getBaseInstance();
		
		if ( !forcarInstancia && base.getDtAlter() != null &&
				!StringUtils.getNullAsEmpty(base.getIdCliente()).isEmpty() &&
				!StringUtils.getNullAsEmpty(base.getCodParc()).isEmpty() &&
				InspetorUtils.getTimestampDiffInDays( base.getDtAlter(), TimeUtils.getNow() ) < 1 ) {
			return base;
		} 

		try {
			String negocio = "";
			// Each environment lookup is guarded on its own, so a failing source leaves its value
			// as an empty string instead of aborting the whole rebuild.
			try { negocio = ApplicationProfileManager.getInstance().isJivaW() ? "JIVA" : "MELDARIA"; } catch (Exception e1) { }
			String idSas = "";
			try { idSas = StringUtils.getNullAsEmpty( SASComm.getId() ); } catch (Exception e1) { }
				String codParc = "";
			try {
				// The partner code comes first from the pattern info; only when that throws, and
				// only when a client id was obtained, does it fall back to the client id in the
				// server licence.
				codParc = StringUtils.getNullAsEmpty( SASComm.getPatternInfo().getClientId() );
			} catch (Exception e2) {
				// Sem o padrão, obtém o cliente pela licença do servidor
				if (!idSas.isEmpty()) {
					try {
						final ServerInfo serverInfo = SASComm.getServerInfo();
						final LicenseResumeInfo licenseResume = serverInfo.getLicenses();
						codParc = licenseResume.getClientID();
					} catch (Exception e) {
				        logger.log(Level.SEVERE, () -> "[SASCOMM] - Erro ao obter status da licença.");
					}
				} 
			}
			
			// These counts run before any setter and rethrow on database failure, which sends
			// control to the outer catch and leaves the Base without its refresh stamp.
			HashMap<String, Integer> mapPedidosNotas = getQtdPedidosNotas();
			HashMap<String, Integer> mapUsuariosLogins = getQtdUsuariosLogins();

			base.setUrlConexao( InspetorUtils.getUrlConexao() );
			base.setIdCliente(idSas);
			base.setCodParc(codParc);
			try { base.setNomeFantasia( InspetorUtils.getNomeFantasia() ); } catch (Exception e) { }
			try { base.setRazaoSocial( InspetorUtils.getRazaoSocial() ); } catch (Exception e) { }
			base.setNomeNoDatasync( InspetorUtils.getNomeNoDatasync() );
			base.setVersaoDB( InspetorUtils.getVersaoDB() );
			// The business value is upper-cased after the fact; it is either "JIVA", "MELDARIA" or
			// an empty string when the profile lookup failed.
			base.setNegocio(negocio.toUpperCase());
			base.setTipoBanco(InspetorUtils.isOracleDb() ? "ORCL" : "MSSQL");
			base.setVersaoSistema( SystemProperties.asString("versao") );
			base.setVersaoInspetor(VERSAO);
			// The count maps always hold both keys, defaulting to 0, so these gets never yield
			// null.
			base.setQtdPedidos( mapPedidosNotas.get("PEDIDOS") );
			base.setQtdNotas( mapPedidosNotas.get("NOTAS") );
			base.setQtdUsuLog( mapUsuariosLogins.get("USUARIOS") );
			base.setQtdLogins( mapUsuariosLogins.get("LOGINS") );
			
			// Fills the fiscal environment modes and versions directly on the same Base.
			getVersaoAmbienteFiscal(base);
			
			// Stamped last, after every lookup succeeded; this stamp is what the one-day reuse
			// test at the top compares against.
			base.setDtAlter( TimeUtils.getNow() );
			// Registration state is read back from the local registry keyed by the connection URL,
			// not from the server.
			base.setRegistroBase( RegistroBaseHelper.get(base.getUrlConexao()) );
			
			return base;
		} catch (Exception e) {	// QualityAssuranceGCB
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceGCB", e.getMessage()));
			MGEModelException.throwMe(e);
		}
		
		return base;
	}
	
	/**
	 * Counts distinct released (STATUSNOTA 'L') headers by movement type: TIPMOV 'P' as orders,
	 * 'V' as invoices, limited by DTNEG to a 15-day window. Both keys start at 0 so an empty
	 * result still yields a complete map; failures are rethrown after the finally block closes
	 * everything.
	 */
	private static HashMap<String,Integer> getQtdPedidosNotas() throws MGEModelException {
		JdbcWrapper jdbc = null;
		ResultSet rsQtdNotaPed = null;
		NativeSql exQCliente = null;
		StringBuilder getQtdNotaPed = new StringBuilder();
		//Query Responsável por buscar a quantidade de Pedidos e Notas
		getQtdNotaPed.append("SELECT  COUNT (DISTINCT CASE WHEN TIPMOV = 'P' THEN CAB.NUNOTA END) AS QTDPED, ");
		getQtdNotaPed.append("COUNT (DISTINCT CASE WHEN TIPMOV = 'V' THEN CAB.NUNOTA END) AS QTDNOT ");
		getQtdNotaPed.append("FROM TGFCAB CAB WHERE CAB.DTNEG >= ");
		// Both bounds use the same InspetorUtils.getSqlDate expression, the lower one minus 15, so
		// the date arithmetic stays in the database dialect.
		getQtdNotaPed.append(InspetorUtils.getSqlDate());
		getQtdNotaPed.append(" - 15 AND CAB.DTNEG <= ");
		getQtdNotaPed.append(InspetorUtils.getSqlDate());
		getQtdNotaPed.append(" AND CAB.STATUSNOTA = 'L'");
		
		HashMap<String, Integer> mapPedidosNotas = new HashMap<String,Integer>();
		mapPedidosNotas.put("PEDIDOS", 0);
		mapPedidosNotas.put("NOTAS", 0);

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			exQCliente = new NativeSql(jdbc);
			rsQtdNotaPed = exQCliente.executeQuery(getQtdNotaPed.toString());
			if ( rsQtdNotaPed.next() ) {
				mapPedidosNotas.put("PEDIDOS", rsQtdNotaPed.getInt("QTDPED"));
				mapPedidosNotas.put("NOTAS", rsQtdNotaPed.getInt("QTDNOT"));
			}
		} catch( Exception e ) {
			MGEModelException.throwMe(e);
		} finally {
			// Closing runs in reverse order of opening: result set, then statement resources, then
			// the session.
			JdbcUtils.closeResultSet(rsQtdNotaPed);
			NativeSql.releaseResources(exQCliente);
			JdbcWrapper.closeSession(jdbc);
		}

		return mapPedidosNotas;
	}

	/**
	 * Counts distinct users and total login records in TSIRLG since the same 15-day bound used for
	 * orders; both values default to 0 when no row comes back.
	 */
	private static HashMap<String,Integer> getQtdUsuariosLogins() throws MGEModelException {
		//Query Responsável por buscar a quantidade de usuários e Logins
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		final String sql = "SELECT COUNT(DISTINCT CODUSU) as QTDUSU, COUNT (*) AS QTDLGN FROM TSIRLG WHERE LOGIN >= " + InspetorUtils.getSqlDate() + " - 15";
		
		HashMap<String, Integer> mapUsuariosLogins = new HashMap<String,Integer>();
		mapUsuariosLogins.put("USUARIOS", 0);
		mapUsuariosLogins.put("LOGINS", 0);
		
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			nSql = new NativeSql(jdbc);
			rs = nSql.executeQuery(sql);
			if ( rs.next() ) {
				mapUsuariosLogins.put("USUARIOS", rs.getInt("QTDUSU"));
				mapUsuariosLogins.put("LOGINS", rs.getInt("QTDLGN")) ;
			}
			rs.close();
		} catch( Exception e ) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}

		return mapUsuariosLogins;
	}

	/**
	 * Reads, for company 1, the option label of the NFE, NFSE and TPAMBCTE settings by resolving
	 * the stored value through the data dictionary (TDDCAM gives the field number, TDDOPC the
	 * label), plus the NFe, MDFe and CTe versions. Only the first row returned is read.
	 */
	private static void getVersaoAmbienteFiscal(Base base) throws MGEModelException {
		//Query Responsável por buscar os ambientes e as versões fiscais da empresa
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			nSql = new NativeSql(jdbc);
			// Each mode subquery finds the field number of a TGFEMP column in TDDCAM, then picks
			// the TDDOPC option whose VALOR equals that column's value for CODEMP 1.
			nSql.appendSql("SELECT (SELECT OPCAO FROM TDDOPC WHERE NUCAMPO = "); 
			nSql.appendSql("            (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFEMP' AND NOMECAMPO = 'NFE') ");
			nSql.appendSql("            AND VALOR = (SELECT NFE FROM TGFEMP WHERE CODEMP = 1)) ");
			nSql.appendSql("       AS NFEMODE, ");
			nSql.appendSql("       (SELECT OPCAO FROM TDDOPC WHERE NUCAMPO = ");
			nSql.appendSql("            (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFEMP' AND NOMECAMPO = 'NFSE') ");
			nSql.appendSql("            AND VALOR = (SELECT NFSE FROM TGFEMP WHERE CODEMP = 1)) ");
			nSql.appendSql("       AS NFSEMODE, ");
			nSql.appendSql("       (SELECT OPCAO FROM TDDOPC WHERE NUCAMPO = ");
			nSql.appendSql("            (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'TGFEMP' AND NOMECAMPO = 'TPAMBCTE') ");
			nSql.appendSql("            AND VALOR = (SELECT TPAMBCTE FROM TGFEMP WHERE CODEMP = 1)) ");
			nSql.appendSql("       AS CTEMODE, ");
			nSql.appendSql("       VERSAONFE, ");
			nSql.appendSql("       VERSAOMDFE, ");
			nSql.appendSql("       VERSAOCTE ");
			nSql.appendSql(" FROM TGFEMP ");
			
			rs = nSql.executeQuery();
			if ( rs.next() ) {
				// Argument order is NFE, CTE, NFSE, not the order of the select list.
				base.setAmbientesFiscais( rs.getString("NFEMODE"), rs.getString("CTEMODE"), rs.getString("NFSEMODE") );	
				// Versions are passed as NFE, CTE, MDFE.
				base.setVersoesFiscais( rs.getBigDecimal("VERSAONFE"), rs.getBigDecimal("VERSAOCTE"), rs.getBigDecimal("VERSAOMDFE") );
			}
			rs.close();
		} catch( Exception e ) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	/**
	 * Syncs procedures, functions, triggers and views: loads the stored snapshot, lists objects
	 * with a dialect-specific query, hashes name, table and script of each one, posts new or
	 * changed objects and rewrites the snapshot. With a portal object only that name is queried
	 * and its remote id is stored on its current version.
	 */
	public static void buildAndSendAssinaturaCliente(final Base base, final Objeto objeto) throws MGEModelException {		
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapObjetoBancoHashcode = new HashMap<Object, Object>();
			try {
				// An empty or unreadable snapshot file leaves the map empty, which makes every
				// object take the new-object branch.
				mapObjetoBancoHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), ObjetoBanco.class, OBJETOBANCO, new InspetorFileReader() {

					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final ObjetoBanco objetoBanco = (ObjetoBanco) obj;
						String chave = InspetorUtils.generateObjetoBancoMapKey(objetoBanco);
						mapHashcode.put(chave, objetoBanco);
						return mapHashcode;
					}
				});
			} catch (Exception e) { // Arquivo está vazio
			}
			
			final StringBuilder sql = new StringBuilder();
			if (InspetorUtils.isOracleDb()) {
				// The Oracle query calls FC_ROWS_TO_CLOB, so the function is created first on the
				// same NativeSql; the buffer reset afterwards keeps the DDL out of the query text
				// appended below.
				checkAndCreateFunction(nSql);
				nSql.resetSqlBuf();

				sql.append(" SELECT ");
				sql.append(" \tT1.NOME, T1.TIPO, T1.SCRIPT, ");
				sql.append(" \tUT.TABLE_NAME AS TABELA, ");
				sql.append(" \tUO.OBJECT_ID AS OBJETOID, ");
				sql.append(" \tUO.CREATED AS DHCRIACAO, ");
				sql.append(" \tUO.TIMESTAMP AS DHMODIFICACAO, ");
				sql.append(" \tUO.STATUS AS STATUSOBJ, ");
				sql.append(" \tUT.STATUS AS STATUSTRG ");
				sql.append(" FROM ( SELECT ");
				sql.append(" \t\t\tNAME AS NOME, ");
				sql.append(" \t\t\tTYPE AS TIPO, ");
				// FC_ROWS_TO_CLOB receives the column, FROM and WHERE fragments as text and is
				// used to gather the USER_SOURCE lines of each name/type pair into one script
				// value.
				sql.append(" \t\t\tFC_ROWS_TO_CLOB( ");
				sql.append(" \t\t\t\t' TEXT ', ");
				sql.append(" \t\t\t\t' FROM USER_SOURCE ', ");
				// Doubled single quotes produce literal quotes, so for a name P of type PROCEDURE
				// the fragment becomes WHERE NAME ='P' AND TYPE = 'PROCEDURE'.
				sql.append(" \t\t\t\t' WHERE NAME =''' || NAME || ''' ' || ' AND TYPE = ''' || TYPE || ''' ' ");
				sql.append(" \t\t\t) AS SCRIPT ");
				sql.append(" \t\tFROM USER_SOURCE US ");
				
				// Filtering the USER_SOURCE subquery limits the script aggregation to the
				// requested object; the same parameter filters USER_OBJECTS again below.
				if(objeto != null) {
					sql.append(" WHERE  US.NAME = :NOMEOBJ");
				}
				
				sql.append(" \t\tGROUP BY NAME, TYPE ");
				sql.append(" \t) T1 LEFT JOIN USER_TRIGGERS UT ON ");
				sql.append(" \tUT.TRIGGER_NAME = T1.NOME ");
				sql.append(" \tAND T1.TIPO = 'TRIGGER' ");
				sql.append(" LEFT JOIN USER_OBJECTS UO ON ");
				sql.append(" \tUO.OBJECT_NAME = T1.NOME ");
				sql.append(" \tAND T1.TIPO = UO.OBJECT_TYPE");
				
				if(objeto != null) {
					sql.append(" WHERE  UO.Object_name = :NOMEOBJ");
				}
				
			} else {
				sql.append("SELECT ");
				sql.append("  O.OBJECT_ID AS OBJETOID, ");
				sql.append("  O.NAME AS NOME, ");
				sql.append("  O.TYPE_DESC AS TIPO, ");
				sql.append("  MO.DEFINITION AS SCRIPT, ");
				sql.append("  OBJECT_NAME(O.PARENT_OBJECT_ID) AS TABELA, ");
				sql.append("  O.CREATE_DATE AS DHCRIACAO, ");
				sql.append("  O.MODIFY_DATE AS DHMODIFICACAO, ");
				// SQL Server has no compile-status column here, so STATUSOBJ is blank and objValid
				// is always false for that dialect.
				sql.append("  '' AS STATUSOBJ, ");
				// IS_DISABLED is turned into the ENABLED/DISABLED words Oracle reports, so the
				// single ENABLED test in the loop serves both dialects; non-triggers get a blank
				// value and end up disabled.
				sql.append("  CASE TRG.IS_DISABLED ");
				sql.append("    WHEN 'false' THEN 'ENABLED' ");
				sql.append("    WHEN 'true' THEN 'DISABLED' ");
				sql.append("    ELSE '' ");
				sql.append("  END AS STATUSTRG ");
				sql.append("FROM SYS.SQL_MODULES MO ");
				sql.append("INNER JOIN SYS.OBJECTS O ");
				sql.append("  ON O.OBJECT_ID = MO.OBJECT_ID ");
				sql.append("LEFT JOIN SYS.TRIGGERS TRG ");
				sql.append("  ON O.OBJECT_ID = TRG.OBJECT_ID ");
				// Only scalar functions, procedures, table functions, triggers and views are
				// listed, and objects shipped with the server are excluded.
				sql.append("  WHERE  O.TYPE IN ( 'FN', 'P', 'TF', 'TR', 'V' ) ");
				
				if(objeto != null) {
					sql.append(" AND O.NAME = :NOMEOBJ");
				}
            	
				sql.append("       AND O.IS_MS_SHIPPED = 0 ");
				sql.append("       AND O.SCHEMA_ID IN (SELECT SCHEMA_ID ");
				sql.append("                           FROM   SYS.SCHEMAS ");
				sql.append("                           WHERE  UPPER (NAME) = 'MELDARIA' OR UPPER (NAME) = 'JIVA') ");
				sql.append("ORDER  BY NOME, TIPO ");
			}
			nSql.appendSql(sql.toString());
			if(objeto != null) {
				// Named parameter binding keeps the object's description out of the SQL text.
				nSql.setNamedParameter("NOMEOBJ", objeto.getVersaoAtual().getDescriacaoObjetoInspetor());
			}
			rs = nSql.executeQuery();
			while (rs.next()) {
				ObjetoBanco objetoBanco = new ObjetoBanco();
				// Whitespace is stripped from name and type and the script is upper-cased, so a
				// script that only changes letter case yields the same hash and is not resent.
				String nome = (StringUtils.getNullAsEmpty(rs.getString("NOME")).replaceAll("\\s", ""));
				String tipo = (StringUtils.getNullAsEmpty(rs.getString("TIPO")).replaceAll("\\s", "").toUpperCase());
				String script = StringUtils.getNullAsEmpty(rs.getString("SCRIPT")).toUpperCase();
				String tabela = StringUtils.getNullAsEmpty(rs.getString("TABELA"));

				objetoBanco.setObjetoId(StringUtils.getNullAsEmpty(rs.getBigDecimal("OBJETOID")));
				objetoBanco.setNome(nome);
				objetoBanco.setTipo(tipo);
				objetoBanco.setTabela(tabela);
				objetoBanco.setDhCriacao(rs.getTimestamp("DHCRIACAO"));
				objetoBanco.setDhModificacao(rs.getString("DHMODIFICACAO"));
				objetoBanco.setScript(script);
				if ( "VALID".equals(StringUtils.getNullAsEmpty(rs.getString("STATUSOBJ"))) ) {
					objetoBanco.setObjValid(true);
				} else {
					objetoBanco.setObjValid(false);
				}

				if ( "ENABLED".equals(StringUtils.getNullAsEmpty(rs.getString("STATUSTRG"))) ) {
					objetoBanco.setTrgEnable(true);
				} else {
					objetoBanco.setTrgEnable(false);
				}

				// The hash covers name, table and script only; dates and status flags do not
				// influence whether an object is resent.
				String hashcode = InspetorUtils.buildHashcode(nome, tabela, script);
				objetoBanco.setHashcode(hashcode);
				String chave = InspetorUtils.generateObjetoBancoMapKey(objetoBanco);
				// Every object is flagged ADICIONAL before comparison; the server receives that
				// status whether or not a stored entry exists.
				objetoBanco.setStatus(ObjetoBanco.StatusObjetoBanco.ADICIONAL);
				ObjetoBanco storedObjetoBanco = (ObjetoBanco) mapObjetoBancoHashcode.get(chave);
				ObjetoBanco sendedObj = new ObjetoBanco();
				// An equal stored hash means unchanged and nothing is posted; a different one
				// means altered, so the stored entry takes the new hash and the object is posted.
				if ( storedObjetoBanco != null ) { //Alterando (ou igual)
					String hashcodeStored = StringUtils.getNullAsEmpty(storedObjetoBanco.getHashcode());
					if( !hashcodeStored.equals(hashcode) ) { // Alterado
						storedObjetoBanco.setHashcode(hashcode);
		
						sendedObj = sendObject(base, objetoBanco);
						// On a successful post the entry is replaced by the server's copy, keyed
						// from that copy, so the snapshot keeps the id the server assigned.
						if (sendedObj != null)
							mapObjetoBancoHashcode.put(InspetorUtils.generateObjetoBancoMapKey(sendedObj), sendedObj);
					}
				} else { // Adicional
					sendedObj =  sendObject(base, objetoBanco);
					if (sendedObj != null)
						mapObjetoBancoHashcode.put(InspetorUtils.generateObjetoBancoMapKey(sendedObj), sendedObj);
				}
				
				// The stored remote id wins; otherwise the id from this run's post is used, and it
				// stays null when the object was unchanged with no stored id or the post failed.
				if(objeto != null) {
					String inspetorId = null;
					if (storedObjetoBanco != null && storedObjetoBanco.getId() != null) {
						inspetorId = storedObjetoBanco.getId();
					} else {
						if (sendedObj != null) {
							inspetorId = sendedObj.getId();
						}
					}
					
					objeto.getVersaoAtual().setObjetoInspetorId( inspetorId );
				}				
			}

			rs.close();
			// Entries are never removed here, so an object dropped from the database stays in the
			// written snapshot.
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapObjetoBancoHashcode.values(), ObjetoBanco.class);
		} catch (Exception e) { // QualityAssuranceBASAC
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASAC", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Posts one database object to "objetos-banco/obj" and returns the server's copy; a non-OK
	 * response or any exception yields null, which callers read as "not sent" and then leave the
	 * snapshot entry as it was.
	 */
	private static ObjetoBanco sendObject(Base base, ObjetoBanco objetoBanco) {
		try {
			InspetorResponse<ObjetoBanco> responseObjetosBanco = doObjectPost(API_OBJETOS_BANCO+API_OBJ, base, objetoBanco);
			if (!responseObjetosBanco.isOk())
				return null;

			final ObjetoBanco objSended = responseObjetosBanco.getResource(ObjetoBanco.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceSO", e.getMessage()));
		}
		return null;
	}

	/**
	 * Same contract as sendObject, against "gadgets/obj".
	 */
	private static Gadget sendGadget(Base base, Gadget gadget) {
		try {
			InspetorResponse<Gadget> responseGadget = doObjectPost(API_GADGETS+API_OBJ, base, gadget);
			if (!responseGadget.isOk()) return null;
	
			final Gadget objSended = responseGadget.getResource(Gadget.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceDG", e.getMessage()));
		}
		return null;
	}

	/**
	 * Same contract as sendObject, against "dashboards/obj".
	 */
	private static Dashboard sendDash(Base base, Dashboard dashboard) {
		try {
			InspetorResponse<Dashboard> responseDash = doObjectPost(API_DASHBOARDS+API_OBJ, base, dashboard);
			if (!responseDash.isOk()) return null;
	
			final Dashboard objSended = responseDash.getResource(Dashboard.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceSD", e.getMessage()));
		}
		return null;
	}

	/**
	 * Same contract as sendObject, against "relatorios/obj".
	 */
	private static Relatorio sendRelatorio(Base base, Relatorio relatorio) {
		try {
			InspetorResponse<Relatorio> responseRel = doObjectPost(API_RELATORIOS+API_OBJ, base, relatorio);
			if (!responseRel.isOk()) return null;
	
			final Relatorio objSended = responseRel.getResource(Relatorio.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceSR", e.getMessage()));
		}
		return null;
	}

	/**
	 * Same contract as sendObject, against "formatadores-remessa/obj".
	 */
	private static FormatadorRemessa sendFormRem(Base base, FormatadorRemessa formatadorRemessa) {
		try {
			InspetorResponse<FormatadorRemessa> responseFormRem = doObjectPost(API_FORMATADORES_REMESSA+API_OBJ, base, formatadorRemessa);
			if (!responseFormRem.isOk()) return null;
	
			final FormatadorRemessa objSended = responseFormRem.getResource(FormatadorRemessa.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceSFR", e.getMessage()));
		}
		return null;
	}
	
	/**
	 * Same contract as sendObject, against "campos-adic-calc/obj".
	 */
	private static CampoAdicionalCalculado sendCampAdcCalc(Base base, CampoAdicionalCalculado campo) {
		try {
			InspetorResponse<CampoAdicionalCalculado> responseCamCalc = doObjectPost(API_CAMPOS_ADIC_CALC+API_OBJ, base, campo);
			if (!responseCamCalc.isOk()) return null;
	
			final CampoAdicionalCalculado objSended = responseCamCalc.getResource(CampoAdicionalCalculado.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceSCAC", e.getMessage()));
		}
		return null;
	}

	/**
	 * Same contract as sendObject, against "campos-adic/obj".
	 */
	private static CampoAdicional sendCampoAdc(Base base, CampoAdicional campo) {
		try {
			InspetorResponse<CampoAdicional> responseCamAdic = doObjectPost(API_CAMPOS_ADIC+API_OBJ, base, campo);
			if (!responseCamAdic.isOk()) return null;
	
			final CampoAdicional objSended = responseCamAdic.getResource(CampoAdicional.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceSCA", e.getMessage()));
		}
		return null;
	}

	/**
	 * Same contract as sendObject, against "tela-adc/obj".
	 */
	private static TelaAdicional sendTelaAdc(Base base, TelaAdicional telaAdicional) {
		try {
			InspetorResponse<TelaAdicional> responseTelaAdc = doObjectPost(API_TELA_ADICIONAL+API_OBJ, base, telaAdicional);
			if (!responseTelaAdc.isOk()) return null;
	
			final TelaAdicional objSended = responseTelaAdc.getResource(TelaAdicional.class);
			return objSended;
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceSTA", e.getMessage()));
		}
		return null;
	}
	
	/**
	 * Syncs calculated added fields whose expression embeds SQL, keyed by the field number as a
	 * string; stored keys must match BigDecimal.toString of NUCAMPO, so field 1234 is looked up as
	 * "1234".
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void buildAndSendCamposAdicCalc(final Base base) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapCamposAdicCalcHashcode = new HashMap<Object, Object>();
			try {
				mapCamposAdicCalcHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), CampoAdicionalCalculado.class, CAMPOADICIONALCALCULADO, new InspetorFileReader() {
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final CampoAdicionalCalculado campoAdicCalc = (CampoAdicionalCalculado) obj;
						mapHashcode.put(campoAdicCalc.getNuCampo(), campoAdicCalc);
						return mapHashcode;
					}
				});
			} catch ( Exception e ) { // Arquivo está vazio
			}

			// Only calculated, added fields whose expression contains "$sql" or "type.sql" are
			// selected; other calculated fields are never sent.
			final String sql = "SELECT * FROM TDDCAM WHERE CALCULADO = 'S' AND ADICIONAL = 'S' AND (EXPRESSAO LIKE '%$sql%' OR EXPRESSAO LIKE '%type.sql%')";
			rs = nSql.executeQuery(sql);

			while (rs.next()) {
				final String nuCampo = rs.getBigDecimal("NUCAMPO").toString();
				CampoAdicionalCalculado campo = new CampoAdicionalCalculado();
				campo.setNuCampo(nuCampo);
				campo.setNome(rs.getString("NOMECAMPO"));
				campo.setTabela(rs.getString("NOMETAB"));
				campo.setExpressao( StringUtils.getNullAsEmpty( rs.getString("EXPRESSAO") ) );
				// The hash is built from the whole field object (number, name, table and
				// expression).
				String hashcode = InspetorUtils.buildHashcodeCampoAdicional(campo);
				campo.setHashcode(hashcode);
				if ( mapCamposAdicCalcHashcode.containsKey(nuCampo) ) { // Alterando (ou igual)
					CampoAdicionalCalculado storedCampoCalcAdic = (CampoAdicionalCalculado) mapCamposAdicCalcHashcode.get(nuCampo);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedCampoCalcAdic.getHashcode());
					if ( !hashcodeStored.equals(hashcode) ) { // Alterado
						storedCampoCalcAdic.setHashcode(hashcode);
						final CampoAdicionalCalculado sendedCamCalc = sendCampAdcCalc(base, campo);
						if (sendedCamCalc != null)
							mapCamposAdicCalcHashcode.put(nuCampo, sendedCamCalc);
					}
				} else { // Adicional
					final CampoAdicionalCalculado sendedCamCalc = sendCampAdcCalc(base, campo);
					if (sendedCamCalc != null)
						mapCamposAdicCalcHashcode.put(nuCampo, sendedCamCalc);
				}
			}
			rs.close();
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapCamposAdicCalcHashcode.values(), CampoAdicionalCalculado.class);
		} catch (Exception e) { // QualityAssuranceBASCAC
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASCAC", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Gadgets run first: the gadget query reads the portal object's id as a dashboard number, and
	 * buildAndSendDashboards then overwrites that id with the remote one, so the reverse order
	 * would filter gadgets by the wrong value.
	 */
	public static void buildAndSendDashboardsGadgets(Base base, Objeto objeto) throws MGEModelException {
		buildAndSendGadgets(base, objeto);	// QualityAssuranceBASG
		buildAndSendDashboards(base, objeto);	// QualityAssuranceBASD
	}

	/**
	 * Syncs gadgets keyed by NUGDG: all of them, or with a portal object only those linked to its
	 * dashboard through TSIDSG.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void buildAndSendGadgets(final Base base, final Objeto objeto) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
//		TSIGDG - TABELA DE GADGETS
//		TSIDSB - TABELA DE DASHBOARDS
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapGadgetHashcode = new HashMap<Object, Object>();
			try {
				mapGadgetHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), Gadget.class, GADGET, new InspetorFileReader() {
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final Gadget gadget = (Gadget) obj;
						// BigDecimal.equals compares scale as well as value, so a stored 12.0
						// would never match a live 12; truncating to scale 0 makes the stored key
						// line up with a scale-0 NUGDG from the query.
						final BigDecimal nuGdgStored = gadget.getNuGdg().setScale(0, BigDecimal.ROUND_DOWN);
						mapHashcode.put(nuGdgStored, gadget);
						return mapHashcode;
					}
				});
			} catch (Exception e) {
				// Arquivo está vazio
			}
			
			String sql = "";
			
			if(objeto != null) {
				// In portal mode the object's id is used as the dashboard number, and EXISTS keeps
				// the gadgets placed on that dashboard.
				sql = "SELECT * FROM TSIGDG D  WHERE EXISTS (SELECT 1 FROM TSIDSG G WHERE G.NUDSB = :NUDSB AND G.NUGDG = D.NUGDG) ORDER BY NUGDG";
			} else {
				sql = "SELECT * FROM TSIGDG ORDER BY NUGDG";
			}
			
			nSql.appendSql(sql);
			if(objeto != null) {
				nSql.setNamedParameter("NUDSB", objeto.getVersaoAtual().getObjetoInspetorId());
			}
			rs = nSql.executeQuery();

			while (rs.next()) {
				Gadget gadget = new Gadget();
				BigDecimal nuGdg = rs.getBigDecimal("NUGDG");
				// The CONFIG CLOB is read whole into a string and stays null when absent; the hash
				// is built from it alone, so editing only the title or thumbnail does not trigger
				// a resend.
				String config = rs.getClob("CONFIG") == null ? null : IOUtils.toString( rs.getClob("CONFIG").getCharacterStream() );
				String hashcode = InspetorUtils.buildHashcodeGadget(config);

				gadget.setNuGdg(nuGdg);
				gadget.setTitulo( rs.getString("TITULO") );
				gadget.setDescricao( rs.getString("DESCRICAO") );
				gadget.setConfig(config);
				// Binary columns are copied fully into byte arrays and sent with the gadget.
				gadget.setThumbnail(rs.getBlob("THUMBNAIL") == null ? null : IOUtils.toByteArray(rs.getBlob("THUMBNAIL").getBinaryStream()));
				gadget.setCategoria( rs.getString("CATEGORIA") );
				// A blank ATIVO is sent as "N".
				gadget.setAtivo( StringUtils.getNullAsEmpty(rs.getString("ATIVO")).isEmpty() ? "N" : rs.getString("ATIVO") );
				gadget.setCodUsuInc( rs.getBigDecimal("CODUSUINC") );
				gadget.setCodUsu( rs.getBigDecimal("CODUSU") );
				gadget.setDhAlter( rs.getTimestamp("DHALTER") );
				gadget.setUrlComponente( rs.getString("URLCOMPONENTE") );
				gadget.setHtml5(rs.getBlob("HTML5") == null ? null : IOUtils.toByteArray(rs.getBlob("HTML5").getBinaryStream()));
				gadget.setLayout( rs.getString("LAYOUT") );
				gadget.setHashcode(hashcode);

				if ( mapGadgetHashcode.containsKey(nuGdg) ) {// Alterando (ou igual)
					Gadget storedGadget = (Gadget) mapGadgetHashcode.get(nuGdg);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedGadget.getHashcode());
					if ( !hashcodeStored.equals(hashcode) ) { // Alterado
						storedGadget.setHashcode(hashcode);
						final Gadget sendedGadget = sendGadget(base, gadget);
						if (sendedGadget != null)
							mapGadgetHashcode.put(nuGdg, sendedGadget);
					}
				} else { // Adicional
					final Gadget sendedGadget = sendGadget(base, gadget);
					if (sendedGadget != null)
						mapGadgetHashcode.put(nuGdg, sendedGadget);
				}
			}
			rs.close();
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapGadgetHashcode.values(), Gadget.class);
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASG", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void buildAndSendDashboards(final Base base, final Objeto objeto) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapDashboardHashcode = new HashMap<Object, Object>();
			try {
				mapDashboardHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), Dashboard.class, DASHBOARD, new InspetorFileReader() {
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final Dashboard dashboard = (Dashboard) obj;
						// Same scale-0 truncation as for gadgets, so stored keys match the live
						// NUDSB values.
						final BigDecimal nuDsbStored = dashboard.getNuDsb().setScale(0, BigDecimal.ROUND_DOWN);
						mapHashcode.put(nuDsbStored, dashboard);
						return mapHashcode;
					}
				});
			} catch ( Exception e ) { // Arquivo está vazio
			}
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT * FROM TSIDSB ");			
			if(objeto != null) {
				sql.append(" WHERE NUDSB =  :NUDSB");
			}			
			sql.append(" ORDER BY NUDSB");
			
			nSql.appendSql(sql.toString());
			if(objeto != null) {
				nSql.setNamedParameter("NUDSB", objeto.getVersaoAtual().getObjetoInspetorId());
			}
			rs = nSql.executeQuery();

			while (rs.next()) {
				Dashboard dashboard = new Dashboard();
				BigDecimal nuDsb = rs.getBigDecimal("NUDSB");
				// Campo do tipo clob
				String layout = (rs.getClob("LAYOUT") == null) ? "" : IOUtils.toString(rs.getClob("LAYOUT").getCharacterStream());
				String hashcode = InspetorUtils.buildHashcodeDashboard(layout);

				dashboard.setNuDsb(nuDsb);
				// Only gadget numbers are attached here, read through the link entity, not full
				// gadget records.
				dashboard.setGadgets( getGadgetsByNuDsb(dwfFacade, nuDsb) );
				dashboard.setTitulo( rs.getString("TITULO") );
				dashboard.setDescricao( rs.getString("DESCRICAO") );
				dashboard.setLayout(layout);
				dashboard.setGrupo( rs.getString("GRUPO") );
				dashboard.setCodUsuInc( rs.getBigDecimal("CODUSUINC") );
				dashboard.setCodUsu( rs.getBigDecimal("CODUSU") );
				dashboard.setDhAlter( rs.getTimestamp("DHALTER") );
				dashboard.setHashcode(hashcode);
				// Placeholders start empty so the remote-id choice below can call getId on both
				// even when no stored entry exists.
				Dashboard storedDashboard = new Dashboard();
				Dashboard sendedDash =  new Dashboard();
				if ( mapDashboardHashcode.containsKey(nuDsb) ) {// Alterando (ou igual)
					storedDashboard = (Dashboard) mapDashboardHashcode.get(nuDsb);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedDashboard.getHashcode());
					if ( !hashcodeStored.equals(hashcode) ) { // Alterado
						storedDashboard.setHashcode(hashcode);
						sendedDash = sendDash(base, dashboard);
						if (sendedDash != null)
							mapDashboardHashcode.put(nuDsb, sendedDash);
					}
				} else { // Adicional
					sendedDash = sendDash(base, dashboard);
					if (sendedDash != null)
						mapDashboardHashcode.put(nuDsb, sendedDash);
				}
				
				if(objeto != null) {
					String inspetorId = storedDashboard.getId() != null ? storedDashboard.getId() : sendedDash.getId();
					objeto.getVersaoAtual().setObjetoInspetorId(inspetorId);
				}
			}
			rs.close();
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapDashboardHashcode.values(), Dashboard.class);
			// Runs only after the snapshot has been written; sends the DashboardLog usage file for
			// this base to "dashboards/log".
			InspetorUtils.SendFileLog(API_DASHBOARDS_LOG, base, DashboardLog.class);
		} catch (Exception e) { // QualityAssuranceBASD
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASD", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns one Gadget per DashboardGadget link row for the dashboard, with only NUGDG set; an
	 * unlinked dashboard gives an empty list.
	 */
	protected static List<Gadget> getGadgetsByNuDsb(EntityFacade dwfFacade, BigDecimal nuDsb) throws Exception {
		List<Gadget> gadgets = new ArrayList<Gadget>();
		FinderWrapper finderWrapper = new FinderWrapper("DashboardGadget", "NUDSB = ?", nuDsb);
		Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
		for ( DynamicVO dashboardGadgetVO : dynamicVOs ) {
			Gadget gadget = new Gadget();
			gadget.setNuGdg( dashboardGadgetVO.asBigDecimal("NUGDG") );
			gadgets.add(gadget);
		}
		return gadgets;
	}

	/**
	 * Appends "timestamp, nuDsb, codUsu" to a daily file named "dashboardlog" plus the
	 * day-month-year and ".log" in the current connection's directory; any failure, including a
	 * null argument, is only logged.
	 */
	public static void logDashboard(BigDecimal nuDsb, BigDecimal codUsu) {
		RandomAccessFile raf = null;
		try {
				final StringBuilder line = new StringBuilder( TimeUtils.getNow("yyyy-MM-dd hh:mm:ss") );
				String fKey = StringUtils.getNullAsEmpty(DashboardLog.class.getSimpleName()).toLowerCase() + TimeUtils.getNow("dd-MM-yyyy") + ".log";

				raf = InspetorUtils.prepareLogFileToWrite(InspetorUtils.getUrlConexao(), fKey);
				// RandomAccessFile.writeBytes keeps only the low byte of each char, which is
				// enough for the digits, commas and timestamp written here.
				raf.writeBytes( line.append(", ").append( nuDsb.toString() ).append(", ").append( codUsu.toString() ).append('\n').toString() );
		} catch ( Exception e ) { // QualityAssuranceLG1
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceLG1", e.getMessage()));
		} finally {
			// The file is closed in finally so an exception while writing does not leave it open.
			if ( raf != null ) {
				try {
					raf.close();
				} catch ( IOException e ) {
					logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceLG2", e.getMessage()));
				}
			}
		}
	}

	/**
	 * Same line format and daily file scheme as logDashboard, using the "relatoriolog" prefix and
	 * the report number.
	 */
	public static void logRelatorio(BigDecimal nuRfe, BigDecimal codUsu) {
		RandomAccessFile raf = null;
		try {
				final StringBuilder line = new StringBuilder( TimeUtils.getNow("yyyy-MM-dd hh:mm:ss") );
				String fKey = StringUtils.getNullAsEmpty(RelatorioLog.class.getSimpleName()).toLowerCase() + TimeUtils.getNow("dd-MM-yyyy") + ".log";

				raf = InspetorUtils.prepareLogFileToWrite(InspetorUtils.getUrlConexao(), fKey);
				raf.writeBytes( line.append(", ").append( nuRfe.toString() ).append(", ").append( codUsu.toString() ).append('\n').toString() );
		} catch ( Exception e ) { // QualityAssuranceLR1
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceLR1", e.getMessage()));
		} finally {
			if ( raf != null ) {
				try {
					raf.close();
				} catch ( IOException e ) {
					logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceLR2", e.getMessage()));
				}
			}
		}
	}

	/**
	 * Writes "timestamp, codigo, modulo, codUsu" to the daily "formatadorremessalog" file; the
	 * module comes from a lookup of the formatter code and stays empty if that lookup fails. The
	 * outer catch swallows everything, so the declared IOException never leaves this method.
	 */
	public static void logFormatadorRemessa(final BigDecimal codigo, BigDecimal codUsu) throws IOException {
		try {		
			String modulo = "";
			
			JapeWrapper formatRemDAO = JapeFactory.dao("FormatadorRemessa");
			try {
					// Only the first formatter found for the code is used, even though formatters
					// are keyed by code and module elsewhere.
					DynamicVO edi = formatRemDAO.findOne("CODIGO = ?", new Object[] { codigo });
				
					if ( edi != null ) {
						modulo = edi.asString("MODULO");
					}
			} catch( Exception e ) { }
			
			
			RandomAccessFile raf = null;
			try {
					final StringBuilder line = new StringBuilder( TimeUtils.getNow("yyyy-MM-dd hh:mm:ss") );
					String fKey = StringUtils.getNullAsEmpty(FormatadorRemessaLog.class.getSimpleName()).toLowerCase() + TimeUtils.getNow("dd-MM-yyyy") + ".log";
					raf = InspetorUtils.prepareLogFileToWrite(InspetorUtils.getUrlConexao(), fKey);
					raf.writeBytes( line.append(", ").append( codigo.toString() ).append(", ").append(modulo).append(", ").append( codUsu.toString() ).append('\n').toString() );
			} catch ( Exception e ) { // QualityAssuranceLFR1
				logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceLFR1", e.getMessage()));
			} finally {
				if ( raf != null ) {
					try {
						raf.close();
					} catch ( IOException e ) {
						logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceLFR2", e.getMessage()));
					}
				}
			}
		} catch( Exception e ) { }
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void buildAndSendRelatorios(final Base base, final Objeto objeto) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapRelatorioHashcode = new HashMap<Object, Object>();
			try {
				mapRelatorioHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), Relatorio.class, RELATORIO, new InspetorFileReader() {
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final Relatorio relatorio = (Relatorio) obj;
						// Scale-0 truncation so stored report numbers match live NURFE values.
						final BigDecimal nuRfeStored = relatorio.getNuRfe().setScale(0, BigDecimal.ROUND_DOWN);
						mapHashcode.put(nuRfeStored, relatorio);
						return mapHashcode;
					}
				});
			} catch ( Exception e ) { // Arquivo está vazio
			}
			
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT * FROM TSIRFE ");
			if(objeto != null) {
				sql.append(" WHERE NURFE = :NURFE");
			}
			sql.append(" ORDER BY NURFE ");
			
			nSql.appendSql(sql.toString());
			if(objeto != null) {
				nSql.setNamedParameter("NURFE", objeto.getVersaoAtual().getObjetoInspetorId());
			}
			rs = nSql.executeQuery();
			
			while (rs.next()) {
				Relatorio relatorio = new Relatorio();
				BigDecimal nuRfe = rs.getBigDecimal("NURFE");
				String descricao = rs.getString("DESCRICAO");
				String config = (rs.getClob("CONFIG") == null) ? null : IOUtils.toString( rs.getClob("CONFIG").getCharacterStream() );
				Timestamp dhAlter = rs.getTimestamp("DHALTER");
				relatorio.setNuRfe(nuRfe);
				relatorio.setDescricao(descricao);
				relatorio.setDhAlter(dhAlter);
				relatorio.setCodUsu( rs.getBigDecimal("CODUSU") );
				relatorio.setNuInstancia( rs.getBigDecimal("NUINSTANCIA") );
				relatorio.setTipo( rs.getString("TIPO") );
				relatorio.setConfig(config);
				relatorio.setFormato( rs.getString("FORMATO") );
				relatorio.setNuRfeDependente( rs.getBigDecimal("NURFEDEPENDENTE") );
				relatorio.setExpFiltroInstancia( rs.getString("EXPFILTROINSTANCIA") );
				relatorio.setIdTela( rs.getString("IDTELA") );
				relatorio.setCategoria( rs.getString("CATEGORIA") );
				relatorio.setDsName( rs.getString("DSNAME") );
				relatorio.setPrefixoAnexo( rs.getString("PREFIXOANEXO") );
				// Files are attached before hashing because the hash covers them; a changed
				// attached file alone therefore triggers a resend.
				relatorio.setArquivosRelatorio( getArquivosRelatorioByNuRfe(dwfFacade, nuRfe) );
				// Null TIPO and CATEGORIA are turned into empty strings before hashing, so null
				// and blank hash alike.
				String hashcode = InspetorUtils.buildHashcodeRelatorio(descricao, config, 
					StringUtils.getNullAsEmpty(rs.getString("TIPO")), 
						StringUtils.getNullAsEmpty(rs.getString("CATEGORIA")), 
							relatorio.getArquivosRelatorio());
				relatorio.setHashcode(hashcode);
				Relatorio storedRel = new Relatorio();
				Relatorio sendedRel =  new Relatorio();
				if ( mapRelatorioHashcode.containsKey(nuRfe) ) {// Alterando (ou igual)
					storedRel = ( Relatorio) mapRelatorioHashcode.get(nuRfe);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedRel.getHashcode());
					if ( !hashcodeStored.equals(hashcode) ) { // Alterado
						storedRel.setHashcode(hashcode);
						sendedRel = sendRelatorio(base, relatorio);
						if (sendedRel != null)
							mapRelatorioHashcode.put(nuRfe, sendedRel);
					}
				} else { // Adicional
					sendedRel = sendRelatorio(base, relatorio);
					if (sendedRel != null)
						mapRelatorioHashcode.put(nuRfe, sendedRel);
				}
				
				if(objeto != null) {
					// Stored remote id first, otherwise the id returned by this run's post.
					String inspetorId = storedRel.getId() != null ? storedRel.getId() : sendedRel.getId();
					objeto.getVersaoAtual().setObjetoInspetorId(inspetorId);
				}
			}
			rs.close();
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapRelatorioHashcode.values(), Relatorio.class);
			// Sends the RelatorioLog usage file to "relatorios/log" once the snapshot is saved.
			InspetorUtils.SendFileLog(API_RELATORIOS_LOG, base, RelatorioLog.class);
		} catch (Exception e) { // QualityAssuranceBASR
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASR", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads each ArquivoRelatorio row of the report with sequence, name, text and binary content,
	 * and gives every file its own hash so the report hash changes when any file changes.
	 */
	protected static List<ArquivoRelatorio> getArquivosRelatorioByNuRfe(EntityFacade dwfFacade, BigDecimal nuRfe) throws Exception {
		List<ArquivoRelatorio> arquivosRelatorio = new ArrayList<ArquivoRelatorio>();
		FinderWrapper finderWrapper = new FinderWrapper("ArquivoRelatorio", "NURFE = ?", nuRfe);
		Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
		for ( DynamicVO arquivoRelatorioVO : dynamicVOs ) {
			ArquivoRelatorio arquivoRelatorio = new ArquivoRelatorio();
			arquivoRelatorio.setSequencia( arquivoRelatorioVO.asBigDecimal("SEQUENCIA") );
			arquivoRelatorio.setNome( arquivoRelatorioVO.asString("NOME") );
			arquivoRelatorio.setArquivo( 
					arquivoRelatorioVO.asClob("ARQUIVO") == null ? "" : String.valueOf( arquivoRelatorioVO.asClob("ARQUIVO") ) );
			arquivoRelatorio.setArquivoBin( arquivoRelatorioVO.asBlob("ARQUIVOBIN"));
			String hashcode = InspetorUtils.buildHashcodeArqRelatorio(arquivoRelatorio);
			arquivoRelatorio.setHashcode(hashcode);
			arquivosRelatorio.add(arquivoRelatorio);
		}
		return arquivosRelatorio;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void buildAndSendFormatadorRemessa(final Base base, final Objeto objeto) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapFormatadorRemessaHashcode = new HashMap<Object, Object>();
			try {
				mapFormatadorRemessaHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), FormatadorRemessa.class, FORMATADORREMESSA, new InspetorFileReader() {
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final FormatadorRemessa formatadorRemessa = (FormatadorRemessa) obj;
						final BigDecimal codigo = formatadorRemessa.getCodigo().setScale(0, BigDecimal.ROUND_DOWN);
						final String modulo = formatadorRemessa.getModulo();
						// The key joins the truncated code and module with a dash, so code 7 in
						// module X becomes "7-X"; the live loop builds the same form.
						String chave = codigo + "-" + modulo;
						mapHashcode.put(chave, formatadorRemessa);
						return mapHashcode;
					}
				});
			} catch ( Exception e ) { // Arquivo está vazio
			}
			
			StringBuffer sql = new StringBuffer();
			String codigoFiltro = null;
			String moduloFiltro = null;
			sql.append(" SELECT * FROM TSIREM ");
			if(objeto != null) {
				String codigoModulo = objeto.getVersaoAtual().getObjetoInspetorId();
				// Portal ids hold "codigo,modulo", so "7,X" filters CODIGO 7 and MODULO X; an id
				// without a comma throws here and reaches the outer catch.
				codigoFiltro = codigoModulo.split(",")[0];
				moduloFiltro = codigoModulo.split(",")[1];
				sql.append(" WHERE CODIGO = :CODIGO AND MODULO = :MODULO");
			}
			sql.append(" ORDER BY CODIGO ");
			
			nSql.appendSql(sql.toString());
			if(objeto != null) {
				nSql.setNamedParameter("CODIGO", codigoFiltro);
				nSql.setNamedParameter("MODULO", moduloFiltro);
			}
			rs = nSql.executeQuery();
			
			while (rs.next()) {
				FormatadorRemessa formatadorRemessa = new FormatadorRemessa();
				BigDecimal codigo = rs.getBigDecimal("CODIGO");
				String modulo = rs.getString("MODULO");
				String titulo = rs.getString("TITULO");
				formatadorRemessa.setCodigo( codigo );
				formatadorRemessa.setTitulo( titulo );
				formatadorRemessa.setTamRegistro( rs.getBigDecimal("TAMREGISTRO") );
				formatadorRemessa.setCodPai( rs.getBigDecimal("CODPAI") );
				formatadorRemessa.setAtivo( rs.getString("ATIVO") );
				formatadorRemessa.setAnalitico( rs.getString("ANALITICO") );
				formatadorRemessa.setGrau( rs.getBigDecimal("GRAU") );
				formatadorRemessa.setFiltro( rs.getString("FILTRO") );
				formatadorRemessa.setComOrderBy( rs.getString("COMORDERBY") );
				formatadorRemessa.setComSelect( rs.getString("COMSELECT") );
				formatadorRemessa.setNomeArq( rs.getString("NOMEARQ") );
				formatadorRemessa.setComHaving( rs.getString("COMHAVING") );
				formatadorRemessa.setComGroupBy( rs.getString("COMGROUPBY") );
				formatadorRemessa.setModulo( rs.getString("MODULO") );
				formatadorRemessa.setUtilizaSeqAlt( rs.getString("UTILIZASEQALT") );
				formatadorRemessa.setUtilizaSeqInfo( rs.getString("UTILIZASEQINFO") );
				formatadorRemessa.setSeqInfo( rs.getBigDecimal("SEQINFO") );
				formatadorRemessa.setOrdenar( rs.getString("ORDENAR") );
				formatadorRemessa.setFicha( rs.getString("FICHA") );
				formatadorRemessa.setArqPorLinha( rs.getString("ARQPORLINHA") );
				formatadorRemessa.setInicArqRem( rs.getString("INICARQREM") );
				formatadorRemessa.setConf( rs.getString("CONF") );
				formatadorRemessa.setConsultaSqlLote( rs.getString("CONSULTASQLLOTE") );
				// The package is produced by the EDI layout exporter for this single code; on
				// failure it is an empty string, which still gets hashed.
				formatadorRemessa.setPkgRemessa( getPkgRemessa(jdbc, titulo, codigo, modulo) );
				formatadorRemessa.setItensRemessa( getItensRemessaByCodigoAndModulo(dwfFacade, codigo, modulo) );
				String hashcode = InspetorUtils.buildHashcodeFormatadorRemessa(formatadorRemessa.getPkgRemessa());
				formatadorRemessa.setHashcode(hashcode);

				String chave = codigo + "-" + modulo;
				FormatadorRemessa storedFormatadorRemessa = new FormatadorRemessa();
				FormatadorRemessa sendedFormRem = new FormatadorRemessa();
				if ( mapFormatadorRemessaHashcode.containsKey(chave) ) {// Alterado (ou igual)
					storedFormatadorRemessa = (FormatadorRemessa) mapFormatadorRemessaHashcode.get(chave);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedFormatadorRemessa.getHashcode());
					if ( !hashcodeStored.equals(hashcode) ) { // Alterado
						storedFormatadorRemessa.setHashcode(hashcode);
						sendedFormRem = sendFormRem(base, formatadorRemessa);
						if (sendedFormRem != null)
							mapFormatadorRemessaHashcode.put(chave, sendedFormRem);
					}
				} else { // Adicional
					sendedFormRem = sendFormRem(base, formatadorRemessa);
					if (sendedFormRem != null)
						mapFormatadorRemessaHashcode.put(chave, sendedFormRem);
				}
				
				if(objeto != null) {
					// Stored remote id first, otherwise the id returned by this run's post.
					String inspetorId = storedFormatadorRemessa.getId() != null ? storedFormatadorRemessa.getId() : sendedFormRem.getId();
					objeto.getVersaoAtual().setObjetoInspetorId(inspetorId);
				}
			}
			rs.close();
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapFormatadorRemessaHashcode.values(), FormatadorRemessa.class);
			// Sends the FormatadorRemessaLog usage file to "formatadores-remessa/log" once the
			// snapshot is saved.
			InspetorUtils.SendFileLog(API_FORMATADORES_REMESSA_LOG, base, FormatadorRemessaLog.class);
		} catch (Exception e) { // QualityAssuranceBASFR
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASFR", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reads the item layout of one formatter by code and module; a failure is logged and whatever
	 * was collected so far, possibly nothing, is returned.
	 */
	protected static List<ItemRemessa> getItensRemessaByCodigoAndModulo(EntityFacade dwfFacade, BigDecimal codigo, String modulo) throws Exception {
		List<ItemRemessa> itensRemessa = new ArrayList<ItemRemessa>();
		try {
			FinderWrapper finderWrapper = new FinderWrapper("ItemRemessa", "CODIGO = ? AND MODULO = ?", new Object[] { codigo, modulo });
			Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
			for ( DynamicVO itemRemessaVO : dynamicVOs ) {
				ItemRemessa itemRemessa = new ItemRemessa();
				itemRemessa.setSequencia( itemRemessaVO.asBigDecimal("SEQUENCIA") );
				itemRemessa.setCampo( itemRemessaVO.asString("CAMPO") );
				itemRemessa.setTamanho( itemRemessaVO.asBigDecimal("TAMANHO") );
				itemRemessa.setTipo( itemRemessaVO.asString("TIPO") );
				itemRemessa.setQtdDec( itemRemessaVO.asBigDecimal("QTDDEC") );
				itemRemessa.setModulo( itemRemessaVO.asString("MODULO") );
				itensRemessa.add(itemRemessa);
			}
		} catch ( Exception e ) { // QualityAssuranceBASGIRBCM
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASGIRBCM", e.getMessage()));
		}
		return itensRemessa;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void buildAndSendTelasAdicionais(final Base base, Objeto objeto) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapTelaAdicionalHashcode = new HashMap<Object, Object>();
			try {
				mapTelaAdicionalHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), TelaAdicional.class, TELAADICIONAL, new InspetorFileReader() {
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final TelaAdicional telaAdicional = (TelaAdicional) obj;
						final String nuInstanciaStored = telaAdicional.getNuInstancia();
						mapHashcode.put(nuInstanciaStored, telaAdicional);
						return mapHashcode;
					}
				});
			} catch ( Exception e ) { // Arquivo está vazio
			}
			
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT * FROM TDDINS WHERE ");
			// Only instances whose table is marked ADICIONAL in TDDTAB are selected.
			sql.append(" NOMETAB IN (SELECT NOMETAB FROM TDDTAB WHERE ADICIONAL = 'S') ");
			if(objeto != null) {
				sql.append(" AND NUINSTANCIA = :NUINSTANCIA");
			}
			
			nSql.appendSql(sql.toString());
			if(objeto != null) {
				nSql.setNamedParameter("NUINSTANCIA", objeto.getVersaoAtual().getObjetoInspetorId());
			}
			rs = nSql.executeQuery();
			while ( rs.next() ) {
				TelaAdicional telaAdicional = new TelaAdicional();
				final BigDecimal nuInstancia = rs.getBigDecimal("NUINSTANCIA");
				final String nomeInstancia = rs.getString("NOMEINSTANCIA");
				
				MetadataExporter exporter = new MetadataExporter();
				// A fresh unique name per export keeps the session files of different instances
				// apart.
				String fileName = UIDGenerator.getNextID();
				SessionFile file = null;		
				try {
					file = exporter.exportCustomEntity(jdbc, nuInstancia, fileName);
				} catch (Exception e) { }
				// An instance whose export fails is skipped silently and stays out of the snapshot
				// for this run.
				if ( file == null ) continue;
				final byte[] metadados = file.get();
				String metadataFile = null;
				try {
					metadataFile = getMetadataFile(metadados);				
				} catch (Exception e) {
				}
				
				// Likewise skipped when the metadata cannot be extracted from the archive.
				if ( metadataFile == null ) continue;
				String hashcode = InspetorUtils.buildHashcodeTabelaAdicional(metadataFile);

				telaAdicional.setNuInstancia( nuInstancia.toString() );				
				telaAdicional.setNomeInstancia(nomeInstancia);
				// The raw archive bytes go to the server while the hash uses the extracted text,
				// so export details inside exportInfo do not cause a resend.
				telaAdicional.setMetadados(metadados);
				telaAdicional.setHashcode(hashcode);
				
				TelaAdicional storedTelaAdicional = new TelaAdicional();
				TelaAdicional sendedTelaAdc = new TelaAdicional();
				// Lookup uses the string form of NUINSTANCIA, matching how stored entries are
				// keyed when the snapshot is loaded.
				if ( mapTelaAdicionalHashcode.containsKey(telaAdicional.getNuInstancia()) ) {// Alterando (ou igual)
					storedTelaAdicional = (TelaAdicional) mapTelaAdicionalHashcode.get(telaAdicional.getNuInstancia());
					String hashcodeStored = StringUtils.getNullAsEmpty(storedTelaAdicional.getHashcode());
					if ( !hashcodeStored.equals(hashcode) ) { // Alterado
						storedTelaAdicional.setHashcode( hashcode );
						sendedTelaAdc = sendTelaAdc(base, telaAdicional);
						if (sendedTelaAdc != null)
							mapTelaAdicionalHashcode.put(telaAdicional.getNuInstancia(), sendedTelaAdc);
					}
				} else { // Adicional
					sendedTelaAdc = sendTelaAdc(base, telaAdicional);
					if (sendedTelaAdc != null)
						mapTelaAdicionalHashcode.put(telaAdicional.getNuInstancia(), sendedTelaAdc);
				}
				
				if(objeto != null) {
					String inspetorId = storedTelaAdicional.getId() != null ? storedTelaAdicional.getId() : sendedTelaAdc.getId();
					objeto.getVersaoAtual().setObjetoInspetorId(inspetorId);
				}
			}
			rs.close();
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapTelaAdicionalHashcode.values(), TelaAdicional.class);
		} catch (Exception e) { // QualityAssuranceBASTA
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASTA", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Extracts metadata.xml from the archive bytes into a uniquely named temporary directory,
	 * reads it as ISO-8859-1 and returns its text without the exportInfo block; the extracted
	 * files are deleted after reading.
	 */
	private static String getMetadataFile(byte[] metadados ) throws Exception  {
        String tempDir = System.getProperty("java.io.tmpdir");

        if (tempDir == null) {
            // No temporary directory means nowhere to unpack, so the call stops with a registered
            // error.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07951", new IllegalStateException("O diretório temporário do sistema não está definido."));
        }

        Path tempDirectory = Paths.get(tempDir);
        ArrayList<File> allUnzippedFiled = new ArrayList<File>();
        byte[] buffer = new byte[1024];
        StringBuilder sb = new StringBuilder();
        try{
	        File temp = null;
	
	        if (SystemUtils.IS_OS_UNIX) {
	            // On Unix the temp entry is created owner-only (rwx------).
	            final FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"));
	            temp = Files.createTempFile(tempDirectory, UIDGenerator.getNextID(), Long.toString(System.nanoTime()), attr).toFile();
	        } else {
	            temp = Files.createTempFile(tempDirectory, UIDGenerator.getNextID(), Long.toString(System.nanoTime())).toFile();
	        }
	        
	        // Deleting the temp file and creating a directory with the same path yields a
	        // directory with a unique name.
	        if (!(temp.delete())) {
	            throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E01585", new IOException("Could not delete temp file: " + temp.getAbsolutePath()));
	        }
	        
	        if (!(temp.mkdir())) {
	            throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E01586", new IOException("Could not create temp directory: " + temp.getAbsolutePath()));
	        }
	        
	        String outputFolder = temp.getAbsolutePath();
	        
	        File zip = new File(outputFolder + File.separator + "teste.rar");
	        
	        try (FileOutputStream fos2 = new FileOutputStream(outputFolder + File.separator + "teste.rar");) {
				fos2.write(metadados);
			}
	        
	        // Each created path is recorded so the delete loop below can remove it.
	        allUnzippedFiled.add(zip);
	        
	        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(Paths.get(outputFolder + File.separator + "teste.rar")));) {
				ZipEntry ze = zis.getNextEntry();
				while (ze != null) {
					String fileName = ze.getName();
		
					// Entry names are joined under the output folder and each entry is written to
					// its file in 1024-byte chunks.
					File newFile = new File(outputFolder + File.separator + fileName);
		
					allUnzippedFiled.add(newFile);
		
					if (newFile.getParent() != null) {
						File fileFolder = new File(newFile.getParent());
		
						// A parent folder is recorded for cleanup only when this call actually
						// created it.
						if (fileFolder.mkdir()) {
							allUnzippedFiled.add(fileFolder);
						}
					}
		
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
		
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
		
					ze = zis.getNextEntry();
				}
	
	
				zis.closeEntry();
	
			}
	
	
			String line = null;
			// metadata.xml must be among the extracted entries; if it is absent the read throws
			// and the whole call fails.
			try (BufferedReader br1 = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(outputFolder + File.separator + "metadata.xml")), StandardCharsets.ISO_8859_1))) {
				while ((line = br1.readLine()) != null) {
					// Each line is followed by File.separator rather than a line break, and that
					// joined text is what the hash is built from.
					sb.append(line).append(File.separator);
				}
			}
			
			// The directory itself is added last, after the files inside it.
			allUnzippedFiled.add(temp);
        } catch(Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01584", new Exception(e));
        } 
        
        for(File file : allUnzippedFiled) {
        	file.delete();
        }
        

		// DOTALL lets the pattern span lines, and the greedy .* removes everything from the first
		// opening exportInfo tag to the last closing one.
		final Pattern pt = Pattern.compile("<exportInfo>.*</exportInfo>", Pattern.DOTALL);

		return pt.matcher(sb.toString()).replaceAll("");
	}

	/**
	 * Exports the EDI layout of this single formatter code as text; any failure is logged and
	 * yields an empty string.
	 */
	protected static String getPkgRemessa(JdbcWrapper jdbc, String titulo, BigDecimal codigo, String modulo) {
		try {
			Collection<BigDecimal> codigos = new ArrayList<BigDecimal>();
			codigos.add(codigo);
			
			SessionFile sessionFile = ImportadorExportadorEDI.exportLayoutEDI(jdbc, codigos, titulo, modulo, true);
			return new String(sessionFile.getString());
		} catch ( Exception e ) { // QualityAssuranceGPR
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceGPR", e.getMessage()));
		}
		return "";
	}

	/**
	 * Loads queFcRowsToClob.sql from beside this class and runs it as an update so FC_ROWS_TO_CLOB
	 * exists; errors are only logged, leaving the query that calls the function to fail later if
	 * it is still missing.
	 */
	public static void checkAndCreateFunction(NativeSql query) {
		try {
			// Clears whatever the NativeSql already held before loading the script.
			query.resetSqlBuf();
			query.loadSql(InspetorHelper.class, "queFcRowsToClob.sql");
			query.executeUpdate();
		} catch (Exception e) { // QualityAssuranceCCACF
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceCCACF", e.getMessage()));
		}
	}
	
	/**
	 * Fetches routines from "rotinas" and, for each, runs the query for the current dialect on its
	 * own session, builds column metadata and typed row values, and posts the result to
	 * "routineResp". A failing routine is logged and the loop moves on; only a failure fetching
	 * the list is rethrown.
	 */
	public static void buildAndSendRotinas(Base base) throws MGEModelException {
		try {
			InspetorResponse<RotinasInspetor> rotinasInsp = doGet(API_ROTINAS, base);
			ArrayList<RotinasInspetor> rotinasList = rotinasInsp.getResources(RotinasInspetor.class);
			RotinasInspetorResponse rotInsResp = new RotinasInspetorResponse();
			for(RotinasInspetor rotinasInspetor : rotinasList) {
				ArrayList<Metadados> ArrMeta = new ArrayList<>();
				String rotina = null;
				if(InspetorUtils.isOracleDb()) {
					rotina = rotinasInspetor.getRotinaOra();
				}else {
					rotina = rotinasInspetor.getRotinaSqlSrv();
				}
				// Routines with no text for this dialect, or that isQueryValid rejects, are
				// skipped without being reported.
				if(rotina == null || StringUtils.getNullAsEmpty(rotina).isEmpty() || !isQueryValid(rotina)) continue;
				ResultSet rs = null;
				JdbcWrapper jdbc = null;
				try {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfFacade.getJdbcWrapper();
					jdbc.openSession();
					// The routine text runs as given through a plain Statement, which is why it
					// must pass isQueryValid first.
					Statement st = jdbc.getConnection().createStatement();
					rs = st.executeQuery(rotina);
					ResultSetMetaData rsMeta = rs.getMetaData();
					final int columnCount = rsMeta.getColumnCount();
					Map<Integer, ColumnTypification> mapOrderType = new HashMap<>();
					for(int i = 1; i<=columnCount; i++ ) {
						// Column indexes are 1-based as in JDBC; the map lets each row value be
						// read with the type worked out once per column.
						ColumnTypification type = new ColumnTypification(rsMeta.getColumnType(i), rsMeta.getScale(i), rsMeta.getColumnClassName(i));
						mapOrderType.put(i, type);
						//Meta Data
						Metadados metadados = new Metadados();
						// Label is used for both name and description so aliases given in the
						// query appear as the column names.
						metadados.setDescription(rsMeta.getColumnLabel(i));
						metadados.setName(rsMeta.getColumnLabel(i));
						metadados.setOrder(i);
						metadados.setUserType(type.getUserType());
						ArrMeta.add(metadados);
					}
	
					//Itens do Response
					ArrayList<ResponseItens> itensResp = new ArrayList<>();
					while (rs.next()) {
						ResponseItens respItens = new ResponseItens();
						ArrayList<Item> itens = new ArrayList<>();
						for(int i = 1; i<=columnCount; i++) {
							Item item = new Item(); 
							String type = mapOrderType.get(i).getUserType();
							String valor = "";
							item.setTipo(type);
	
							if("H".equals(type)) {
								// Dates, times and timestamps are formatted with DATEFORMAT; a
								// null stays null rather than becoming an empty string.
								valor = rs.getObject(i) == null ?  null : DATEFORMAT.format(new Date(rs.getTimestamp(i).getTime()));
	
							}else if("B".equals(type)) {
								InputStream is = rs.getBinaryStream(i);
								byte[] buffer = new byte[4096];
								if(is != null) {
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									while (true) {
										if (is.read(buffer) > 0)
											bos.write(buffer);
										else
											break;
									}
									bos.close();
								}
								valor = new String(buffer);
	
							}else if("C".equals(type)) {
							    // CLOB values are read in 8 KiB chunks until end of stream; a null
							    // stream becomes an empty string.
							    final Reader initialReader = rs.getCharacterStream(i);
							    final char[] arr = new char[8 * 1024];
							    final StringBuilder buffer = new StringBuilder();
							    int numCharsRead;
								if(initialReader == null ) {
									valor = "";
								} else {
										while ((numCharsRead = initialReader.read(arr, 0, arr.length)) != -1)
										{
												buffer.append(arr, 0, numCharsRead);
										}
										initialReader.close();
										valor = buffer.toString();
								}
	
							}else {
								// All other types are sent as toString of the JDBC object, or
								// null.
								valor = rs.getObject(i) == null ?  null : rs.getObject(i).toString();
							}
	
							item.setValor(valor);
							itens.add(item);
						}
						respItens.setItem(itens);
						itensResp.add(respItens);
					}
					// The same response object is reused for every routine, and every field is set
					// again before each post.
					rotInsResp.setBase(base);
					rotInsResp.setRotinaId(rotinasInspetor.getId());
					rotInsResp.setSequencia(1);
					rotInsResp.setResponseMeta(ArrMeta);
					rotInsResp.setResponseItens(itensResp);
					
					// The post's response is not checked; a failed post is not retried.
					doObjectPost(API_ROTINAS_RESP, base, rotInsResp);
				
				} catch (Exception e) {
					logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASR", e.getMessage()));
				} finally {
					JdbcUtils.closeResultSet(rs);
					JdbcWrapper.closeSession(jdbc);
				}
				
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASR", e.getMessage()));
			MGEModelException.throwMe(e);
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void buildAndSendCamposAdicionais(final Base base) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			HashMap<Object, Object> mapCamposAdicHashcode = new HashMap<Object, Object>();
			try {
				mapCamposAdicHashcode = InspetorUtils.readFromJsonFile(base.getUrlConexao(), CampoAdicional.class, CAMPOADICIONAL, new InspetorFileReader() {
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						final CampoAdicional campoAdic = (CampoAdicional) obj;
						mapHashcode.put(campoAdic.getNucampo(), campoAdic);
						return mapHashcode;
					}
				});
			} catch ( Exception e ) { // Arquivo está vazio
			}

			final String sql = "SELECT * FROM TDDCAM WHERE CALCULADO = 'N' AND ADICIONAL = 'S'";
			// For column X on table T of type VARCHAR2 the SCRIPT value is "ALTER TABLE T ADD X
			// VARCHAR2"; SQL Server concatenates with + and Oracle with ||.
			final String sqlSQLSRV = "SELECT COLUMN_NAME,TABLE_NAME,DATA_TYPE,CHARACTER_MAXIMUM_LENGTH AS DATA_LENGTH, NUMERIC_PRECISION AS DATA_PRECISION,IS_NULLABLE AS NULLABLE, 'ALTER TABLE ' + TABLE_NAME + ' ADD ' + COLUMN_NAME + ' ' + DATA_TYPE AS SCRIPT "
					+ "FROM INFORMATION_SCHEMA.COLUMNS "
					+ "WHERE COLUMN_NAME = :COLUMN_NAME AND TABLE_NAME = :TABLE_NAME";		
	    	final String sqlORCL = "SELECT COLUMN_NAME,TABLE_NAME,DATA_TYPE,DATA_LENGTH,DATA_PRECISION,NULLABLE, 'ALTER TABLE ' || TABLE_NAME || ' ADD ' ||COLUMN_NAME || ' ' || DATA_TYPE AS SCRIPT "
					+ "FROM ALL_TAB_COLUMNS "
					+ "WHERE COLUMN_NAME = :COLUMN_NAME "
					+ "AND TABLE_NAME = :TABLE_NAME";
			// The outer result set is obtained before the buffer is reset; the same NativeSql is
			// then loaded once with the catalog query and only rebinds its two parameters on each
			// pass.
			rs = nSql.executeQuery(sql);

			nSql.resetSqlBuf();
	    	if(InspetorUtils.isOracleDb()) {
				nSql.appendSql(sqlORCL);
	    	}else {
	    		nSql.appendSql(sqlSQLSRV);
	    	}
			while (rs.next()) {
				// NOMECAMPO and NOMETAB are bound exactly as stored, so the catalog match depends
				// on their letter case.
				nSql.setNamedParameter("COLUMN_NAME", rs.getString("NOMECAMPO"));
				nSql.setNamedParameter("TABLE_NAME", rs.getString("NOMETAB"));
				final ResultSet rset = nSql.executeQuery();
				if (rset.next()) {
					// Field numbers are keyed by their string form, matching the keys read from
					// the snapshot.
					final String nuCampo = rs.getBigDecimal("NUCAMPO").toString();
					CampoAdicional campo = new CampoAdicional();
					campo.setNome(rset.getString("COLUMN_NAME"));
					campo.setNucampo(nuCampo);
					campo.setTabela(rset.getString("TABLE_NAME"));
					campo.setTipo(rset.getString("DATA_TYPE"));
					campo.setTamanho(rset.getString("DATA_LENGTH"));
					campo.setPrecisao(rset.getString("DATA_PRECISION"));
					String hashcode = InspetorUtils.buildHashcodeCampoAdicional(rset.getString("SCRIPT"));

					campo.setHashcode(hashcode);
					if ( mapCamposAdicHashcode.containsKey(nuCampo) ) { // Alterando (ou igual)
						CampoAdicional storedCampoAdic = (CampoAdicional) mapCamposAdicHashcode.get(nuCampo);
						String hashcodeStored = StringUtils.getNullAsEmpty(storedCampoAdic.getHashcode());
						if ( !hashcodeStored.equals(hashcode) ) { // Alterado
							storedCampoAdic.setHashcode(hashcode);
							final CampoAdicional sendedCamAdic = sendCampoAdc(base, campo);
							if ( sendedCamAdic != null )
								mapCamposAdicHashcode.put(nuCampo, sendedCamAdic);
						}

					} else { // Adicional
						final CampoAdicional sendedCamCalc = sendCampoAdc(base, campo);
						if (sendedCamCalc != null)
							mapCamposAdicHashcode.put(nuCampo, sendedCamCalc);
					}
				}
				// Each catalog result set is closed inside the loop, before the next field rebinds
				// the parameters.
				JdbcUtils.closeResultSet(rset);
			}
			rs.close();
			InspetorUtils.writeListToJsonFile(base.getUrlConexao(), mapCamposAdicHashcode.values(), CampoAdicional.class);
		} catch (Exception e) { // QualityAssuranceBASCAC
			logger.log(Level.SEVERE, () -> String.format("%s - Erro na execução do job QualityAssuranceBASCAC", e.getMessage()));
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Accepts a routine only if, after removing comments, it starts with SELECT or WITH, holds a
	 * single statement (one trailing semicolon is allowed) and names no data-changing or
	 * structural keyword. "SELECT 1 FROM DUAL;" passes, while "select a from t; drop table t"
	 * fails on the inner semicolon.
	 */
	private static boolean isQueryValid(String sql) {
		if(sql == null || "".equals(sql.trim())) return false;

        // Padrão para buscar comentários SQL (dois traços e texto até uma nova linha ou padrão /* e tudo antes do padrão */)
		final Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		// Substitua todos os comentários pelo sem nada
		final String semComentarios = comentRegex.matcher(sql).replaceAll("").trim();
		// A rotina deve ser uma consulta de leitura, iniciada por SELECT ou WITH
		final Pattern inicioConsultaPatt = Pattern.compile("^(select|with)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		if (!inicioConsultaPatt.matcher(semComentarios).find()) {
			return false;
		}
		// Apenas um comando por rotina (um ponto e vírgula final é aceito)
		if (sql.trim().replaceAll(";\\s*$", "").contains(";")) {
			return false;
		}
		// Expressão regular para verificar a presença de palavras-chave de alteração de dados ou de estrutura
		final Pattern hasUpdInstPatt = Pattern.compile("\\b(update|insert|delete|merge|drop|alter|truncate|create|grant|revoke|exec|execute|call|into)\\b", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		// Also checked on the raw text, with word boundaries: "SELECT updated_at FROM t" passes
		// because "update" is followed by a word character, but "SELECT x INTO y FROM t" fails on
		// "into", as does a keyword inside a comment.
		if (hasUpdInstPatt.matcher(sql).find()) {
			return false;
		} else {
			return true;
		}
	}
	
	private static class ColumnTypification {
		int sqlType;
		String userType;
		
		public ColumnTypification(int sqlType, int escala, String className) {
			this.sqlType = sqlType;
			switch(sqlType) {
				case -6: // TINYINT
				case 2: // NUMERIC
					// A NUMERIC with scale 0 whose class is not Double is I; scale 2 is F, and so
					// is a scale-0 column reported as java.lang.Double.
					if( escala == 0 && !("java.lang.Double").equals(className) ) {
					userType = "I";
					} else {
						userType = "F";
					}
					break;
				// The same I/F rule applies to DECIMAL, INTEGER, SMALLINT, FLOAT and DOUBLE.
				case 3: // DECIMAL
				case 4: // INTEGER
				case 5: // SMALLINT
				case 6: // FLOAT
				case 8: //Double
					if( escala == 0 && !("java.lang.Double").equals(className) ) {
						userType = "I";
					} else {
						userType = "F";
					}
					break;
				// 91, 92 and 93 are java.sql.Types DATE, TIME and TIMESTAMP, all formatted with
				// DATEFORMAT when rows are read.
				case 91: // DATE
				case 92: // TIME
				case 93:		
					userType = "H";
					break;
				case 2004: // BLOB
					userType = "B";
					break;
				case 2005: // CLOB
					userType = "C";
					break;
				// Types not listed, such as VARCHAR or BIGINT (-5), become S and are sent as their
				// toString value.
				default:
					userType = "S";
					break;	
			}
		}
			
		public int getSqlType() {
			return sqlType;
		}

		public String getUserType() {
			return userType;
		}		
	}	
}
