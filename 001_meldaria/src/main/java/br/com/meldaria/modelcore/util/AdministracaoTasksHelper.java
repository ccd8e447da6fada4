/*
 * Manages device licence requests for the products in ProdutoLicenca. It checks product names or
 * codes, records pending requests and history rows through the DWF entity facade, and reads the
 * TCSLIPENDENTE and TCSLIATIVA tables with native SQL. It also rewrites licence registers through
 * the LicenseAppTasksFactory stores. Dates travel as dd/MM/yyyy HH:mm:ss.S text, which the
 * validity checks parse back to measure day and hour intervals from now. insertSolicitacaoPendente
 * creates the pending row and then calls registraHistorico, so each request also leaves a history
 * entry; each database method opens and closes its own JapeSession.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tcs.DeviceInfo;
import br.com.meldaria.modelcore.profile.LicenseAppTasksFactory;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.modelcore.util.enuns.MensagemTasks;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdministracaoTasksHelper {
	
	/**
	 * Products allowed to consume a licence, each with a display description and a numeric product
	 * code kept as text.
	 */
	public enum ProdutoLicenca {
		
		SANKHYATASKS("Meldaria Tasks", "30675"),
		PDVFOX("Meldaria Checkout", "30748");
		
		private final String descricao;
		private final String value;
		
		public String getCodigoProduto() {
			return value;
		}
		
		/**
		 * A non-numeric code throws while the constants are built, so loading ProdutoLicenca fails
		 * instead of a bad code surfacing later in toEnum.
		 */
		private ProdutoLicenca(String descricao, String codProduto) {
			this.descricao = descricao;
			try {
				Integer.parseInt(codProduto);
				this.value = codProduto;
			} catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04448", new IllegalStateException("O argumento \"" + codProduto + "\" não é um número inteiro válido produto"));
			}
		}
		
		public String getDescricao() {
	        return descricao;
	    }
	
		/**
		 * Compares str, ignoring case, with each constant's name and then its code, so both
		 * "pdvfox" and "30748" give PDVFOX. A null str matches nothing and ends in the registered
		 * error.
		 */
		public static ProdutoLicenca toEnum(String str) {
			for (ProdutoLicenca y : ProdutoLicenca.values()) {
				if ( y.name().equalsIgnoreCase(str) ) {
					return y;
				}
				
				if ( y.getCodigoProduto().equalsIgnoreCase(str) ) {
					return y;
				}
			}

			throw SKError.registry(TSLevel.ERROR, "CORE_E04449", new IllegalArgumentException("Aplicação \"" + str + "\" não é um produto configurado para consumir licença."));
		}
	}
	
	/**
	 * Uses the same matching as toEnum but returns false instead of raising an error, so callers
	 * can test a value before converting it.
	 */
	public static boolean isValidApp(String app) {
		for (ProdutoLicenca y : ProdutoLicenca.values()) {
			if ( y.name().equalsIgnoreCase(app) ) {
				return true;
			}
			
			if ( y.getCodigoProduto().equalsIgnoreCase(app) ) {
				return true;
			}
		}
		
		return false;
	}


	/**
	 * Creates a LicencaPendente entity for the device id and user, then builds a DeviceInfo from
	 * the saved values and writes it to history. A null codApp falls back to the code and
	 * description of the first ProdutoLicenca constant and ignores nome. Returns the CODSOLI held
	 * by the value object after creation.
	 */
	public static BigDecimal insertSolicitacaoPendente(BigDecimal codApp, String nome, String id, BigDecimal idUsuario) throws Exception{
		JapeSession.SessionHandle hnd = null;
		BigDecimal codSolicitacao = null;
		DeviceInfo device = null;
			try {
				hnd = JapeSession.open();
				final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				final DynamicVO licencaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LicencaPendente");
				licencaVO.setProperty("CODUSU", idUsuario);
				licencaVO.setProperty("CODFONE", id);
				if (codApp == null) {
					licencaVO.setProperty("APP", new BigDecimal("30675"));
					licencaVO.setProperty("NOME", "Meldaria Tasks");
				} else {
					licencaVO.setProperty("APP", codApp);
					licencaVO.setProperty("NOME", nome);
				}
				licencaVO.setProperty("DTSOLI", TimeUtils.getNow());
				// The insert runs in its own transaction. CODSOLI is read from licencaVO only
				// after this block, once creation has run.
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						dwfEntityFacade.createEntity("LicencaPendente", (EntityVO) licencaVO);
					}
				});
				codSolicitacao = licencaVO.asBigDecimal("CODSOLI");
				device = new DeviceInfo();
				device.setCodSolicitacao( codSolicitacao.toString() );
				device.setCodUsuario( licencaVO.asBigDecimal("CODUSU").toString() );
				device.setData( AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTSOLI")) );
				
				// DTLIB is copied only when set, because parseTimeToString(null) gives an empty
				// string, which registraHistorico would then pass to buildTimestamp instead of
				// skipping it.
				if ( licencaVO.asTimestamp("DTLIB") != null ) {
					device.setDataLiberacao( AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTLIB")) );
				}
				
				device.setId( licencaVO.asString("CODFONE") );
				device.setMensagem(MensagemTasks.SOLICITACAO.getMensagem());
				device.setApp( licencaVO.asBigDecimal("APP").toString() );
				device.setNome( licencaVO.asString("NOME") );
				AdministracaoTasksHelper.registraHistorico(device);
				
			}finally {
			JapeSession.close(hnd);
		}
			return codSolicitacao;
	}

	/**
	 * Returns the request date plus 30 calendar days as dd/MM/yyyy, or null for a null device. For
	 * example, a request on day 5 of a 31-day month gives day 4 of the next month.
	 */
	public static String calculaDataTroca(DeviceInfo deviceSub) throws Exception {
		String dataProxima = null;
		if (deviceSub != null) {
			Date dataTroca = AdministracaoTasksHelper.parseDataSolicitacao(deviceSub.getData());
			Calendar c = Calendar.getInstance();
			c.setTime(dataTroca);
			c.add(Calendar.DAY_OF_MONTH, 30);
			dataTroca = c.getTime();
			DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			dataProxima = formatter.format(dataTroca);
		}
		return dataProxima;
	}
	
	/**
	 * Returns true only when the device id equals idLiberado and the request is at most 30 whole
	 * days old. A null device gives false.
	 */
	public static boolean verificaValidadeSub(DeviceInfo device, String idLiberado) throws Exception {
		long dias = 0;
		if (device != null) {
			dias = AdministracaoTasksHelper.verificaIntervaloDias(device.getData());
			if (device.getId().equals(idLiberado) && dias <= 30) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts whole days from the parsed date to now, truncated toward zero by integer division.
	 * For example, 47 hours gives 1, and a date 10 hours in the future gives 0.
	 */
	public static long verificaIntervaloDias(String data) throws Exception {
		Date dataArquivo = AdministracaoTasksHelper.parseDataSolicitacao(data);
		Date dataAtual = new Date();
		long diferencaDias = (dataAtual.getTime() - dataArquivo.getTime()) / (24 * 60 * 60 * 1000);
		return diferencaDias;
	}

	/**
	 * Looks up the request code for a phone id. If several rows match, the loop keeps the last row
	 * the result set returns; no match gives null.
	 */
	public static BigDecimal getCodSolicitacao(String idtelefone) throws Exception{
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		JapeSession.SessionHandle hnd = null;
		BigDecimal codSolitacao = null;
		try{
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT CODSOLI ");
			query.appendSql("FROM TCSLIPENDENTE ");
			query.appendSql("WHERE CODFONE = :CODFONE ");
			query.setNamedParameter("CODFONE", idtelefone);
			
			rset = query.executeQuery();
			
			while (rset.next()){
				codSolitacao = rset.getBigDecimal("CODSOLI");
			}
		} finally {
			// Cleanup runs in reverse order of opening, and it also runs when the query fails.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
 		return codSolitacao;
	}

	/**
	 * Writes a pending request to the pending store as a string map. It uses the same keys that
	 * atualizaMapRegistroPendente writes, and a null app gets the same fallback as
	 * insertSolicitacaoPendente.
	 */
	public static void inserirSolicitacaoArquivo(String app, String nome, String id,BigDecimal idUsuario, BigDecimal codSolicitacao) throws Exception {
		HashMap<String, String> mobileData = new HashMap<String, String>();
		SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyy HH:mm:ss.S");
		String data = sfd.format(new Date());
		mobileData.put("codSolicitacao",codSolicitacao.toString());
		mobileData.put("idAparelho", id );
		mobileData.put("codUsuario", idUsuario.toString() );
		mobileData.put("data", data );
		if (app == null) {
			mobileData.put("app", "30675");
			mobileData.put("nome", "Meldaria Tasks");
		} else {
			mobileData.put("app", app );
			mobileData.put("nome", nome);
		}
		LicenseAppTasksFactory.getStorePend().criaRegistro(mobileData);
	}
	
	/**
	 * Access stays valid while at most 48 whole hours have passed since the pending request. For
	 * example, 48 h 59 min divides down to 48 and counts, while 49 h does not.
	 */
	public static boolean verificaVigenciaAcesso(DeviceInfo registroPendente) throws Exception {
		Date dataSolicitacaoPendente = AdministracaoTasksHelper.parseDataSolicitacao(registroPendente.getData());
		boolean vigencia = false;
		Date dataAtual = new Date();
		long diferencaHoras = (dataAtual.getTime() - dataSolicitacaoPendente.getTime()) / (60 * 60 * 1000);
		if (diferencaHoras <= 48L) {
			vigencia = true;
		}
		return vigencia;
	}
	
	/**
	 * Rewrites every device of every DeviceApp into the store from getStoreLIb, one record per
	 * device, using the same key set as pending records.
	 */
	public static void atualizaMapRegistroAtivo(Map<String, LicenseAppTasksStore.DeviceApp> map) throws Exception {
		Iterator<LicenseAppTasksStore.DeviceApp> ite = map.values().iterator();
		while (ite.hasNext()) {
			LicenseAppTasksStore.DeviceApp devApp = ite.next();
			for (DeviceInfo device : devApp.getDevices().values()) {
				Map<String, String> mapArquivo = new HashMap<String, String>();
				mapArquivo.put("codSolicitacao", device.getCodSolicitacao());
				mapArquivo.put("idAparelho", device.getId());
				mapArquivo.put("codUsuario", device.getCodUsuario());
				mapArquivo.put("data", device.getData());
				if (device.getApp() == null) {
					mapArquivo.put("app", "30675");				
					mapArquivo.put("nome", "Meldaria Tasks");
				} else {
					mapArquivo.put("app", device.getApp());
					mapArquivo.put("nome", device.getNome());
				}
				LicenseAppTasksFactory.getStoreLIb().criaRegistro(mapArquivo);
			}
		}
	}
	
	/**
	 * Performs the same rewrite as atualizaMapRegistroAtivo but into the pending store; only the
	 * target store differs.
	 */
	public static void atualizaMapRegistroPendente(Map<String, LicenseAppTasksStore.DeviceApp> map) throws Exception {
		Iterator ite = map.values().iterator();
		while (ite.hasNext()) {
			LicenseAppTasksStore.DeviceApp devApp = (LicenseAppTasksStore.DeviceApp) ite.next();
			for (DeviceInfo device : devApp.getDevices().values()) {
				Map<String, String> mapArquivo = new HashMap<String, String>();
				mapArquivo.put("codSolicitacao", device.getCodSolicitacao());
				mapArquivo.put("idAparelho", device.getId());
				mapArquivo.put("codUsuario", device.getCodUsuario());
				mapArquivo.put("data", device.getData());
				if (device.getApp() == null) {
					mapArquivo.put("app", "30675");				
					mapArquivo.put("nome", "Meldaria Tasks");
				} else {
					mapArquivo.put("app", device.getApp());				
					mapArquivo.put("nome", device.getNome());
				}
				LicenseAppTasksFactory.getStorePend().criaRegistro(mapArquivo);
			}
		}
	}
	
	/**
	 * Deletes only regular files, so a directory or a missing path is left untouched.
	 */
	public static void removeArquivoFisico(File file) {
			if (file.isFile()) {
			     file.delete();
			}
	}
	
	/**
	 * Counts the rows in TCSLIATIVA. COUNT returns a single row, so the result is that count; it
	 * stays null only if no row is read.
	 */
	public static Integer getQtdRegistrosAtivos() throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		JapeSession.SessionHandle hnd = null;
		Integer qntdRegistros = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT Count(1)");
			query.appendSql(" FROM TCSLIATIVA");
			rs = query.executeQuery();
			while(rs.next()) {
				qntdRegistros = rs.getInt(1);
			}
		}finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return qntdRegistros;
	}
	
	/**
	 * Parses the dd/MM/yyyy HH:mm:ss.S text kept in DeviceInfo data. Text in any other layout
	 * raises ParseException to the caller.
	 */
	private static Date parseDataSolicitacao(String data) throws Exception {
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.S");
		Date dataF = formatter.parse(data);
		return dataF;
	}
	
	/**
	 * Formats a Date or timestamp to second precision; null gives an empty string rather than
	 * null.
	 */
	public static String parseTimeToString(Object data)
	{
		SimpleDateFormat frmData = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return data != null ? frmData.format(data) : "";
	}
	
	/**
	 * Inserts one TasksHistorico row for the device in its own transaction. The liberating user,
	 * destination phone and release date are set only when present. Codes held as strings are
	 * converted with new BigDecimal, so non-numeric text raises NumberFormatException.
	 */
	public static void registraHistorico(DeviceInfo device) throws Exception {
		 JapeSession.SessionHandle hnd = null;
		 try {
			 hnd = JapeSession.open();
			 final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			 final DynamicVO licencaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TasksHistorico");
			 licencaVO.setProperty("CODSOLI", new BigDecimal(device.getCodSolicitacao()));
			 licencaVO.setProperty("CODUSU", new BigDecimal(device.getCodUsuario()));
			if (device.getCodUsuarioLiberador() != null) {
				licencaVO.setProperty("CODUSULIB", new BigDecimal(device.getCodUsuarioLiberador()));
			}
			if (device.getIdDestino() != null) {
				licencaVO.setProperty("CODFONEDESTINO", device.getIdDestino());
			}
			if (device.getDataLiberacao() != null) {
				licencaVO.setProperty("DTLIB", TimeUtils.buildTimestamp(device.getDataLiberacao()));
			}
			licencaVO.setProperty("CODFONE", device.getId());
			licencaVO.setProperty("STATUS", device.getMensagem());
			licencaVO.setProperty("DTSOLI", TimeUtils.buildTimestamp(device.getData()));
			if (device.getApp() == null) {
				licencaVO.setProperty("APP", new BigDecimal("30675"));
				licencaVO.setProperty("NOME", "Meldaria Tasks");
			} else {
				licencaVO.setProperty("APP", new BigDecimal(device.getApp()));
				licencaVO.setProperty("NOME", device.getNome());
			}
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfEntityFacade.createEntity("TasksHistorico", (EntityVO) licencaVO);
				}
			});
		 } finally {
			JapeSession.close(hnd);
		}	 
	}
}
