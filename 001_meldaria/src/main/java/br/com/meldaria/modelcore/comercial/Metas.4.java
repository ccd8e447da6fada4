package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

import javax.ejb.FinderException;

public class Metas
{
	/**
	 * Objeto que armazena o STATUS de aprovação e nome do usuário liberador de uma nota.
	 *
	 */
	public static class StatusAprovacao {
		/**
		 * String que define o status da Solicitação de Liberação de Orçamento:<br>
		 *    S - Sem necessidade de solicitação de liberação<br>
		 *    P - Aguardando Aprovação do Usuário Líberador<br>
		 *    A - Aprovado pelo Usuário Líberador (nota liberada para alteração)<br>
		 *    R - Reprovada pelo Usuário Líberador
		 */
		public String statusAprovacao;

		/**
		 * String que recebe o nome do último Usuário Líberador do registro em validação
		 */
		public String nomeLiberador;

		/**
		 * BigDecimal que recebe o código do último Usuário Líberador do registro em validação
		 */
		public BigDecimal codUsuLiberador;
	}


	private BigDecimal nuFin;
	private BigDecimal nuNota;
	private BigDecimal codTipOper;
	private BigDecimal codEmp;
	private double valor;
	private int sequenciaRateio;
	private BigDecimal valorDesdob;
	private EntityFacade dwfEntityFacade;
	private boolean temCeu;
	private NativeSql sqlUsuResp;

	private boolean incluirTGMTRA(ResultSet rsetTGMCFG, ParametrosTGFMET parTGFMET, double solicitado) throws Exception{
		Collection<PersistentLocalEntity> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", " this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'", new Object[]{ nuFin, nuNota }));
		boolean isDiferent = false;
		boolean result = true;
		for(PersistentLocalEntity transferenciaEntity : transferencias) {
			DynamicVO transferenciaVO = (DynamicVO)transferenciaEntity.getValueObject();
			if("R".equals(transferenciaVO.asString("STATUS"))) {
				// This runs before the parameter comparison, so a rejected transfer for this
				// NUFIN/NUNOTA aborts even when its parameters differ from the current ones.
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00972", new Exception("Solicitação de Liberação de Meta/Orçamento foi reprovada."));
			}

			isDiferent = false;
			for(Field field: parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				// The first three characters of each public field name of parTGFMET are dropped
				// and the rest upper-cased to get the Transferencia property, so a field named
				// "parValor" maps to VALOR.
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if(transferenciaVO.containsProperty(fieldName) && !transferenciaVO.getProperty(fieldName).equals(field.get(parTGFMET))) {
					isDiferent = true;
				}
			}

			if(isDiferent) {
				if("A".equals(transferenciaVO.asString("STATUS"))) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00974", new Exception("Solicitação de Liberação de Orçamento já foi aprovada.\nCampos que influenciam no Orçamento não podem ser modificados."));
				}
				// A differing transfer that is not approved is skipped and leaves result true, so
				// it does not stop a new transfer from being created.
				continue;
			}

			//Se o registro já foi aprovado, então o valor tem que ser igual ao informado, caso o contrário -> erro.
			//Se o registro não foi aprovado, então o valor tem que ser atualizado.
			if("A".equals(transferenciaVO.asString("STATUS")) && transferenciaVO.asDouble("VALOR") != this.valor) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00973", new Exception("Valor aprovado diferente do valor informado."));
			}

			if("P".equals(transferenciaVO.asString("STATUS"))) {
				// A pending transfer keeps following the informed value, rounded to 2 places,
				// while a new one stores solicitado rounded to 4 places.
				transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal(this.valor), 2));
				transferenciaEntity.setValueObject(transferenciaVO);
			}

			// Any transfer whose parameters all match suppresses creation of a new one.
			result = false;
		}

		if(result){
			DynamicVO transferenciaVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");

			for(Field field: parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if(transferenciaVO.containsProperty(fieldName)) {
					transferenciaVO.setProperty(fieldName, field.get(parTGFMET));
				}
			}

			transferenciaVO.setProperty("NUNOTA", this.nuNota);
			transferenciaVO.setProperty("NUFIN", this.nuFin);
			transferenciaVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
			transferenciaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaRateio));
			transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(solicitado, 4));
			transferenciaVO.setProperty("VLRDESDOB", this.valorDesdob);
			transferenciaVO.setProperty("SINAL", BigDecimal.ONE);
			transferenciaVO.setProperty("CODTIPOPER", this.codTipOper);
			transferenciaVO.setProperty("STATUS", "P");
			transferenciaVO.setProperty("TIPO", "I");

			// PERIODO 0 takes DIA from the day of DTREF, 10 always uses day 1, and any other
			// period stores 0.
			if(rsetTGMCFG.getInt("PERIODO")==0) {
				Calendar c = new GregorianCalendar();
				c.setTime(transferenciaVO.asTimestamp("DTREF"));
				transferenciaVO.setProperty("DIA", BigDecimal.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			}
			else if(rsetTGMCFG.getInt("PERIODO")==10){
				transferenciaVO.setProperty("DIA", BigDecimal.ONE);
			}
			else{
				transferenciaVO.setProperty("DIA", BigDecimal.ZERO);
			}
			//capturar CODUSU referente ao código centro de custo específico.


			if(temCeu){
				if(this.nuFin!=null && this.nuFin.intValue()>0){
					try{
						DynamicVO finVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{ this.nuFin });
						sqlUsuResp.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
					} catch(FinderException ex){
						// Only the Financeiro lookup falls back to this.codEmp; a missing
						// CabecalhoNota below propagates its FinderException.
						sqlUsuResp.setNamedParameter("CODEMP", this.codEmp);
					}
				}
				else if(this.nuNota!=null && this.nuNota.intValue()>0){
					DynamicVO notaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ this.nuNota });
					sqlUsuResp.setNamedParameter("CODEMP", notaVO.asBigDecimal("CODEMP"));
				}
				else{
					sqlUsuResp.setNamedParameter("CODEMP", BigDecimal.ZERO);
				}
			}

			BigDecimal ultimoCodUsuResp = BigDecimal.ZERO;
			BigDecimal grauUsuResp = BigDecimal.ZERO;

			// Without a cost center no responsible user is looked up, and CODUSULIB and GRAU stay
			// zero.
			if(transferenciaVO.asInt("CODCENCUS")!=0){
				sqlUsuResp.setNamedParameter("CODCENCUS",transferenciaVO.asBigDecimal("CODCENCUS"));
				ResultSet rsUsuResp = sqlUsuResp.executeQuery();
				if(rsUsuResp.next()) {
					ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
					grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
					// When the first row has no responsible user, rows with zero CODUSURESP lead
					// to the query being re-run for that row's CODCENCUSPAI, walking up the cost
					// center tree; the loop stops at the first row with a nonzero CODUSURESP.
					if(rsUsuResp.getInt("CODUSURESP")==0){
						while(rsUsuResp.next()){
							if(rsUsuResp.getInt("CODUSURESP")!=0)
								break;
							else{
								ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
								grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
								BigDecimal cencusPai = rsUsuResp.getBigDecimal("CODCENCUSPAI");
								// The result set is closed before the same statement is
								// re-executed for the parent cost center.
								rsUsuResp.close();
								sqlUsuResp.setNamedParameter("CODCENCUS", cencusPai);
								rsUsuResp = sqlUsuResp.executeQuery();
							}
						}
					}
				}
				if(ultimoCodUsuResp.intValue()==0){
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00975", new Exception("Não existe responsável configurado p/liberar Orçamento para o C.R. " + transferenciaVO.asBigDecimal("CODCENCUS")));
				}
			}
			transferenciaVO.setProperty("CODUSULIB", ultimoCodUsuResp);
			transferenciaVO.setProperty("GRAU", grauUsuResp);

			if(BigDecimalUtil.getValueOrZero(nuNota).intValue()>0){
				DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{ this.nuNota });
				// AD_REQUISIT is checked in the data dictionary first because the column may not
				// exist in TGFCAB.
				if(DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))){
					transferenciaVO.setProperty("CODUSU", cabVO.asBigDecimal("AD_REQUISIT"));
				}
			}

			dwfEntityFacade.createEntity("Transferencia", (EntityVO)transferenciaVO);
		}

		// Returns false whether or not a transfer was created.
		return false;
	}

	/**
	 * Método que identifica se existe configuração de Meta/Orçamento ativa, guardando o resultado na sessão.
	 *
	 * @return true se existe configuração ativa
	 */
	public static boolean temMetas() throws Exception
	{
		Boolean result = null;

		// The answer, true or false, is cached per JapeSession under this key; without a current
		// session the query runs on every call.
		String cacheKey = Metas.class.toString() + ":temMetas.cache";
		if(JapeSession.hasCurrentSession()) {
			result = (Boolean)JapeSession.getProperty(cacheKey);
		}

		if( result != null ) {
			return result;
		}

		JdbcWrapper jdbc = null;
		NativeSql sqlTemMetas = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlTemMetas = new NativeSql( jdbc );

			// Only existence matters: next() is true when at least one active configuration row
			// exists.
			sqlTemMetas.appendSql( " SELECT DISTINCT 1 " );
			sqlTemMetas.appendSql( " FROM TGMCFG CFG " );
			sqlTemMetas.appendSql( " WHERE CFG.ATIVO = 'S' " );
			sqlTemMetas.appendSql( "   AND CFG.TIPOMSG IN ('L', 'A','S') " );
			sqlTemMetas.appendSql( "   AND CFG.TIPODATA <> 'B' " );

			result = sqlTemMetas.executeQuery().next();
		}
		finally
		{
			NativeSql.releaseResources( sqlTemMetas );
			JdbcWrapper.closeSession( jdbc );
		}

		if(JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, result);
		}

		return result;
	}

	/**
	 * Método que identifica o status da aprovação / reprovação da Solicitação de Liberação de Meta/Orçamento para uma nota.
	 *
	 * @return StatusAprovacao Objeto com as informações necessárias para a validação.
	 */
	public static StatusAprovacao getStatusAprovacao(BigDecimal nuChave, String strTipo) throws Exception
	{
		StatusAprovacao statusAprov = new StatusAprovacao();

		JdbcWrapper jdbc = null;
		NativeSql sqlTemAprovReprov = null;
		ResultSet rs = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sqlTemAprovReprov = new NativeSql(jdbc);

			sqlTemAprovReprov.appendSql(" SELECT TRA.STATUS, TRA.CODUSULIB, USU.NOMEUSU ");
			sqlTemAprovReprov.appendSql(" FROM TGMTRA TRA ");
			sqlTemAprovReprov.appendSql(" , TSIUSU USU");
			sqlTemAprovReprov.appendSql(" WHERE TRA.TIPO <> 'M' ");
			sqlTemAprovReprov.appendSql("   AND TRA.TIPO <> 'C' ");
			sqlTemAprovReprov.appendSql("   AND TRA.CODUSULIB = USU.CODUSU ");
			sqlTemAprovReprov.appendSql("   AND TRA.SINAL = 1");

			// "E" selects transfers by NUNOTA; any other value selects by NUFIN.
			if("E".equals(strTipo)) {
				sqlTemAprovReprov.appendSql(" AND TRA.NUNOTA = :NU ");
			} else {
				sqlTemAprovReprov.appendSql(" AND TRA.NUFIN = :NU ");
			}

			// Descending order puts R before P before A, so only the first row is read and a
			// rejection takes precedence over pending and approved requests.
			sqlTemAprovReprov.appendSql(" ORDER BY TRA.STATUS DESC ");

			sqlTemAprovReprov.setNamedParameter("NU", nuChave);
			rs = sqlTemAprovReprov.executeQuery();

			if (rs.next()){
				String status = rs.getString("STATUS");
				String liberador = rs.getString("NOMEUSU");
				BigDecimal codUsuLib = rs.getBigDecimal("CODUSULIB");

				// "S" is used only for a row whose STATUS is empty; with no matching row, all
				// fields of the result stay null.
				if(StringUtils.getEmptyAsNull(status) == null) { // Sem Solicitação
					status = "S";
				} else if("R".equals(status)) {
					status = "R";
				} else if ("A".equals(status)) {
					status = "A";
				} else {
					status = "P";

					while(rs.next()) {
						if("P".equals(status)) {
							continue;
						}

						status = "E";
						break;
					}
				}

				statusAprov.nomeLiberador = (liberador != null ? liberador.trim() : "<Sem Liberador>");
				statusAprov.statusAprovacao = status;
				statusAprov.codUsuLiberador = codUsuLib;
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlTemAprovReprov);
			JdbcWrapper.closeSession(jdbc);
		}

		return statusAprov;
	}

	/**
	 * Método que valida se usa cascata de liberação de meta...
	 * @param cabVO VO do cabecalho com os parâmetros liberados.
	 * @throws Exception
	 */
	public static boolean isValidarMetas(DynamicVO cabVO) throws Exception {
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		boolean temLiberacaoCascata = (Boolean)MGECoreParameter.getParameter("com.usar.liberacao.cascata");
		// TIPMOV is searched inside "J-Q", so J or Q match; when the cascade parameter is set,
		// every note is validated.
		return temLiberacaoCascata || tipoOperacaoVO.asInt("ATUALFIN") == -1 || "J-Q".indexOf(cabVO.asString("TIPMOV")) > -1;
	}

	/**
	 * Método que identifica se a nota deve ser bloqueada para edição com base no status de aprovação do processo de liberação de Metas/Orçamentos.
	 * @param cabVO VO do cabecalho com os parâmetros liberados.
	 * @throws Exception
	 */
	public static void validarStatusAprovacao(DynamicVO cabVO) throws Exception {
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");

		// Only an approved request blocks editing; rejected, pending, "S" or null status let the
		// note be changed.
		if("A".equals(statusAprov.statusAprovacao)) {
			AuthenticationInfo authUsuLogado = AuthenticationInfo.getCurrentOrNull();
			// User ID zero or the user who approved may still edit; with no authenticated user the
			// error is always raised.
			if(authUsuLogado != null && (BigDecimal.ZERO.equals(authUsuLogado.getUserID()) || authUsuLogado.getUserID().equals(statusAprov.codUsuLiberador))) {
				return;
			}

			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00976", new Exception("Solicitação de Liberação de Orçamento foi aprovada, nota não pode ser alterada."));
		}
	}

}
