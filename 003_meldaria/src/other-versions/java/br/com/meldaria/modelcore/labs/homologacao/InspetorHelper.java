/*
 * Gathers facts about the running instance and its customizations and sends them to the inspection
 * server through InspetorConnectionStream. buildAndSendBase builds a Base from database counts and
 * parameters, checks it against the server, posts it, and on success creates the base's local
 * directory and registration; the Base it returns is the argument the buildAndSend* methods take.
 * Each of those methods runs the same cycle: read the stored JSON file into a map keyed by item
 * id, query the database, compute a hashcode per row, collect rows that are new or whose hashcode
 * differs, post them, then rewrite the local file from the server's reply. The log* methods append
 * usage records to per-base JSON files that the dashboard, report and formatter senders post and
 * delete on success. Every method that runs native SQL opens its own JDBC session and closes it in
 * finally.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.model.ArquivoRelatorio;
import br.com.meldaria.modelcore.labs.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.model.CampoAdicionalCalculado;
import br.com.meldaria.modelcore.labs.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.labs.homologacao.model.DashboardLog;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessaLog;
import br.com.meldaria.modelcore.labs.homologacao.model.Gadget;
import br.com.meldaria.modelcore.labs.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.labs.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.labs.homologacao.model.RelatorioLog;
import br.com.meldaria.modelcore.labs.homologacao.model.TelaAdicional;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.snkstore.SSEntityHelper;
import br.com.meldaria.modelcore.snkstore.SSInstallerExporterHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Classe que contém as informações do sistema para serem
 * enviadas ao servidor do Inspetor.
 */
public class InspetorHelper {
	/**
	 * Reported as the inspector version in every Base built by getCurrentBase; being a double, it
	 * is sent as 4.0.
	 */
	private static final double VERSAO = 4;
	private static final String LOG_PATH = "/log";
	
	/**
	 * Resource paths handed to InspetorConnectionStream.doGet/doPost; API_BASE_PARC and
	 * API_BASE_PROD_PARC are also used as prefixes to which "/" and a partner code are appended.
	 */
	public static final String API_BASE = "bases";
	public static final String API_BASE_PARC = "/bases-parceiro";
	public static final String API_PROD_TESTE = "/producao-teste";
	public static final String API_OBJETOS_BANCO = "objetos-banco";
	public static final String API_CAMPOS_ADIC_CALC = "campos-adic-calc";
	public static final String API_DASHBOARDS = "dashboards";
	/**
	 * The paths ending in "/log" receive the usage log lists read from local JSON files, not the
	 * items themselves.
	 */
	public static final String API_DASHBOARDS_LOG = "dashboards/log";
	public static final String API_GADGETS = "gadgets";
	public static final String API_TELA_ADICIONAL = "tela-adc";
	public static final String API_RELATORIOS = "relatorios";
	public static final String API_RELATORIOS_LOG = "relatorios/log";
	public static final String API_FORMATADORES_REMESSA = "formatadores-remessa";
	public static final String API_FORMATADORES_REMESSA_LOG = "formatadores-remessa/log";
	public static final String API_BASE_PROD_PARC = "/bases-prod-parceiro";
	public static final String API_OBJ_BASE_MODELO = "objetos-base-modelo";
	
	/**
	 * Monta e envia o objeto Base, contendo todas as informações da base da instância.
	 * Envia para o Server do Inspetor.
	 * 
	 * @return objeto Base, {@link Base}
	 * @throws MGEModelException
	 */
	public static Base buildAndSendBase() throws MGEModelException {
		try {
			// getCurrentBase prints and swallows its own errors and can return null; in that case
			// the call just below fails on the null Base and the exception is rethrown through
			// MGEModelException.
			Base base = getCurrentBase();
			
			// Verifica se é necessário excluir arquivos locais
			// de assinaturas existentes
			checkCleanInfoBase(base);

			// Runs after checkCleanInfoBase, so when the server flags the base for resending, the
			// local object files are already deleted before this post and before any later
			// buildAndSend* call.
			InspetorConnectionStream.InspetorResponse<Base> baseResp = InspetorConnectionStream.doPost(API_BASE, base);
			if(baseResp.isOk()) {
				
				// On success the server's copy replaces the locally built Base, and only this copy
				// gets the base directory and the registration from RegistroBaseHelper.set.
				base = baseResp.getResource(Base.class);
				
				// Cria diretório específico para a base no Inspetor.
				InspetorUtils.createBaseDir(base);
				
				// Gera o registro de base do Inspetor.
				base.setRegistroBase(RegistroBaseHelper.set(base));
			
				return base;
				
			} else {
				// On a failed response no directory or registration is created; the caller gets
				// whatever getResource yields for that response.
				return baseResp.getResource(Base.class);
			}
				
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		
		// Java needs a return here because throwMe is an ordinary call; it is reached only if
		// throwMe returns instead of throwing.
		return null;
	}
	
	/**
	 * Verifica se é necessário excluir arquivos locais
	 * de assinaturas existentes.
	 * 
	 * @param base
	 * @throws MGEModelException
	 */
	private static void checkCleanInfoBase(final Base base) throws MGEModelException {
		// A base not yet registered skips the check entirely and goes straight to the post in
		// buildAndSendBase.
		if(base.isRegistered()) {
			
			String infoBaseApi = InspetorHelper.API_BASE;
			// Queries the server's current record for this base; the reply decides between
			// clearing local files and undoing the local registration.
			InspetorConnectionStream.InspetorResponse<Base> infoBaseResp = InspetorConnectionStream.doGet(infoBaseApi, base);
			
			if (infoBaseResp.isOk()) {
				
				Base infoBase = infoBaseResp.getResource(Base.class);
				
				// When the server asks for a resend, every local object file of the base is
				// deleted, so the hashcode maps the senders read start out empty.
				if (infoBase.isReenviar()){
					InspetorUtils.deleteAllObjectFiles(infoBase);
				}
	
			} else if (infoBaseResp.isNotContent()) { // base não existe mais no Inspetor: desfaz o registro local.
				RegistroBaseHelper.unregister(base);
			}
		}
	}
		
	/**
	 * Envia a {@link Base} informada ao servidor do Inspetor.
	 * 
	 * @return Base objeto enviado e retornado pelo servidor
	 * 
	 * @throws MGEModelException
	 */
	public static Base sendBase(Base base) throws MGEModelException {
		
		try {
			String infoBaseApi = InspetorHelper.API_BASE;
			// Unlike buildAndSendBase, no pre-check, directory or registration happens here, and
			// the server's resource is returned whether or not the response is ok.
			InspetorConnectionStream.InspetorResponse<Base> baseResp = InspetorConnectionStream.doPost(infoBaseApi, base);
			
			return baseResp.getResource(Base.class);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		
		return null;
		
	}

	/**
	 * Busca todas as bases cadastradas em um determinado parceiro.
	 * 
	 * @param codparc identificador do parceiro
	 * @throws MGEModelException
	 */
	public static List<Base> getBasesPorParceiro(String codparc) throws MGEModelException{
		// Example: codparc "123" gives "/bases-parceiro/123"; a null codparc becomes the text
		// "null" through string concatenation.
		String url = InspetorHelper.API_BASE_PARC + "/" + codparc;
		
		InspetorConnectionStream.InspetorResponse<Base> basesResponse = InspetorConnectionStream.doGet(url);
		ArrayList<Base> basesList = basesResponse.getResources(Base.class);

		return basesList;
	}
	
	/**
	 * Busca todas as bases de produção cadastradas em um determinado parceiro.
	 * 
	 * @param codparc identificador do parceiro
	 * @throws MGEModelException
	 */
	public static List<Base> getProdBasesPorParceiro(String codparc) throws MGEModelException{
		// Same URL shape as getBasesPorParceiro with the production prefix, e.g. codparc "123"
		// gives "/bases-prod-parceiro/123".
		String url = InspetorHelper.API_BASE_PROD_PARC + "/" + codparc;
		
		InspetorConnectionStream.InspetorResponse<Base> basesResponse = InspetorConnectionStream.doGet(url);
		ArrayList<Base> basesList = basesResponse.getResources(Base.class);

		return basesList;
	}
	
	/**
	 * Busca a base pela url e nomeno
	 * 
	 * @param codparc identificador do parceiro
	 * @param urlProd endereço da produção
	 * @param nomeno nome do nó de produção
	 * @throws MGEModelException
	 */
	public static Base getBasesPorURLAndNomeno(String codparc, String urlProd, String nomeno) throws MGEModelException{
		// Builds a probe Base with only partner, connection URL and node name set; the lookup is
		// done by posting it and reading back the server's match.
		Base base = new Base();
		
		base.setIdCliente(codparc);
		base.setUrlConexao(urlProd);
		base.setNomeNoDatasync(nomeno);

		// Posts to the same path that getProdBasesPorParceiro reads with GET; here the body
		// carries the search fields.
		InspetorConnectionStream.InspetorResponse<Base> baseResp = InspetorConnectionStream.doPost(API_BASE_PROD_PARC, base);
		Base baseRet = baseResp.getResource(Base.class);
			
		return baseRet;
	}
	

	/**
	 * Retorna um objeto Base de acordo com as informações atuais do sistema.
	 * 
	 * @return objeto Base {@link Base}
	 */
	public static Base getCurrentBase() {
		// Any failure is printed and swallowed: an error in the two count queries leaves the
		// result null, and an error after the Base is created returns it partly filled.
		Base base = null;
		
		try {
			// The business name is JIVA for a JivaW profile and MELDARIA for every other profile.
			String negocio = ApplicationProfileManager.getInstance().isJivaW() ? "JIVA" : "MELDARIA";
			// Null SAS id or client id become empty strings, so the Base never carries null for
			// them.
			String idSas = StringUtils.getNullAsEmpty(SASComm.getId());
			String codParc = StringUtils.getNullAsEmpty(SASComm.getPatternInfo().getClientId());
			
			// Both count queries run before the Base exists, each in its own JDBC session.
			HashMap<String, Integer> mapPedidosNotas = getQtdPedidosNotas();
			HashMap<String, Integer> mapUsuariosLogins = getQtdUsuariosLogins();
			
			base = new Base();
			base.setUrlConexao(InspetorUtils.getUrlConexao());
			base.setIdCliente(idSas);
			base.setCodParc(codParc);
			base.setNomeNoDatasync(InspetorUtils.getNomeNoDatasync());
			base.setVersaoDB(InspetorUtils.getVersaoDB());
			base.setNegocio(negocio.toUpperCase());
			// Any database that isInspetorUtils.isOracleDb does not recognise is reported as
			// "MSSQL".
			base.setTipoBanco(InspetorUtils.isOracleDb() ? "ORCL" : "MSSQL" );
			base.setVersaoSistema(SystemProperties.asString("versao"));
			base.setVersaoInspetor(VERSAO);
			// The maps are pre-filled with zeros, so these lookups never return null even when a
			// count query yields no row.
			base.setQtdPedidos(mapPedidosNotas.get("PEDIDOS"));
			base.setQtdNotas(mapPedidosNotas.get("NOTAS"));
			base.setQtdUsuLog(mapUsuariosLogins.get("USUARIOS"));
			base.setQtdLogins(mapUsuariosLogins.get("LOGINS"));
			// Each of the three environment lookups returns an empty string when no matching
			// option exists.
			base.setAmbienteNfe(getAmbienteNFE());
			base.setAmbienteNfse(getAmbienteNFSE());
			base.setAmbienteCte(getAmbienteCTE());
			
			// Define o registro da base do Inspetor.
			base.setRegistroBase(RegistroBaseHelper.get(base));
		
		} catch(Exception e) {
			// The exception is only printed; callers such as logDashboard still receive the Base
			// or null.
			e.printStackTrace();
		}
		
		return base;
	}
	
	/**
	 * Executa uma query para buscar a quantidade de pedidos e notas
	 * nos últimos 15 dias.
	 * 
	 * @return HashMap com a quantidade de pedidos e notas
	 * @throws MGEModelException
	 */
	private static HashMap<String, Integer> getQtdPedidosNotas() throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		ResultSet rsQtdNotaPed = null;
		NativeSql exQCliente = null;
		
		StringBuilder getQtdNotaPed = new StringBuilder();

		// Obtém a quantidade de pedidos e notas registrados na base nos últimos 15 dias
		getQtdNotaPed.append("SELECT ");
		// CASE without ELSE yields NULL for other movement types and COUNT ignores NULLs, so each
		// column counts distinct NUNOTA of one type only: 'P' as orders, 'V' as invoices.
		getQtdNotaPed.append(" COUNT (DISTINCT CASE WHEN TIPMOV = 'P' THEN CAB.NUNOTA END) AS QTDPED,");
		getQtdNotaPed.append(" COUNT (DISTINCT CASE WHEN TIPMOV = 'V' THEN CAB.NUNOTA END) AS QTDNOT");
		getQtdNotaPed.append(" FROM TGFCAB CAB");
		// The window runs from the SQL date expression minus 15 up to the same expression, both
		// ends inclusive, in the database's date arithmetic.
		getQtdNotaPed.append(" WHERE CAB.DTNEG >= ").append(InspetorUtils.getSqlDate()).append(" - 15");
		getQtdNotaPed.append(" AND CAB.DTNEG <= ").append(InspetorUtils.getSqlDate());
		// Only documents with STATUSNOTA 'L' are counted.
		getQtdNotaPed.append(" AND CAB.STATUSNOTA = 'L'");
		
		HashMap<String, Integer> mapPedidosNotas = new HashMap<>();
		
		// Zero defaults keep both keys present if the query returns no row or next() is false.
		mapPedidosNotas.put("PEDIDOS", 0);
		mapPedidosNotas.put("NOTAS", 0);
			
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			exQCliente = new NativeSql(jdbc);
			
			/** Pedidos e Notas */
			rsQtdNotaPed = exQCliente.executeQuery(getQtdNotaPed.toString());
			if (rsQtdNotaPed.next()) {
				mapPedidosNotas.put("PEDIDOS", rsQtdNotaPed.getInt("QTDPED"));
				mapPedidosNotas.put("NOTAS", rsQtdNotaPed.getInt("QTDNOT"));
			}
			rsQtdNotaPed.close();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(exQCliente);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return mapPedidosNotas;
	}
	
	/**
	 * Executa uma query para buscar a quantidade de usuários e logins
	 * nos últimos 15 dias.
	 * 
	 * @return HashMap com a quantidade de logins e usuários
	 * @throws MGEModelException
	 */
	private static HashMap<String, Integer> getQtdUsuariosLogins() throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		// Counts distinct CODUSU and all TSIRLG rows whose LOGIN is at or after the date
		// expression minus 15; unlike the order count there is no upper bound.
		String sql = "SELECT COUNT(DISTINCT CODUSU) as QTDUSU, "
				+ "COUNT (*) AS QTDLGN FROM TSIRLG "
				+ "WHERE LOGIN >= " + InspetorUtils.getSqlDate() + " - 15";
		
		HashMap<String, Integer> mapUsuariosLogins = new HashMap<>();
		
		// Same zero defaults as getQtdPedidosNotas, so getCurrentBase can read both keys
		// unconditionally.
		mapUsuariosLogins.put("USUARIOS", 0);
		mapUsuariosLogins.put("LOGINS", 0);
			
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			rs = nSql.executeQuery(sql);
			if (rs.next()) {
				mapUsuariosLogins.put("USUARIOS", rs.getInt("QTDUSU"));
				mapUsuariosLogins.put("LOGINS", rs.getInt("QTDLGN"));
			}
			rs.close();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return mapUsuariosLogins;
	}
	
	/**
	 * Busca o modo de emissão em uso para NFE no TGFEMP
	 * 
	 * @return modo NFE no TGFEMP
	 * @throws MGEModelException
	 */
	private static String getAmbienteNFE() throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		// Finds the field number of TGFEMP.NFE in TDDCAM, then the TDDOPC option text whose value
		// equals company 1's NFE; when any subquery finds nothing the column is NULL and the
		// method returns "".
		String sql = "SELECT (SELECT OPCAO FROM TDDOPC "
				+ "WHERE NUCAMPO = (SELECT NUCAMPO FROM TDDCAM "
				+ "WHERE NOMETAB = 'TGFEMP' AND NOMECAMPO = 'NFE') "
					+ "AND VALOR = (SELECT NFE FROM TGFEMP WHERE CODEMP = 1)) "
						+ "AS NFEMODE FROM DUAL";
		
		// Returned unchanged when the query yields no row; StringUtils.getNullAsEmpty below turns
		// a NULL column into "" as well.
		String ambNFE = "";
			
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			rs = nSql.executeQuery(sql);
			if (rs.next()) {
				ambNFE = StringUtils.getNullAsEmpty(rs.getString("NFEMODE"));
			}
			rs.close();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return ambNFE;
	}
	
	/**
	 * Busca o modo de emissão em uso para NFSE no TGFEMP
	 * 
	 * @return modo NFSE no TGFEMP
	 * @throws MGEModelException
	 */
	private static String getAmbienteNFSE() throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		// Same lookup as getAmbienteNFE, applied to the NFSE column of company 1.
		String sql = "SELECT (SELECT OPCAO FROM TDDOPC "
				+ "WHERE NUCAMPO = (SELECT NUCAMPO FROM TDDCAM "
				+ "WHERE NOMETAB = 'TGFEMP' AND NOMECAMPO = 'NFSE') "
					+ "AND VALOR = (SELECT NFSE FROM TGFEMP WHERE CODEMP = 1)) "
						+ "AS NFSEMODE FROM DUAL";
		
		String ambNFSE = "";
			
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			rs = nSql.executeQuery(sql);
			if (rs.next()) {
				ambNFSE = StringUtils.getNullAsEmpty(rs.getString("NFSEMODE"));
			}
			rs.close();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return ambNFSE;
	}
	
	/**
	 * Busca o modo de emissão em uso para CTE no TGFEMP
	 * 
	 * @return modo CTE no TGFEMP
	 * @throws MGEModelException
	 */
	private static String getAmbienteCTE() throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;

		// Same lookup as getAmbienteNFE, applied to the TPAMBCTE column of company 1.
		String sql = "SELECT (SELECT OPCAO FROM TDDOPC "
				+ "WHERE NUCAMPO = (SELECT NUCAMPO FROM TDDCAM "
					+ "WHERE NOMETAB = 'TGFEMP' AND NOMECAMPO = 'TPAMBCTE') "
				+ "AND VALOR = (SELECT TPAMBCTE FROM TGFEMP WHERE CODEMP = 1)) "
						+ "AS CTEMODE FROM DUAL";
		
		String ambCTE = "";
			
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			rs = nSql.executeQuery(sql);
			if (rs.next()) {
				ambCTE = StringUtils.getNullAsEmpty(rs.getString("CTEMODE"));
			}
			rs.close();
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return ambCTE;
	}
	
	/**
	 * Retorna os objetos de banco do modelo, indexados pela chave do objeto.
	 * Atualmente retorna um mapa vazio.
	 * 
	 * @param base
	 * @return map com objetos banco do modelo
	 * @throws MGEModelException
	 */
	public static Map<String, ObjetoBanco> getAssinaturaModelo(Base base) throws MGEModelException {
		// Returns a new empty map whatever base is passed, so in buildAndSendAssinaturaCliente no
		// object is ever found in the model.
		Map<String, ObjetoBanco> mapModeloObjs = new HashMap<String, ObjetoBanco>();
		return mapModeloObjs;
	}
	
	
			
	/**
	 * Lista os objetos do banco de dados, define o status de cada um comparando-os com a
	 * assinatura do modelo e envia à API do servidor os objetos novos ou alterados em
	 * relação ao arquivo JSON local.
	 *  
	 * @throws MGEModelException 
	 */
	public static void buildAndSendAssinaturaCliente(Base base) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
			
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// This session stays open while getDisabledTriggers opens and closes a second one of
			// its own.
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			// With the current empty model every object ends up with status ADICIONAL.
			Map<String, ObjetoBanco> mapModelo = getAssinaturaModelo(base);
			
			// Names come back uppercased with whitespace removed, the same normalisation applied
			// to row names below, so keys built from them can match.
			List<String> disabledTriggers = getDisabledTriggers();
			
			List<ObjetoBanco> dbObjetosBanco = new ArrayList<>();
			
			/**
			 * Lê o arquivo de objetos de banco existente (caso exista)
			 */
			HashMap<Object, Object> mapObjetoBancoHashcode = 
					InspetorUtils.readFromJsonFile(
							base, 
							ObjetoBanco.class,
							new InspetorUtils.InspetorFileReader() {
					
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						
						// Called once per object read from the stored file; the key is built by
						// the same generateObjetoBancoMapKey used for database rows, so stored and
						// fresh objects meet under one key.
						ObjetoBanco objetoBanco = (ObjetoBanco) obj;
						
						// Chave formada a partir do nome e do tipo do objeto
						String chave = InspetorUtils.generateObjetoBancoMapKey(objetoBanco);
						
						// A later stored object with the same name and type replaces an earlier
						// one in the map.
						mapHashcode.put(chave, objetoBanco);
						
						return mapHashcode;
					}
				});
			
			// The two branches select the same column aliases (OBJETOID, NOME, TIPO, DHCRIACAO,
			// STATUS, SCRIPT, TABELA, DHMODIFICACAO), which the loop below reads by name; a new
			// column must be added to both.
			StringBuilder sql = new StringBuilder();
			
			/**
			 * Query que verifica todos os objetos do banco relacionados ao cliente
			 */
			
			if (InspetorUtils.isOracleDb()) {
				// Oracle: objects of the current schema of six types, DDL from
				// DBMS_METADATA.get_ddl, owning table only for triggers via the LEFT JOIN; names
				// in TSISNK and a fixed list of trigger names are excluded. DHMODIFICACAO rebuilds
				// the TIMESTAMP text, turning 'YYYY-MM-DD:HH:MI:SS' into 'YYYY-MM-DD HH:MI:SS'.
				sql
					.append("SELECT UO.OBJECT_ID AS OBJETOID, ")
					.append(" UO.OBJECT_NAME AS NOME, ")
					.append(" UO.OBJECT_TYPE AS TIPO, ")
					.append(" TO_CHAR (UO.CREATED, 'YYYY-MM-DD HH:mm:ss') AS DHCRIACAO, ")
					.append(" UO.STATUS AS STATUS, ")
					.append(" DBMS_METADATA.get_ddl (UO.OBJECT_TYPE, UO.OBJECT_NAME) AS SCRIPT, ")
					.append(" UT.TABLE_NAME AS TABELA, ")
					.append(" SUBSTR (UO.TIMESTAMP, 1, 10) || ' ' || SUBSTR (UO.TIMESTAMP, 12, 8) AS DHMODIFICACAO ")
					.append("FROM USER_OBJECTS UO ")
					.append(" LEFT JOIN USER_TRIGGERS UT ON UT.TRIGGER_NAME = UO.OBJECT_NAME AND UO.OBJECT_TYPE = 'TRIGGER' ")
					.append("WHERE OBJECT_TYPE IN ('PROCEDURE', 'PACKAGE', 'TRIGGER', 'FUNCTION', 'VIEW', 'TYPE') ")
					.append(" AND OBJECT_NAME NOT IN (SELECT OBJETO FROM TSISNK) ")
					.append(" AND OBJECT_NAME NOT IN ")
					.append("  ('MD_ADDITIONAL_PROPERTY_TRG', 'MD_CATALOGS_TRG', 'MD_COLUMNS_TRG', 'MD_CONNECTIONS_TRG', ")
					.append("   'MD_CONSTRAINTS_TRG', 'MD_CONSTRAINT_DETAILS_TRG', 'MD_DERIVATIVES_TRG', 'MD_GROUPS_TRG', ")
					.append("   'MD_GROUP_MEMBERS_TRG', 'MD_GROUP_PRIVILEGES_TRG', 'MD_INDEXES_TRG', 'MD_INDEX_DETAILS_TRG', ")
					.append("   'MD_MIGR_DEPENDENCY_TRG', 'MD_MIGR_PARAMETER_TRG', 'MD_MIGR_WEAKDEP_TRG', 'MD_OTHER_OBJECTS_TRG', ")
					.append("   'MD_PACKAGES_TRG', 'MD_PRIVILEGES_TRG', 'MD_PROJECTS_TRG', 'MD_SCHEMAS_TRG', 'MD_SEQUENCES_TRG', ")
					.append("   'MD_VIEWS_TRG', 'MD_STORED_PROGRAMS_TRG', 'MD_SYNONYMS_TRG', 'MD_TABLESPACES_TRG', 'MD_TABLES_TRG', ")
					.append("   'MD_TRIGGERS_TRG', 'MD_USERS_TRG', 'MD_PARTITIONS_TRG', 'MD_USER_DEFINED_DATA_TYPES_TRG', 'MD_USER_PRIVILEGES_TRG')");

			} else {
				// SQL Server: user-created functions, procedures, table functions, triggers and
				// views in two named schemas; SCRIPT concatenates all syscomments chunks of the
				// object in colid order via FOR XML PATH, and DISTINCT collapses the duplicate
				// rows that the syscomments join produces per chunk. STATUS is always ''.
				sql
					.append("SELECT DISTINCT C.id AS OBJETOID, ")
					.append(" O.NAME AS NOME, ")
					.append(" Object_name(O.parent_object_id) AS TABELA, ")
					.append(" Stuff((SELECT '' + text ")
					.append("        FROM syscomments ")
					.append("        WHERE  id = C.id ")
					.append("        ORDER  BY colid FOR xml path (''), type).value('.', 'nvarchar(max)'), 1, 0, '') AS SCRIPT, ")
					.append(" '' AS STATUS, ")
					.append(" O.type_desc AS TIPO, ")
					.append(" O.create_date AS DHCRIACAO, ")
					.append(" O.modify_date AS DHMODIFICACAO ")
					.append("FROM   sys.objects O ")
					.append(" INNER JOIN syscomments C ON O.object_id = C.id ")
					.append("WHERE  O.type IN ( 'FN', 'P', 'TF', 'TR', 'V' ) ")
					.append(" AND O.is_ms_shipped = 0 ")
					.append(" AND O.schema_id IN (SELECT schema_id FROM sys.schemas WHERE  Upper (NAME) = 'MELDARIA' OR Upper (NAME) = 'JIVA') ")
					.append("ORDER  BY nome, tipo");
			}
				
			// Runs on the session opened above; the cursor stays open across the whole loop.
			rs = nSql.executeQuery(sql.toString());
	           
			while(rs.next()) {
				ObjetoBanco objetoBanco = new ObjetoBanco();
				
				// Whitespace is stripped from name and type and the type is uppercased, e.g. type
				// "view " becomes "VIEW", so the map keys line up with the stored file and the
				// disabled-trigger list.
				String nome = StringUtils.getNullAsEmpty(rs.getString("NOME")).replaceAll("\\s", "");
				String tipo = StringUtils.getNullAsEmpty(rs.getString("TIPO")).replaceAll("\\s", "").toUpperCase();
				// A NULL DDL becomes "", so the hashcode is never built from a null script.
				String script = StringUtils.getNullAsEmpty(rs.getString("SCRIPT"));
				String tabela = StringUtils.getNullAsEmpty(rs.getString("TABELA"));
				
				objetoBanco.setObjetoId(StringUtils.getNullAsEmpty(rs.getBigDecimal("OBJETOID")));
				objetoBanco.setNome(nome);
				objetoBanco.setTipo(tipo);				
				objetoBanco.setTabela(tabela);
				// Both timestamps are read with getTimestamp even though the Oracle query delivers
				// them as text; conversion is left to the driver.
				objetoBanco.setDhCriacao(rs.getTimestamp("DHCRIACAO"));
				objetoBanco.setDhModificacao(rs.getTimestamp("DHMODIFICACAO"));
				objetoBanco.setScript(script);
				
				// UTILIZADO APENAS PARA ORACLE DB!
				String status = StringUtils.getNullAsEmpty(rs.getString("STATUS"));
				
				// On SQL Server STATUS is '' and neither branch matches; whatever is set here is
				// present when buildHashcode runs, and the model comparison below then sets the
				// status in both of its branches.
				if (ObjetoBanco.StatusObjetoBanco.INVALID.toString().equals(status)) {
					objetoBanco.setStatus(ObjetoBanco.StatusObjetoBanco.INVALID);
				} else if (ObjetoBanco.StatusObjetoBanco.VALID.toString().equals(status)) {
					objetoBanco.setStatus(ObjetoBanco.StatusObjetoBanco.VALID);
				} 
				
				// Computed before the disabled-trigger check, so toggling a trigger's enabled
				// state does not by itself change the hashcode.
				String hashcode = InspetorUtils.buildHashcode(objetoBanco);
				objetoBanco.setHashcode(hashcode);
				
				// Chave formada a partir do nome e do tipo do objeto
				String chave = InspetorUtils.generateObjetoBancoMapKey(objetoBanco);
				
				/**
				 * Status DISABLED - trigger desabilitada
				 */
				for (String disabledTriggerName : disabledTriggers) {
					// Compares against every disabled name with no early exit, rebuilding the key
					// each time with type "TRIGGER".
					if (chave.equals(InspetorUtils.generateObjetoBancoMapKey(disabledTriggerName, "TRIGGER"))) {
						objetoBanco.setStatus(ObjetoBanco.StatusObjetoBanco.DISABLED);
					}
				}
				
				/**
				 * Objeto presente no modelo: OK ou ALTERADO
				 */
				if (mapModelo.containsKey(chave)) {
					// ALTERADO when the fresh hashcode differs from the model's, OK otherwise;
					// with the empty model from getAssinaturaModelo this branch is not taken.
					boolean modeloAlterado = false;
					if (!hashcode.equals(mapModelo.get(chave).getHashcode())) {
						modeloAlterado = true;
					} 
					objetoBanco.setStatus(modeloAlterado ? 
							ObjetoBanco.StatusObjetoBanco.ALTERADO : ObjetoBanco.StatusObjetoBanco.OK);
				} else { // não presente no modelo
					// Objects unknown to the model are marked ADICIONAL.
					objetoBanco.setStatus(ObjetoBanco.StatusObjetoBanco.ADICIONAL);
				}
				
				/**
				 * Compara com o arquivo JSON local de objetos de banco (se houver).
				 * 
				 * Se o objeto não estiver no arquivo, ou o hashcode armazenado for diferente,
				 * o objeto é adicionado à lista de envio.
				 */
				if (mapObjetoBancoHashcode.containsKey(chave)){
					// The stored copy's hashcode is compared as text; a null stored hashcode
					// becomes "" and therefore always differs from a built one.
					ObjetoBanco storedObjetoBanco = (ObjetoBanco) mapObjetoBancoHashcode.get(chave);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedObjetoBanco.getHashcode());
					
					if (!hashcodeStored.equals(hashcode)) {
						// Updates only the in-memory map, which is not used after the loop; the
						// file is rewritten from the server's reply.
						storedObjetoBanco.setHashcode(hashcode);
						dbObjetosBanco.add(objetoBanco);
					}
				} else {
					// Objects absent from the file are always sent; with no file yet, every object
					// read is sent on the first run.
					dbObjetosBanco.add(objetoBanco);
				}
			}
			
			rs.close();
		
			/**
			 * Envia os objetos novos ou alterados e mantém no arquivo local
			 * apenas os itens retornados pela API.
			 */
			if (!dbObjetosBanco.isEmpty()) {
				// Posts only the new or changed objects, together with the base, in a single
				// request.
				InspetorConnectionStream.InspetorResponse<ObjetoBanco> responseObjetosBanco = InspetorConnectionStream.doPost(InspetorHelper.API_OBJETOS_BANCO, base, dbObjetosBanco);
				
				// A null resource list from the reply becomes empty, so the writer below still
				// runs after a reply without items.
				List<ObjetoBanco> savedObjetosBanco = InspetorUtils.getNullListAsEmpty(responseObjetosBanco.getResources(ObjetoBanco.class));
	
				// The stored entries are filtered by the callback below against the objects the
				// server confirmed; how the result is combined with savedObjetosBanco is decided
				// inside writeListToJsonFile.
				InspetorUtils.writeListToJsonFile(
						base, 
						savedObjetosBanco, 
						ObjetoBanco.class, 
						new InspetorUtils.InspetorFileWriter() {
							
							@SuppressWarnings("unchecked")
							@Override
							public <T> List<T> compareAndSaveLocally(List<T> storedLocalItem, List<T> savedItems) {
	
								// Works on a copy so stored entries can be removed while iterating
								// the original list.
								ArrayList<T> tempLocalObjetosBanco = new ArrayList<>(storedLocalItem);
								
								// The stored items are assumed to be LinkedHashMap entries, as
								// produced by untyped JSON parsing; any other element type raises
								// ClassCastException here.
								for (LinkedHashMap<?,?> item : (ArrayList<LinkedHashMap<?,?>>) storedLocalItem) {
									ObjetoBanco objetoBanco = new ObjetoBanco(item);
										
									if ((item instanceof LinkedHashMap) && 
											savedItems.contains(objetoBanco)) {
										continue;
									} else {										
										// ArrayList.remove(Object) matches with objetoBanco.equals
										// against each raw map entry, so removal depends on how
										// ObjetoBanco.equals treats a LinkedHashMap.
										tempLocalObjetosBanco.remove(objetoBanco);
									}
								}
								
								return tempLocalObjetosBanco;
							}
					});
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Recupera uma lista com nome de Triggers desativadas no banco de dados
	 * 
	 * Status DISABLED (Trigger desabilitada) 
	 * 
	 * @return lista com nome das triggers desabilitadas
	 * @throws MGEModelException 
	 */
	private static List<String> getDisabledTriggers() throws MGEModelException {
		// Returned empty when no trigger is disabled; an error is rethrown instead of returning a
		// partial list.
		List<String> disabledTriggers = new ArrayList<>();
		
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
			
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			String sql;
			
			// Both branches must expose a TRIGGER_NAME column: Oracle takes it straight from
			// USER_TRIGGERS, SQL Server aliases O.NAME. For functions and procedures
			// OBJECTPROPERTY's trigger property is not 1, so only disabled triggers qualify.
			if (InspetorUtils.isOracleDb()) {
				sql = "SELECT * FROM USER_TRIGGERS WHERE status = 'DISABLED'";
			} else {
				sql = "SELECT DISTINCT O.NAME AS TRIGGER_NAME " +
						"FROM SYS.OBJECTS O " +
						"WHERE O.TYPE IN ('TR', 'FN', 'P') " +
						"AND O.IS_MS_SHIPPED = 0 " +
						"AND OBJECTPROPERTY(O.OBJECT_ID, 'EXECISTRIGGERDISABLED') = 1";
			}
					
					
			rs = nSql.executeQuery(sql);
				
			while(rs.next()) {
				// Same normalisation as row names in buildAndSendAssinaturaCliente; a NULL name
				// raises NullPointerException, which is rethrown as MGEModelException.
				disabledTriggers.add(rs.getString("TRIGGER_NAME").replaceAll("\\s", "").toUpperCase());
			}
			
			rs.close();
		
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return disabledTriggers;
	}
	
	
	/**
	 * Envia para a API do servidor os CAMPOS ADICIONAIS CALCULADOS por SQL ($sql ou type.sql na expressão)
	 * novos ou alterados em relação ao arquivo JSON local.
	 */   
	public static void buildAndSendCamposAdicCalc(Base base) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		try {
	
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			 
			List<CampoAdicionalCalculado> dbCamposAdicCalc = new ArrayList<>();
			
			/**
			 * Obtem o arquivo de Campos Adic Calc existente (caso exista)
			 */
			
			HashMap<Object, Object> mapCamposAdicCalcHashcode = 
					InspetorUtils.readFromJsonFile(
							base, 
							CampoAdicionalCalculado.class,
							new InspetorUtils.InspetorFileReader() {
					
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						
						CampoAdicionalCalculado campoAdicCalc = (CampoAdicionalCalculado) obj;
						
						// Stored fields are keyed by their NUCAMPO string, which must equal the
						// BigDecimal.toString of the database value for a field to count as
						// already sent.
						mapHashcode.put(campoAdicCalc.getNuCampo(), campoAdicCalc);
						
						return mapHashcode;
					}
				});

			// Selects calculated additional fields whose expression contains "$sql" or "type.sql"
			// anywhere; neither '$' nor '.' is special in LIKE.
			String sql = "SELECT * FROM TDDCAM "
					+ "WHERE CALCULADO = 'S' AND ADICIONAL = 'S' "
					+ "AND (EXPRESSAO LIKE '%$sql%' OR EXPRESSAO LIKE '%type.sql%')";
			
			rs = nSql.executeQuery(sql);
			
			while(rs.next()) {

				// Converted to a string to match the stored keys; toString keeps the scale, so 12
				// and 12.0 give different keys.
				String nuCampo = rs.getBigDecimal("NUCAMPO").toString();
				
				CampoAdicionalCalculado campo = new CampoAdicionalCalculado();

				campo.setNuCampo(nuCampo);
				campo.setNome(rs.getString("NOMECAMPO"));
				campo.setTabela(rs.getString("NOMETAB"));
				campo.setExpressao(StringUtils.getNullAsEmpty(rs.getString("EXPRESSAO")));

				// The hashcode is built after name, table and expression are set, so a change in
				// any of them can trigger a resend.
				String hashcode = InspetorUtils.buildHashcodeCampoAdicional(campo);
				campo.setHashcode(hashcode);
				    
				/**
				 * Compara com o arquivo JSON local de campos adicionais (se houver).
				 * 
				 * Se o campo não estiver no arquivo, ou o hashcode armazenado for diferente,
				 * o campo é adicionado à lista de envio.
				 */
				if (mapCamposAdicCalcHashcode.containsKey(nuCampo)){
					CampoAdicionalCalculado storedCampoCalcAdic = (CampoAdicionalCalculado) mapCamposAdicCalcHashcode.get(nuCampo);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedCampoCalcAdic.getHashcode());
					
					if (!hashcodeStored.equals(hashcode)) {

						// Updates only the stored copy in the in-memory map, which is discarded
						// after the loop.
						storedCampoCalcAdic.setHashcode(hashcode);
						dbCamposAdicCalc.add(campo);
					}
				} else {
					// Fields absent from the stored file, including every field on the first run,
					// are always sent.
					dbCamposAdicCalc.add(campo);
				}
			}
			
			rs.close();
		
			if (!dbCamposAdicCalc.isEmpty()) {
				// Posted only when at least one field is new or changed; otherwise neither the
				// server nor the local file is touched.
				InspetorConnectionStream.InspetorResponse<CampoAdicionalCalculado> responseCamposAdicCalc = InspetorConnectionStream.doPost(InspetorHelper.API_CAMPOS_ADIC_CALC, base, dbCamposAdicCalc);
				List<CampoAdicionalCalculado> savedCamposAdicCalc = InspetorUtils.getNullListAsEmpty(responseCamposAdicCalc.getResources(CampoAdicionalCalculado.class));
				
				// Mantém no arquivo local apenas os campos retornados pelo servidor
				InspetorUtils.writeListToJsonFile(
						base, 
						savedCamposAdicCalc, 
						CampoAdicionalCalculado.class, 
						new InspetorUtils.InspetorFileWriter() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> List<T> compareAndSaveLocally(List<T> storedLocalItem, List<T> savedItems) {

								// Same filtering as the database-object writer: stored entries
								// kept only when the confirmed list contains an equal
								// CampoAdicionalCalculado.
								ArrayList<T> tempLocalCampoAdicCalc = new ArrayList<>(storedLocalItem);
								
								for (LinkedHashMap<?,?> item : (ArrayList<LinkedHashMap<?,?>>) storedLocalItem) {
									CampoAdicionalCalculado campoAdicCalc = new CampoAdicionalCalculado(item);
										
									if ((item instanceof LinkedHashMap) && 
											savedItems.contains(campoAdicCalc)) {
										continue;
									} else {										
										tempLocalCampoAdicCalc.remove(campoAdicCalc);
									}
								}
								
								return tempLocalCampoAdicCalc;
							}
					});
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}
	
	/**
	 * Envia informações sobre Dashboards e Gadgets do cliente a API do servidor.
	 * 
	 * Cenários tratados:
	 * 
	 *  1) adiciona/atualiza um gadget, dashboard ou ambos
	 * 
	 * @param base
	 */
	public static void buildAndSendDashboardsGadgets(Base base) throws MGEModelException {
		// Primeiro, envia Gadgets
		// Depois, envia Dashboards
		buildAndSendGadgets(base);
		// An exception from buildAndSendGadgets propagates and the dashboards are not sent in that
		// call.
		buildAndSendDashboards(base);
	}

	/**
	 * Sends TSIGDG gadgets that are new or whose hashcode changed; the hashcode covers only NUGDG
	 * and CONFIG, so changing only the title, thumbnail, HTML5 or any other column does not cause
	 * a resend.
	 */
	private static void buildAndSendGadgets(Base base) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
	
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			List<Gadget> dbGadgets = new ArrayList<>();
			
			/**
			 * Obtem o arquivo de Gadgets existentes (caso exista)
			 */
			HashMap<Object, Object> mapGadgetHashcode = 
					InspetorUtils.readFromJsonFile(
							base, 
							Gadget.class,
							new InspetorUtils.InspetorFileReader() {
					
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						
						Gadget gadget = (Gadget) obj;
						// JSON numbers may come back with a fractional scale; BigDecimal keys
						// compare with equals, which includes scale, so 7.0 is truncated to 7 to
						// match the 7 read from the database (ROUND_DOWN would also turn 7.9 into
						// 7).
						BigDecimal nuGdgStored = gadget.getNuGdg().setScale(0, BigDecimal.ROUND_DOWN);
						
						mapHashcode.put(nuGdgStored, gadget);
						
						return mapHashcode;
					}
				});

			/**
			 * Busca ordenada pelo NUGDG.
			 */
			
			String sql = "SELECT * FROM TSIGDG ORDER BY NUGDG";
			
			rs = nSql.executeQuery(sql);
			
			while(rs.next()) {
				
				Gadget gadget = new Gadget();
	
				BigDecimal nuGdg = rs.getBigDecimal("NUGDG");
				
				// Gera hashcode a partir do NUGDG e do CONFIG.
				String config = rs.getClob("CONFIG") == null ? null : IOUtils.toString(rs.getClob("CONFIG").getCharacterStream());

				String hashcode = InspetorUtils.buildHashcodeGadget(nuGdg, config);
				
				gadget.setNuGdg(nuGdg);
				gadget.setTitulo(rs.getString("TITULO"));
				gadget.setDescricao(rs.getString("DESCRICAO"));
				gadget.setConfig(config);
				gadget.setThumbnail(rs.getBlob("THUMBNAIL") == null ? null : IOUtils.toByteArray(rs.getBlob("THUMBNAIL").getBinaryStream()));
				gadget.setCategoria(rs.getString("CATEGORIA"));
				// A NULL or empty ATIVO is sent as "N"; otherwise the column is read again and
				// sent as stored.
				gadget.setAtivo(StringUtils.getNullAsEmpty(rs.getString("ATIVO")).isEmpty() ? "N" : rs.getString("ATIVO"));
				gadget.setCodUsuInc(rs.getBigDecimal("CODUSUINC"));
				gadget.setCodUsu(rs.getBigDecimal("CODUSU"));
				gadget.setDhAlter(rs.getTimestamp("DHALTER"));
				gadget.setUrlComponente(rs.getString("URLCOMPONENTE"));
				gadget.setHtml5(rs.getBlob("HTML5") == null ? null : IOUtils.toByteArray(rs.getBlob("HTML5").getBinaryStream()));
				gadget.setLayout(rs.getString("LAYOUT"));
				
				gadget.setHashcode(hashcode);
	    
				/** Necessário tratar os seguintes casos:
			       1) Novo gadget (o ID do gadget não localiza registros)
			       2) Gadget com hashcode diferente do armazenado
			       */
				if (mapGadgetHashcode.containsKey(nuGdg)){
					// The database NUGDG is used as the key without rescaling, so matching relies
					// on it having the same scale as the truncated stored key.
					Gadget storedGadget = (Gadget) mapGadgetHashcode.get(nuGdg);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedGadget.getHashcode());
					
					if (!hashcodeStored.equals(hashcode)) {
		
						storedGadget.setHashcode(hashcode);
						
						dbGadgets.add(gadget);
					}
				} else {
					dbGadgets.add(gadget);
				}
			}
			
			rs.close();
			
			if (!dbGadgets.isEmpty()) {
				// One post for all changed gadgets; the reply's items drive the rewrite of the
				// local gadget file.
				InspetorConnectionStream.InspetorResponse<Gadget> responseGadgets = InspetorConnectionStream.doPost(InspetorHelper.API_GADGETS, base, dbGadgets);
				List<Gadget> savedGadgets = InspetorUtils.getNullListAsEmpty(responseGadgets.getResources(Gadget.class));
				
				InspetorUtils.writeListToJsonFile(
						base, 
						savedGadgets, 
						Gadget.class, 
						new InspetorUtils.InspetorFileWriter() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> List<T> compareAndSaveLocally(List<T> storedLocalItem, List<T> savedItems) {
	
								// Same filtering as the other writers, using Gadget equality
								// against the confirmed list.
								ArrayList<T> tempLocalGadgets = new ArrayList<>(storedLocalItem);
								
								for (LinkedHashMap<?,?> item : (ArrayList<LinkedHashMap<?,?>>) storedLocalItem) {
									Gadget gadget = new Gadget(item);
										
									if ((item instanceof LinkedHashMap) && 
											savedItems.contains(gadget)) {
										continue;
									} else {										
										tempLocalGadgets.remove(gadget);
									}
								}
								
								return tempLocalGadgets;
							}
					});
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sends TSIDSB dashboards that are new or whose NUDSB plus LAYOUT hashcode changed, then posts
	 * the dashboard usage log; title, group, gadget list and other columns do not affect the
	 * hashcode.
	 */
	private static void buildAndSendDashboards(Base base) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			List<Dashboard> dbDashboards = new ArrayList<>();
			
			/**
			 * Obtem o(s) arquivo(s) de Dashboards existentes (caso exista)
			 */
			HashMap<Object, Object> mapDashboardHashcode = 
					InspetorUtils.readFromJsonFile(
							base, 
							Dashboard.class,
							new InspetorUtils.InspetorFileReader() {
					
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						
						Dashboard dashboard = (Dashboard) obj;
						// Truncated to scale 0 for the same reason as the stored gadget numbers,
						// so a stored 3.0 matches the database's 3.
						BigDecimal nuDsbStored = dashboard.getNuDsb().setScale(0, BigDecimal.ROUND_DOWN);
						
						mapHashcode.put(nuDsbStored, dashboard);
						
						return mapHashcode;
					}
				});

			
			/**
			 * Busca ordenada pelo NUDSB.
			 */
			String sql = "SELECT * FROM TSIDSB ORDER BY NUDSB";
			
			rs = nSql.executeQuery(sql);
			
			while(rs.next()) {
				Dashboard dashboard = new Dashboard();
		
				BigDecimal nuDsb = rs.getBigDecimal("NUDSB");

				// Gera hashcode a partir do NUDSB e do LAYOUT.
				String layout = rs.getClob("LAYOUT") == null ? null : IOUtils.toString(rs.getClob("LAYOUT").getCharacterStream());
				// A NULL LAYOUT gives a null layout, and the hashcode is built from NUDSB and that
				// null.
				String hashcode = InspetorUtils.buildHashcodeDashboard(nuDsb, layout);
				
				dashboard.setNuDsb(nuDsb);
				// Runs a finder on the facade for each dashboard row while the result set is still
				// open, attaching stubs that carry only NUGDG.
				dashboard.setGadgets(getGadgetsByNuDsb(dwfFacade, nuDsb));
				dashboard.setTitulo(rs.getString("TITULO"));
				dashboard.setDescricao(rs.getString("DESCRICAO"));
				dashboard.setLayout(layout);
				dashboard.setGrupo(rs.getString("GRUPO"));
				dashboard.setCodUsuInc(rs.getBigDecimal("CODUSUINC"));
				dashboard.setCodUsu(rs.getBigDecimal("CODUSU"));
				dashboard.setDhAlter(rs.getTimestamp("DHALTER"));
				dashboard.setHashcode(hashcode);
	    
				/** Necessário tratar os seguintes casos:
			       1) Novo Dashboard (o ID do Dashboard não localiza registros)
			       2) Dashboard com hashcode diferente do armazenado
			       */
				if (mapDashboardHashcode.containsKey(nuDsb)) {
					Dashboard storedDashboard = (Dashboard) mapDashboardHashcode.get(nuDsb);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedDashboard.getHashcode());
					
					if (!hashcodeStored.equals(hashcode)) {
		
						storedDashboard.setHashcode(hashcode);
						
						dbDashboards.add(dashboard);
					}
				} else {
					dbDashboards.add(dashboard);
				}
			}
			
			rs.close();
			
			if (!dbDashboards.isEmpty()) {
				// Posted only when something changed; the log handling below runs either way.
				InspetorConnectionStream.InspetorResponse<Dashboard> responseDashboards = InspetorConnectionStream.doPost(InspetorHelper.API_DASHBOARDS, base, dbDashboards);
				List<Dashboard> savedDashboards = InspetorUtils.getNullListAsEmpty(responseDashboards.getResources(Dashboard.class));
				
				InspetorUtils.writeListToJsonFile(
						base, 
						savedDashboards, 
						Dashboard.class, 
						new InspetorUtils.InspetorFileWriter() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> List<T> compareAndSaveLocally(List<T> storedLocalItem, List<T> savedItems) {

								ArrayList<T> tempLocalDashboards = new ArrayList<>(storedLocalItem);
								
								for (LinkedHashMap<?,?> item : (ArrayList<LinkedHashMap<?,?>>) storedLocalItem) {
									Dashboard dashboard = new Dashboard(item);
										
									if ((item instanceof LinkedHashMap) && 
											savedItems.contains(dashboard)) {
										continue;
									} else {										
										tempLocalDashboards.remove(dashboard);
									}
								}
								
								return tempLocalDashboards;
							}
					});
			}
			
			// The usage log is read and posted on every run, independently of whether any
			// dashboard was sent.
			List<DashboardLog> dashboardsLog = InspetorUtils.readJsonFileToList(base, DashboardLog.class);
			
			if (!dashboardsLog.isEmpty()) {
				
				InspetorConnectionStream.InspetorResponse<DashboardLog> responseLog = InspetorConnectionStream.doPost(API_DASHBOARDS_LOG, base, dashboardsLog);
				
				// Em caso de sucesso do envio, deleta o arquivo de Log de Dashboards enviados
				if(responseLog.isOk()) {
					
					// The file is deleted only on an ok reply, so a failed post leaves the entries
					// to be sent again next time.
					InspetorUtils.deleteJsonFile(base, DashboardLog.class);
				}
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Returns one Gadget per DashboardGadget row of the dashboard with only NUGDG filled in; an
	 * empty list when the dashboard has none.
	 */
	private static List<Gadget> getGadgetsByNuDsb(EntityFacade dwfFacade, BigDecimal nuDsb) throws Exception {
		List<Gadget> gadgets = new ArrayList<>();
		
		// Positional parameter: nuDsb binds to the single "?" in the NUDSB filter.
		FinderWrapper finderWrapper = new FinderWrapper("DashboardGadget", "NUDSB = ?", nuDsb);
        Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
        
        for (DynamicVO dashboardGadgetVO : dynamicVOs) {
            Gadget gadget = new Gadget();
            
            gadget .setNuGdg(dashboardGadgetVO.asBigDecimal("NUGDG"));
            
            gadgets.add(gadget);
        }
         
        return gadgets;
	}
	
	/**
	 * Registra o nuDsb do Dashboard no arquivo de log da base cliente
	 * 
	 * @param nuDsb
	 */
	public static void logDashboard(BigDecimal nuDsb) {
		// Appends one usage record with the current time; every error, including a failing
		// getCurrentBase, is printed and swallowed so the caller is never interrupted.
		DashboardLog log;
		
		try {
			log = new DashboardLog(nuDsb, TimeUtils.getNow());
			
			// getCurrentBase runs its count and environment queries on each call, so every log
			// entry costs several database round trips.
			InspetorUtils.writeObjectToJsonFile(getCurrentBase(), log, DashboardLog.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Envia ao servidor os relatórios personalizados novos ou alterados
	 * e o log de relatórios.
	 * 
	 * @param base
	 * @throws MGEModelException
	 */
	public static void buildAndSendRelatorios(Base base) throws MGEModelException {
		// Sends TSIRFE reports that are new or whose hashcode of NURFE, DESCRICAO and CONFIG
		// changed, then posts the report usage log; attached files and the other columns do not
		// affect the hashcode.
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			List<Relatorio> dbRelatorios = new ArrayList<>();
			
			/**
			 * Obtem o(s) arquivo(s) de Relatorios existentes (caso exista)
			 */
			HashMap<Object, Object> mapRelatorioHashcode = 
					InspetorUtils.readFromJsonFile(
							base, 
							Relatorio.class,
							new InspetorUtils.InspetorFileReader() {
					
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						
						Relatorio relatorio = (Relatorio) obj;
						// Truncated to scale 0 so the stored key equals the BigDecimal read from
						// NURFE, e.g. 15.0 becomes 15.
						BigDecimal nuRfeStored = relatorio.getNuRfe().setScale(0, BigDecimal.ROUND_DOWN);
						
						mapHashcode.put(nuRfeStored, relatorio);
						
						return mapHashcode;
					}
				});
			

			String sql = "SELECT * FROM TSIRFE ORDER BY NURFE";
			
			rs = nSql.executeQuery(sql);
			
			while(rs.next()) {
				
				Relatorio relatorio = new Relatorio();
	
				BigDecimal nuRfe = rs.getBigDecimal("NURFE");
				String descricao = rs.getString("DESCRICAO");
				String config = rs.getClob("CONFIG") == null ? null : IOUtils.toString(rs.getClob("CONFIG").getCharacterStream());
				Timestamp dhAlter = rs.getTimestamp("DHALTER");
				
				// A NULL DESCRICAO or CONFIG enters the hashcode as null.
				String hashcode = InspetorUtils.buildHashcodeRelatorio(nuRfe, descricao, config);
				
				relatorio.setNuRfe(nuRfe);
				relatorio.setDescricao(descricao);
				relatorio.setDhAlter(dhAlter);
				relatorio.setCodUsu(rs.getBigDecimal("CODUSU"));
				relatorio.setNuInstancia(rs.getBigDecimal("NUINSTANCIA"));
				relatorio.setTipo(rs.getString("TIPO"));
				relatorio.setConfig(config);
				relatorio.setFormato(rs.getString("FORMATO"));
				relatorio.setNuRfeDependente(rs.getBigDecimal("NURFEDEPENDENTE"));
				relatorio.setExpFiltroInstancia(rs.getString("EXPFILTROINSTANCIA"));
				relatorio.setIdTela(rs.getString("IDTELA"));
				relatorio.setCategoria(rs.getString("CATEGORIA"));
				relatorio.setDsName(rs.getString("DSNAME"));
				relatorio.setPrefixoAnexo(rs.getString("PREFIXOANEXO"));
				// Loads the report's files through a separate finder for each row.
				relatorio.setArquivosRelatorio(getArquivosRelatorioByNuRfe(dwfFacade, nuRfe));
				relatorio.setHashcode(hashcode);
	    
				/** Necessário tratar os seguintes casos:
			       1) Novo Relatorio (o ID do Relatorio não localiza registros)
			       2) Relatorio com hashcode diferente do armazenado
			       */
				if (mapRelatorioHashcode.containsKey(nuRfe)){
					Relatorio storedGadget = (Relatorio) mapRelatorioHashcode.get(nuRfe);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedGadget.getHashcode());
					
					if (!hashcodeStored.equals(hashcode)) {
		
						storedGadget.setHashcode(hashcode);
						
						dbRelatorios.add(relatorio);
					}
				} else {
					dbRelatorios.add(relatorio);
				}
			}
			
			rs.close();
			
			if (!dbRelatorios.isEmpty()) {
				InspetorConnectionStream.InspetorResponse<Relatorio> responseRelatorios = InspetorConnectionStream.doPost(InspetorHelper.API_RELATORIOS, base, dbRelatorios);
				List<Relatorio> savedRelatorios = InspetorUtils.getNullListAsEmpty(responseRelatorios.getResources(Relatorio.class));
				
				InspetorUtils.writeListToJsonFile(
						base, 
						savedRelatorios, 
						Relatorio.class, 
						new InspetorUtils.InspetorFileWriter() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> List<T> compareAndSaveLocally(List<T> storedLocalItem, List<T> savedItems) {
	
								ArrayList<T> tempLocalRelatorios = new ArrayList<>(storedLocalItem);
								
								for (LinkedHashMap<?,?> item : (ArrayList<LinkedHashMap<?,?>>) storedLocalItem) {
									Relatorio relatorio = new Relatorio(item);
										
									if ((item instanceof LinkedHashMap) && 
											savedItems.contains(relatorio)) {
										continue;
									} else {										
										tempLocalRelatorios.remove(relatorio);
									}
								}
								
								return tempLocalRelatorios;
							}
					});
			}
			
			// Like the dashboard log, this is read and posted on every run and deleted only after
			// an ok reply.
			List<RelatorioLog> relatoriosLog = InspetorUtils.readJsonFileToList(base, RelatorioLog.class);
			
			if (!relatoriosLog.isEmpty()) {
				
				InspetorConnectionStream.InspetorResponse<RelatorioLog> responseLog = InspetorConnectionStream.doPost(API_RELATORIOS_LOG, base, relatoriosLog);
				
				// Em caso de sucesso no envio, deleta o arquivo de log
				if(responseLog.isOk()) {
					
					InspetorUtils.deleteJsonFile(base, RelatorioLog.class);
				}
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds one ArquivoRelatorio per file row of the report, copying sequence, name, text content
	 * and binary content; an empty list when the report has no files.
	 */
	private static List<ArquivoRelatorio> getArquivosRelatorioByNuRfe(EntityFacade dwfFacade, BigDecimal nuRfe) throws Exception {
		List<ArquivoRelatorio> arquivosRelatorio = new ArrayList<>();
		
		FinderWrapper finderWrapper = new FinderWrapper("ArquivoRelatorio", "NURFE = ?", nuRfe);
        Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
        
        for (DynamicVO arquivoRelatorioVO : dynamicVOs) {
            ArquivoRelatorio arquivoRelatorio = new ArquivoRelatorio();
            
            arquivoRelatorio.setSequencia(arquivoRelatorioVO.asBigDecimal("SEQUENCIA"));
            arquivoRelatorio.setNome(arquivoRelatorioVO.asString("NOME"));
            // asClob is called twice; a null CLOB gives a null text, otherwise String.valueOf
            // turns the returned object into text.
            arquivoRelatorio.setArquivo(arquivoRelatorioVO.asClob("ARQUIVO") == null ?
            		null : String.valueOf(arquivoRelatorioVO.asClob("ARQUIVO")));
            arquivoRelatorio.setArquivoBin(arquivoRelatorioVO.asBlob("ARQUIVOBIN"));
            
            arquivosRelatorio.add(arquivoRelatorio);
        }
         
        return arquivosRelatorio;
	}
	
	/**
	 * Registra o nuRfe do Relatório no arquivo de log da base cliente
	 * 
	 * @param nuRfe
	 */
	public static void logRelatorio(BigDecimal nuRfe) {
		RelatorioLog log;
		
		try {
			log = new RelatorioLog(nuRfe, TimeUtils.getNow());
			
			InspetorUtils.writeObjectToJsonFile(getCurrentBase(), log, RelatorioLog.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Envia ao servidor os formatadores de remessa novos ou alterados
	 * e, nesse caso, também o log de formatadores.
	 * 
	 * @param base
	 * @throws MGEModelException
	 */
	public static void buildAndSendFormatadorRemessa(Base base) throws MGEModelException {
		// Sends TSIREM formatters of modules B and C that are new or whose hashcode changed, the
		// hashcode coming only from the XML of the formatter's subtree built by getPkgRemessa.
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			List<FormatadorRemessa> dbFormatadorRemessa = new ArrayList<>();
			
			/**
			 * Obtem o(s) arquivo(s) de FormatadorRemessa existentes (caso exista)
			 */
			HashMap<Object, Object> mapFormatadorRemessaHashcode = 
					InspetorUtils.readFromJsonFile(
							base, 
							FormatadorRemessa.class,
							new InspetorUtils.InspetorFileReader() {
					
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						
						FormatadorRemessa formatadorRemessa = (FormatadorRemessa) obj;
						// Codes repeat across modules, so the key joins code and module; the
						// stored code is truncated so 10.0 and "B" give "10-B", not "10.0-B".
						BigDecimal codigo = formatadorRemessa.getCodigo().setScale(0, BigDecimal.ROUND_DOWN);
						String modulo = formatadorRemessa.getModulo();
						String chave = codigo + "-" + modulo;
						
						mapHashcode.put(chave, formatadorRemessa);
						
						return mapHashcode;
					}
				});

			// Only modules 'B' and 'C' are read, the two modules for which getPkgRemessa picks a
			// mask.
			String sql = "SELECT * FROM TSIREM WHERE MODULO IN ('B', 'C') ORDER BY CODIGO";
			
			rs = nSql.executeQuery(sql);
			
			while(rs.next()) {
				FormatadorRemessa formatadorRemessa = new FormatadorRemessa();
	
				BigDecimal codigo = rs.getBigDecimal("CODIGO");
				String modulo = rs.getString("MODULO");
				String titulo = rs.getString("TITULO");
			 
				formatadorRemessa.setCodigo(codigo);
				formatadorRemessa.setTitulo(titulo);
				formatadorRemessa.setTamRegistro(rs.getBigDecimal("TAMREGISTRO"));
				formatadorRemessa.setCodPai(rs.getBigDecimal("CODPAI"));
				formatadorRemessa.setAtivo(rs.getString("ATIVO"));
				formatadorRemessa.setAnalitico(rs.getString("ANALITICO"));
				formatadorRemessa.setGrau(rs.getBigDecimal("GRAU"));
				formatadorRemessa.setFiltro(rs.getString("FILTRO"));
				formatadorRemessa.setComOrderBy(rs.getString("COMORDERBY"));
				formatadorRemessa.setComSelect(rs.getString("COMSELECT"));
				formatadorRemessa.setNomeArq(rs.getString("NOMEARQ"));
				formatadorRemessa.setComHaving(rs.getString("COMHAVING"));
				formatadorRemessa.setComGroupBy(rs.getString("COMGROUPBY"));
				formatadorRemessa.setModulo(rs.getString("MODULO"));
				formatadorRemessa.setUtilizaSeqAlt(rs.getString("UTILIZASEQALT"));
				formatadorRemessa.setUtilizaSeqInfo(rs.getString("UTILIZASEQINFO"));
				formatadorRemessa.setSeqInfo(rs.getBigDecimal("SEQINFO"));
				formatadorRemessa.setOrdenar(rs.getString("ORDENAR"));
				formatadorRemessa.setFicha(rs.getString("FICHA"));
				formatadorRemessa.setArqPorLinha(rs.getString("ARQPORLINHA"));
				formatadorRemessa.setIniciarArqEm(rs.getString("INICARQREM"));
				formatadorRemessa.setConf(rs.getString("CONF"));
				formatadorRemessa.setConsultaSqlLote(rs.getString("CONSULTASQLLOTE"));
				// Builds the XML export of this code's subtree; it is also the only input to the
				// hashcode below.
				formatadorRemessa.setPkgRemessa(getPkgRemessa(dwfFacade, codigo, modulo));
				formatadorRemessa.setItensRemessa(getItensRemessaByCodigoAndModulo(dwfFacade, codigo, modulo));
				
				// If getPkgRemessa failed and returned null, the hashcode is built from null.
				String hashcode = InspetorUtils.buildHashcodeFormatadorRemessa(formatadorRemessa.getPkgRemessa());
				formatadorRemessa.setHashcode(hashcode);
	    
				// Must match the stored key format "code-module"; the code's scale as read from
				// the database shows up in the text.
				String chave = codigo + "-" + modulo;
				/** Necessário tratar os seguintes casos:
			       1) Novo FormatadorRemessa (o ID não localiza registros)
			       2) FormatadorRemessa com hashcode diferente do armazenado
			       */
				if (mapFormatadorRemessaHashcode.containsKey(chave)){
					FormatadorRemessa storedFormatadorRemessa = (FormatadorRemessa) mapFormatadorRemessaHashcode.get(chave);
					String hashcodeStored = StringUtils.getNullAsEmpty(storedFormatadorRemessa.getHashcode());
					
					if (!hashcodeStored.equals(hashcode)) {
		
						storedFormatadorRemessa.setHashcode(hashcode);
						
						dbFormatadorRemessa.add(formatadorRemessa);
					}
				} else {
					dbFormatadorRemessa.add(formatadorRemessa);
				}
			}
			
			rs.close();
			
			if (!dbFormatadorRemessa.isEmpty()) {
				// Posts all changed formatters; the reply's items drive the rewrite of the local
				// formatter file.
				InspetorConnectionStream.InspetorResponse<FormatadorRemessa> responseGadgets = InspetorConnectionStream.doPost(InspetorHelper.API_FORMATADORES_REMESSA, base, dbFormatadorRemessa);
				List<FormatadorRemessa> savedFormatadoresRemessa = InspetorUtils.getNullListAsEmpty(responseGadgets.getResources(FormatadorRemessa.class));
				
				InspetorUtils.writeListToJsonFile(
						base, 
						savedFormatadoresRemessa, 
						FormatadorRemessa.class, 
						new InspetorUtils.InspetorFileWriter() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> List<T> compareAndSaveLocally(List<T> storedLocalItem, List<T> savedItems) {

								ArrayList<T> tempLocalFormatoresRemessa = new ArrayList<>(storedLocalItem);
								
								for (LinkedHashMap<?,?> item : (ArrayList<LinkedHashMap<?,?>>) storedLocalItem) {
									FormatadorRemessa formatadorRemessa = new FormatadorRemessa(item);
										
									if ((item instanceof LinkedHashMap) && 
											savedItems.contains(formatadorRemessa)) {
										continue;
									} else {										
										tempLocalFormatoresRemessa.remove(formatadorRemessa);
									}
								}
								
								return tempLocalFormatoresRemessa;
							}
					});
				// Unlike the dashboard and report logs, this log is read and posted only inside
				// this block, so with no changed formatter the log file stays and keeps collecting
				// entries until a change occurs.
				List<FormatadorRemessaLog> formatadoresRemessaLog = InspetorUtils.readJsonFileToList(base, FormatadorRemessaLog.class);
				
				if (!formatadoresRemessaLog.isEmpty()) {
					
					InspetorConnectionStream.InspetorResponse<FormatadorRemessaLog> responseLog = InspetorConnectionStream.doPost(API_FORMATADORES_REMESSA_LOG, base, formatadoresRemessaLog);
					
					// Em caso de sucesso do envio, deleta o arquivo de Log de Formatadores de Remessa enviados
					if(responseLog.isOk()) {
						
						InspetorUtils.deleteJsonFile(base, FormatadorRemessaLog.class);
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Copies sequence, field, size, type, decimals and module of every ItemRemessa row for the
	 * code and module; an empty list when there are none.
	 */
	private static List<ItemRemessa> getItensRemessaByCodigoAndModulo(EntityFacade dwfFacade, BigDecimal codigo, String modulo) throws Exception {
		List<ItemRemessa> itensRemessa = new ArrayList<>();
		
		// Parameters bind in order: codigo to CODIGO and modulo to MODULO.
		FinderWrapper finderWrapper = new FinderWrapper("ItemRemessa", "CODIGO = ? AND MODULO = ?", new Object[] { codigo, modulo });
        Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
         
        for (DynamicVO itemRemessaVO : dynamicVOs) {
        	ItemRemessa itemRemessa = new ItemRemessa();
            
            itemRemessa.setSequencia(itemRemessaVO.asBigDecimal("SEQUENCIA"));
            itemRemessa.setCampo(itemRemessaVO.asString("CAMPO"));
            itemRemessa.setTamanho(itemRemessaVO.asBigDecimal("TAMANHO"));
            itemRemessa.setTipo(itemRemessaVO.asString("TIPO"));
            itemRemessa.setQtdDec(itemRemessaVO.asBigDecimal("QTDDEC"));
            itemRemessa.setModulo(itemRemessaVO.asString("MODULO"));
            
            itensRemessa.add(itemRemessa);
        }
         
        return itensRemessa;
	}

	/**
	 * Registra o formatador de remessa no arquivo de log da base cliente
	 * 
	 * @param codigo
	 */
	public static void logFormatadorRemessa(BigDecimal codigo) throws IOException {
		// Looks up the formatter's module so the log entry carries code and module, the same pair
		// that keys formatters in buildAndSendFormatadorRemessa.
		FormatadorRemessaLog log;
		
		try {
			String modulo = "";
    		JapeWrapper formatRemDAO = JapeFactory.dao("FormatadorRemessa");
    		// Lookup errors are swallowed here, so a missing formatter leaves modulo "" and the
    		// entry is still written.
    		try {
    			DynamicVO edi = formatRemDAO.findOne("CODIGO = ?", new Object[] { codigo });
        		
        		if (edi != null) {
        			modulo = edi.asString("MODULO");
        		}
    		} catch (Exception e) {
    			// Sem o formatador, o módulo fica vazio
    		}
			
			// Timestamped with the current time; errors from here on are printed and swallowed by
			// the outer catch.
			log = new FormatadorRemessaLog(codigo, modulo, TimeUtils.getNow());
			
			InspetorUtils.writeObjectToJsonFile(getCurrentBase(), log, FormatadorRemessaLog.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Envia ao servidor as telas de tabelas adicionais novas ou alteradas.
	 * 
	 * @param base
	 * @throws MGEModelException
	 */
	public static void buildAndSendTelasAdicionais(Base base) throws MGEModelException {
		// Exports the metadata of each instance whose table is flagged additional and sends those
		// whose hashcode of metadata.xml changed or that are new.
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			
			List<TelaAdicional> dbTelasAdicionais = new ArrayList<>();
			
			/**
			 * Obtem o(s) arquivo(s) de Telas Adicionais existentes (caso exista)
			 */
			HashMap<Object, Object> mapTelaAdicionalHashcode = 
					InspetorUtils.readFromJsonFile(
							base, 
							TelaAdicional.class,
							new InspetorUtils.InspetorFileReader() {
					
					@Override
					public HashMap<Object, Object> readAndBuildMap(HashMap<Object, Object> mapHashcode, Object obj) {
						
						TelaAdicional telaAdicional = (TelaAdicional) obj;
						// Stored instances are keyed by their NUINSTANCIA string, compared with
						// nuInstancia.toString() below.
						String nuInstanciaStored = telaAdicional.getNuInstancia();
						
						mapHashcode.put(nuInstanciaStored, telaAdicional);
						
						return mapHashcode;
					}
				});

			// Instances are picked through their table: only tables with ADICIONAL = 'S' in TDDTAB
			// qualify.
			String sql = "SELECT * FROM TDDINS WHERE NOMETAB IN (SELECT NOMETAB FROM TDDTAB WHERE ADICIONAL = 'S')";
			
			rs = nSql.executeQuery(sql);
			
			while(rs.next()) {
				TelaAdicional telaAdicional = new TelaAdicional();
	
				BigDecimal nuInstancia = rs.getBigDecimal("NUINSTANCIA");
				String nomeInstancia = rs.getString("NOMEINSTANCIA");
			 	MetadataExporter exporter = new MetadataExporter();
		        // A fresh id per row keeps export session files from colliding.
		        String fileName = UIDGenerator.getNextID();
		        SessionFile file = null;
		        try {
		        	file = exporter.exportCustomEntity(jdbc, nuInstancia ,fileName);
				} catch (Exception e) {
					// Entidades que não puderem ser exportadas são ignoradas
				}
		        // Instances that fail to export or yield no file are skipped entirely: they are
		        // neither hashed, sent nor kept in the local file.
		        if (file == null) {
		        	continue;
		        }
		        
		        byte[] metadados = file.get();
		        
		        // The hashcode uses the metadata.xml text without its exportInfo block, so
		        // differences limited to that block do not cause a resend.
		        String metadataFile = getMetadataFile(metadados);
		        
				String hashcode = InspetorUtils.buildHashcodeTabelaAdicional(metadataFile);
				
				// Stored as a string so it serves directly as the key looked up in the stored map.
				telaAdicional.setNuInstancia(nuInstancia.toString());
				telaAdicional.setNomeInstancia(nomeInstancia);
				// The full exported bytes are sent, exportInfo included; only the hashcode ignores
				// that block.
				telaAdicional.setMetadados(metadados);
				telaAdicional.setHashcode(hashcode);
	    
				/** Necessário tratar os seguintes casos:
			       1) Novo TelaAdicional (o ID não localiza registros)
			       2) Tabela Adicional existente possui alterações
			       */
				if (mapTelaAdicionalHashcode.containsKey(telaAdicional.getNuInstancia())){
					TelaAdicional storedTelaAdicional = (TelaAdicional) mapTelaAdicionalHashcode.get(telaAdicional.getNuInstancia());
					String hashcodeStored = StringUtils.getNullAsEmpty(storedTelaAdicional.getHashcode());
					
					if (!hashcodeStored.equals(hashcode)) {
		
						storedTelaAdicional.setHashcode(hashcode);
						
						dbTelasAdicionais.add(telaAdicional);
					}
				} else {
					dbTelasAdicionais.add(telaAdicional);
				}
			}
			
			rs.close();
			
			if (!dbTelasAdicionais.isEmpty()) {
				// Posted only when at least one instance is new or changed.
				InspetorConnectionStream.InspetorResponse<TelaAdicional> responseTelasAdicionais = InspetorConnectionStream.doPost(InspetorHelper.API_TELA_ADICIONAL, base, dbTelasAdicionais);
				List<TelaAdicional> savedTelasAdicionais = InspetorUtils.getNullListAsEmpty(responseTelasAdicionais.getResources(TelaAdicional.class));
				
				InspetorUtils.writeListToJsonFile(
						base, 
						savedTelasAdicionais, 
						TelaAdicional.class, 
						new InspetorUtils.InspetorFileWriter() {

							@SuppressWarnings("unchecked")
							@Override
							public <T> List<T> compareAndSaveLocally(List<T> storedLocalItem, List<T> savedItems) {

								ArrayList<T> tempLocalTelasAdicionais = new ArrayList<>(storedLocalItem);
								
								for (LinkedHashMap<?,?> item : (ArrayList<LinkedHashMap<?,?>>) storedLocalItem) {
									TelaAdicional telaAdicional = new TelaAdicional(item);
										
									if ((item instanceof LinkedHashMap) && 
											savedItems.contains(telaAdicional)) {
										continue;
									} else {										
										tempLocalTelasAdicionais.remove(telaAdicional);
									}
								}
								
								return tempLocalTelasAdicionais;
							}
					});
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Extrai os metadados exportados em um diretório temporário e retorna o conteúdo
	 * do metadata.xml, sem o bloco exportInfo.
	 */
	private static String getMetadataFile(byte[] metadados) {
	    
        // Collects every file and folder created here so they can be deleted after use.
        ArrayList<File> allUnzippedFiled = new ArrayList<File>();
        // Copy buffer for unzipping: each entry is written in chunks of at most 1024 bytes.
        byte[] buffer = new byte[1024];
        
        StringBuilder sb = new StringBuilder();
		try {
            // A temp file is created, deleted and recreated as a directory to obtain a unique
            // directory path; either step failing throws and ends in the catch below.
            File temp = File.createTempFile(UUID.randomUUID().toString(), Long.toString(System.nanoTime()));
            if(!(temp.delete()))
            {
                throw new IOException(new StringBuilder("Could not delete temp file: ").append(temp.getAbsolutePath()).toString());
            }
            if(!(temp.mkdir()))
            {
                throw new IOException(new StringBuilder("Could not create temp directory: ").append(temp.getAbsolutePath()).toString());
            }
            String outputFolder = temp.getAbsolutePath();
            
            //grava os metadados compactados em arquivo
            File zip = new File(outputFolder + File.separator + "teste.rar");
            // The bytes are written unchanged; the ".rar" name has no effect, since the file is
            // then read as a zip by ZipInputStream.
            FileOutputStream fos2 = new FileOutputStream(outputFolder + File.separator + "teste.rar");
            fos2.write(metadados);
            fos2.close();
            allUnzippedFiled.add(zip);
            
            //descompacta o arquivo
            ZipInputStream zis = new ZipInputStream(new FileInputStream(outputFolder + File.separator + "teste.rar"));
            
            //get the zipped file list entry
            ZipEntry ze = zis.getNextEntry();
            
            // Extracts every entry of the archive into the temp directory, one at a time.
            while(ze != null){
                
                String fileName = ze.getName();
                // Entry names are resolved relative to the temp directory and recorded for
                // deletion.
                File newFile = new File(outputFolder + File.separator + fileName);
                
                allUnzippedFiled.add(newFile);
                if (newFile.getParent() != null) {
                    
                	File fileFolder = new File(newFile.getParent());
                	
                	// mkdir creates only the immediate parent folder, and the folder is recorded
                	// for deletion only when this call created it.
                	if (fileFolder.mkdir()) {
                      allUnzippedFiled.add(fileFolder);
                	}
                }

                FileOutputStream fos = new FileOutputStream(newFile);             

                int len;
                // read returns -1 at the end of the current entry, which ends the loop.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                
                fos.close();   
                ze = zis.getNextEntry();
            }
    
            zis.closeEntry();
            zis.close();
            
            //pegar os valores do metadata
            String line = null;
            // Reads metadata.xml from the extraction directory as ISO-8859-1; if it is missing the
            // exception is printed and the method returns "".
            BufferedReader br1 = new BufferedReader(new InputStreamReader(new FileInputStream(outputFolder + File.separator + "metadata.xml"), "ISO-8859-1"));
            
            while ((line = br1.readLine()) != null) {
                // Lines are joined with File.separator rather than a newline, so the text, and the
                // hashcode built from it, depends on the platform's separator.
                sb.append(line).append(File.separator);
            }
            br1.close();
            
            // The directory is added last so its deletion is attempted after the files it holds.
            allUnzippedFiled.add(temp);
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
		
		// Runs even after an exception; return values of delete are ignored.
		for (File file : allUnzippedFiled){
        	file.delete();
        }
		
		// DOTALL lets the match cross the joined lines; the greedy ".*" removes everything from
		// the first opening exportInfo tag to the last closing one.
		Pattern pt = Pattern.compile("<exportInfo>.*</exportInfo>", Pattern.DOTALL);
        return pt.matcher(sb.toString()).replaceAll("");
    }

	/**
	 * Builds the ISO-8859-1 pretty-printed XML of a formatter and its subtree, including items,
	 * with the mask as an attribute; any error is printed and null returned.
	 */
	private static String getPkgRemessa(EntityFacade dwfFacade, BigDecimal codigo, String modulo) {
		try {
			
			String maskString = null;
			
			// Module B uses parameter MASCREMBCO and module C uses MASCEDI; any other module
			// leaves the mask null.
			if ("B".equals(modulo)) {
				maskString = (String) MGECoreParameter.getParameter("MASCREMBCO", 0);
			} else if ("C".equals(modulo)) {
				maskString = (String) MGECoreParameter.getParameter("MASCEDI", 0);
			}
			
			// The mask supplies the levels used to compute the upper bound of the code range
			// below.
			int mask[] = BuilderHierarqUtil.buildMascara(maskString);
			
			// Half-open range from codigo up to the value returned by
			// SSInstallerExporterHelper.incrementaPrimeiroGrau, restricted to the same module.
			FinderWrapper finder = new FinderWrapper("FormatadorRemessa", "this.CODIGO >= ? AND this.CODIGO < ? AND this.MODULO = ? ",
					new Object[] {codigo, SSInstallerExporterHelper.incrementaPrimeiroGrau(mask, codigo), modulo} );
			
			finder.setMaxResults(-1);
			// A fixed order by GRAU then CODIGO keeps the XML, and therefore the hashcode, the
			// same between runs when the data has not changed.
			finder.setOrderBy("this.GRAU, this.CODIGO ");
			
			Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);
			
			Map<String, Object> filedsToFecth = new HashMap<String, Object>();
			// Asks SSEntityHelper to include the ItemRemessa children of each formatter in the
			// element.
			filedsToFecth.put("ItemRemessa", null);
			
			SSEntityHelper EDIHelper = new SSEntityHelper("FormatadorRemessa", entitiesVO,filedsToFecth);
	        Element EDIElement = EDIHelper.getElement();
	        
	        Format format = org.jdom.output.Format.getPrettyFormat().setEncoding("ISO-8859-1");
	        // The mask text becomes part of the XML, so a change in the mask parameter changes the
	        // hashcode of every formatter of that module.
	        EDIElement.setAttribute("mascara", maskString);
	        XMLOutputter metadataOutputter = new XMLOutputter(format);
	        
	        // getBytes() and new String() both use the platform default charset, so the round trip
	        // returns the same text the outputter produced.
	        byte[] ediBytes = metadataOutputter.outputString(EDIElement).getBytes();
	        
	        return new String(ediBytes);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Erro ao executar job de QualityAssurance.");
		}
		return null;
	}
}
