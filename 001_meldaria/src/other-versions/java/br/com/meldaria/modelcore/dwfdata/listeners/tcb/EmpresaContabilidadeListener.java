/*
 * Validates and adjusts accounting company records as they are inserted and updated, and can seed
 * a new company's chart of accounts from another company. Both before-hooks first cut three date
 * fields down to date only, then run the shared field checks in validation, which report failures
 * through validate. beforeInsert also copies the account mask from the company whose chart will be
 * used. When the session property named by FIELD_EMPCOPPLA holds a company code and the new
 * company is its own chart company, beforeInsert copies that source company's mask and afterInsert
 * copies its TCBPLA rows. beforeUpdate runs the type and tax checks only when their fields change.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.ContabilidadeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Listener de persistência da entidade de empresa -> EmpresaContabilidade
 * <br/>
 * <b>Descrição:<b/>
 * <p>Realiza validações e ajustes necessários para o funcionamento do sistema</p>
 */
public class EmpresaContabilidadeListener extends PersistenceEventAdapter {
	
	/**
	 * Shared logger; validate logs each failure message here, and afterInsert logs each chart copy
	 * it starts.
	 */
	private final static Logger logger = Logger.getLogger( EmpresaContabilidadeListener.class );

	private static final long serialVersionUID = 1L;
	private static final String FIELD_MASCCTA = "MASCCTA";
	private static final String FIELD_CODEMPPLACTA = "CODEMPPLACTA";
	/**
	 * This is the key of a JapeSession property, not a column; the property holds the code of the
	 * company whose chart and mask are copied.
	 */
	private static final String FIELD_EMPCOPPLA = "br.com.meldaria.modelcore.dwfdata.listeners.tcb.EmpresaContabilidadeListener.EMPCOPPLA";
	private static final String FIELD_CODEMP = "CODEMP";
	/**
	 * Entity name used for the primary-key lookups that read another company's mask.
	 */
	private static final String INS_TCBEMP = "EmpresaContabilidade";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO empresaVO = (DynamicVO) event.getVo();

		//Transformando as datas em horario minimo
		ContabilidadeUtils.convertToOnlyDate(empresaVO, "REFERENCIA");
		ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTINICPERCTB");
		ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTFIMPERCTB");
		
		// On insert the mask-change check is turned off by passing false, so only the field rules
		// in validation apply.
		validation(empresaVO, false, event.getJdbcWrapper());
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        
		// Read again in afterInsert under the same condition, so the mask copied here matches the
		// accounts that afterInsert copies.
		BigDecimal empCopPla = JapeSession.getPropertyAsBigDecimal(FIELD_EMPCOPPLA);
		
		if (empCopPla != null && empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaVO.asBigDecimal(FIELD_CODEMPPLACTA))){
			DynamicVO empresaParaCopiar = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(INS_TCBEMP, empCopPla);
			empresaVO.setProperty(FIELD_MASCCTA, empresaParaCopiar.asString(FIELD_MASCCTA));
		}
		
		BigDecimal empresaPlanoDeContas = empresaVO.asBigDecimal(FIELD_CODEMPPLACTA);
		
		//Validando se a empresa do plano de contas possui plano de contas e copiando a mascara de conta dela.
		if(!empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaPlanoDeContas)){
			JdbcWrapper jdbc = null;
			try {
				jdbc = entityFacade.getJdbcWrapper();
				
				NativeSql existePlanoDeContas = new NativeSql(jdbc);
				existePlanoDeContas.appendSql("select CODCTACTB from TCBPLA where CODCTACTB<>0 and CODEMP=:EMP_ORIGEM");
				existePlanoDeContas.setNamedParameter("EMP_ORIGEM", empresaPlanoDeContas);
				
				// When the query returns no row, validate throws. The catch below then passes that
				// error to MGEModelException.throwMe.
				validate(existePlanoDeContas.executeQuery().next(), "erroEmpresaNaoPossuePlanoDeContas");
				
				DynamicVO empresaParaCopiar = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(INS_TCBEMP, empresaPlanoDeContas);
				empresaVO.setProperty(FIELD_MASCCTA, empresaParaCopiar.asString(FIELD_MASCCTA));
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				// Closes the wrapper opened from the facade, not the event's own wrapper, whether
				// the lookup succeeded or failed.
				JdbcWrapper.closeSession(jdbc);
			}
		}
		
		// On insert both checks always run; beforeUpdate runs them only when their fields change.
		validaSociedadeCotaParticipacao(empresaVO);
		validaOptanteRefiz(empresaVO, event.getJdbcWrapper());
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		BigDecimal empCopPla = JapeSession.getPropertyAsBigDecimal(FIELD_EMPCOPPLA);
		DynamicVO empresaVO = (DynamicVO) event.getVo();
		
		if (empCopPla != null && empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaVO.asBigDecimal(FIELD_CODEMPPLACTA))){
	        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			logger.info(String.format("Preparando para copiar plano de contas de %1s para %2s", empCopPla, empresaVO.asBigDecimal(FIELD_CODEMP)));
			JdbcWrapper jdbc = null;
			try {
				jdbc = entityFacade.getJdbcWrapper();
				
				NativeSql maxQuery = new NativeSql(jdbc);
				// The offset is one past the highest account code in the whole table, across all
				// companies, so that copied codes don't collide with existing ones.
				maxQuery.appendSql("select MAX(CODCTACTB)+1 as MAX from TCBPLA");
				ResultSet resultSet = maxQuery.executeQuery();
				if(resultSet.next()){
					BigDecimal max = resultSet.getBigDecimal("MAX");
					
					NativeSql sql1 = new NativeSql(jdbc);
					sql1.appendSql("insert into TCBPLA(CODCTACTB,");
					sql1.appendSql("  CODEMP,");
					sql1.appendSql("  CTACTB,");
					sql1.appendSql("  GRAU,");
					sql1.appendSql("  DESCRCTA,");
					sql1.appendSql("  ANALITICA,");
					sql1.appendSql("  CENCUSOBRIG,");
					sql1.appendSql("  CONVSALDOMOEDA,");
					sql1.appendSql("  DTBASECONVMOEDA,");
					sql1.appendSql("  CODCTACTBPAI,ATIVA)");
					// Each copied account and its parent are shifted by the offset. With offset
					// 501, account 10 with parent 3 becomes 511 with parent 504. A parent of
					// -999999999 is kept as is, because the CASE adds 0 to it.
					sql1.appendSql("  select CODCTACTB + :MAXCTA,");
					sql1.appendSql("    :EMP_DESTINO,");
					sql1.appendSql("    CTACTB,");
					sql1.appendSql("    GRAU,");
					sql1.appendSql("    DESCRCTA,");
					sql1.appendSql("    ANALITICA,");
					sql1.appendSql("    CENCUSOBRIG,");
					sql1.appendSql("    CONVSALDOMOEDA,");
					sql1.appendSql("    DTBASECONVMOEDA,");
					sql1.appendSql("    CODCTACTBPAI +");
					sql1.appendSql("    case CODCTACTBPAI when -999999999 then 0 else :MAXCTA end,");
					sql1.appendSql("    ATIVA");
					sql1.appendSql("    from TCBPLA");
					sql1.appendSql("    where CODCTACTB<>0 and CODEMP=:EMP_ORIGEM");
					
					sql1.setNamedParameter("EMP_ORIGEM", empCopPla);
					// The target is CODEMPPLACTA, which equals CODEMP under the condition checked
					// above.
					sql1.setNamedParameter("EMP_DESTINO", empresaVO.asBigDecimal(FIELD_CODEMPPLACTA));
					sql1.setNamedParameter("MAXCTA", max);
					
					sql1.executeUpdate();
				}
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO empresaVO = (DynamicVO) event.getVo();
		ModifingFields fields = event.getModifingFields();

		ContabilidadeUtils.convertToOnlyDate(empresaVO, "REFERENCIA");
		ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTINICPERCTB");
		ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTFIMPERCTB");

		// Only a mask change triggers the check of whether existing charts block it.
		boolean modificandoMascara = event.getModifingFields().isModifing(FIELD_MASCCTA);
		
		validation(empresaVO, modificandoMascara, event.getJdbcWrapper());
		
		if (fields.isModifing("TPOEMPRESA")) {
			validaSociedadeCotaParticipacao(empresaVO);
		}
		
		if (fields.isModifing("FORMATRIB") || fields.isModifing("OPTREFIS")) {
			validaOptanteRefiz(empresaVO, event.getJdbcWrapper());
		}
		
	}
	
	/**
	 * Checks that PERCRATEIO is 0 to 100 and that the period starts no earlier than the first day
	 * of the opening month. Also checks that the period ends on or after its start and that
	 * REFERENCIA is a first-of-month date inside the period. The manual batch end must be above
	 * its start, and PERALTQDCOM must be off when the chart is shared.
	 */
	private void validation(DynamicVO empresaVO, boolean modificandoMascara, JdbcWrapper jdbc) throws Exception{
		// Validar Rateio
		BigDecimal rateio = empresaVO.asBigDecimal("PERCRATEIO");
		if(rateio != null){
			// compareTo != 1 means at most 100, so 100 passes and 100.01 fails; negative rates
			// fail.
			validate(rateio.compareTo(new BigDecimal(100)) != 1 && rateio.compareTo(BigDecimal.ZERO) >= 0, "erroRateio");
		}
		
		//Validar Periodo Contabilicação
		Timestamp inicioPeriodoContabil = empresaVO.asTimestamp("DTINICPERCTB");
		Timestamp fimPeriodoContabil = empresaVO.asTimestamp("DTFIMPERCTB");
		Timestamp dataAberturaEmpresa = empresaVO.asTimestamp("DTABERTURA");
		Timestamp referencia = empresaVO.asTimestamp("REFERENCIA");
		Calendar calendar = Calendar.getInstance();
		// DTABERTURA, DTINICPERCTB and DTFIMPERCTB are used without null checks, so they must be
		// filled in.
		calendar.setTime(dataAberturaEmpresa);
		// For a company opened on the 15th of a month, a period starting on the 1st of that month
		// passes, because the opening date is moved back to day 1.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		
		validate(inicioPeriodoContabil.compareTo(calendar.getTime()) >= 0, "erroValidacaoInicioPeriodoContabil");
		validate(fimPeriodoContabil.compareTo(inicioPeriodoContabil) >= 0, "erroValidacaoFimPeriodoContabil");
		if(referencia != null){
			validate(referencia.compareTo(inicioPeriodoContabil) >= 0 && referencia.compareTo(fimPeriodoContabil) <= 0, "erroValidacaoDataReferencia");
			calendar.setTime(referencia);
			validate(calendar.get(Calendar.DAY_OF_MONTH) == 1, "erroDiaReferencia");
		}
		
		//Validar numero inicial e o final de lote manual
		BigDecimal inicioNumeroLote = empresaVO.asBigDecimal("NROLOTEMNUALINI");
		BigDecimal fimNumeroLote = empresaVO.asBigDecimal("NROLOTEMNUALFIM");
		if(inicioNumeroLote != null && fimNumeroLote != null){
			// The end must be strictly greater: equal start and end numbers fail.
			validate(fimNumeroLote.compareTo(inicioNumeroLote) == 1, "erroFimNumeroLoteManual");
		}
		
		//Validação se empresa usa plano de contas de outra.
		boolean permiteAlteracaoQuandoCompartilhado = empresaVO.asBoolean("PERALTQDCOM");
		// True when the company is its own chart company. A company that shares another's chart
		// may not enable PERALTQDCOM.
		boolean empresaPodeTerPlanoProprio = empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaVO.asBigDecimal(FIELD_CODEMPPLACTA));
		if(!empresaPodeTerPlanoProprio){
			validate(!permiteAlteracaoQuandoCompartilhado, "erroValidacaoPermiteAlteracaoQuandoCompartilhado");
		}
		
		if(modificandoMascara) {
			validaAlteracaoMascara(empresaVO, jdbc);
		}
	}
	
	/**
	 * Turns a failed check into an MGEModelException registered under CORE_E01533, with the
	 * localized text for the given key.
	 */
	private void validate(boolean check, String exceptionKey) throws Exception{
		if(!check){
			String msg = I18nServerSideBundle.getString(exceptionKey, EmpresaContabilidadeListener.class);
			logger.error(msg);
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01533", new MGEModelException(msg));
		}
	}

	/**
	 * Valida se tem algum grupo de sociedade em cota de participação vinculada à empresa
	 * @param empresaVO
	 * @throws Exception
	 */
	private void validaSociedadeCotaParticipacao(DynamicVO empresaVO) throws Exception {
		
		// Type 1 skips the check; a null type or any other type runs the query.
		if (empresaVO.asBigDecimal("TPOEMPRESA") != null && empresaVO.asBigDecimal("TPOEMPRESA").compareTo(BigDecimal.ONE) == 0) {
			return;
		}
		
		JdbcWrapper jdbc = null;
		NativeSql sqlValida = null;
		ResultSet rsetValida = null;
		
		try {
			
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();
			sqlValida = new NativeSql(jdbc);
			// The SQL comes from a resource next to this class; its first column is read as a
			// count of linked groups, and a count above zero rejects the record.
			sqlValida.loadSql(this.getClass(), "queSociedadeCotaParticipacao.sql");
			sqlValida.setNamedParameter("CODEMP", empresaVO.asBigDecimal(FIELD_CODEMP));
			
			rsetValida = sqlValida.executeQuery();
			if (rsetValida.next() && rsetValida.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01534", new Exception(I18nServerSideBundle.getString("possuiScpVinculada", EmpresaContabilidadeListener.class)));
			}
			
			rsetValida.close();
			
		} finally {
			
			// Frees the statement, result set and the facade's session even when the query or the
			// check throws.
			NativeSql.releaseResources(sqlValida);
			JdbcUtils.closeResultSet(rsetValida);
			JdbcWrapper.closeSession(jdbc);
			
		}
		
	}
	
	/**
	 * Valida se a máscara pode ser alterada
	 * @param empVO
	 * @throws Exception
	 */
	private void validaAlteracaoMascara(DynamicVO empVO, JdbcWrapper jdbc) throws Exception {
		
		// Any row means the company or its chart company already has accounts other than code 0,
		// so the mask may not change.
		NativeSql queTemPlanoContas = new NativeSql(jdbc);
		queTemPlanoContas.appendSql("SELECT 1 ");
		queTemPlanoContas.appendSql("FROM TCBPLA PLA ");
		queTemPlanoContas.appendSql("WHERE (PLA.CODEMP = :CODEMP ");
		queTemPlanoContas.appendSql("OR PLA.CODEMP = :CODEMPPLACTA) ");
		queTemPlanoContas.appendSql("AND PLA.CODCTACTB <> 0 ");
		queTemPlanoContas.setNamedParameter("CODEMP", empVO.asBigDecimal(FIELD_CODEMP));
		queTemPlanoContas.setNamedParameter("CODEMPPLACTA", empVO.asBigDecimal(FIELD_CODEMPPLACTA));
		ResultSet rset = null;
		try {
			rset = queTemPlanoContas.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01535", new Exception(I18nServerSideBundle.getString("msgMascaraNaoPodeSerAlterada", EmpresaContabilidadeListener.class, empVO.asBigDecimal(FIELD_CODEMP))));
			}	
		} finally {
			// Only the result set is closed here; the wrapper comes from the event and is left
			// open.
			JdbcUtils.closeResultSet(rset);
		}
		
	}
	
	/**
	 * Looks up the display label for the FORMATRIB value in the data dictionary option tables, to
	 * name it in the Refis error; when no option matches it returns "Não Encontrado".
	 */
	private String getDescrFormaTrib(DynamicVO empVO, JdbcWrapper jdbc) throws Exception {
		
		NativeSql queDescrFormaTrib = new NativeSql(jdbc);
		queDescrFormaTrib.appendSql("SELECT OPC.OPCAO  ");
		queDescrFormaTrib.appendSql("FROM TDDOPC OPC, TDDCAM CAM  ");
		queDescrFormaTrib.appendSql("WHERE OPC.NUCAMPO = CAM.NUCAMPO ");
		queDescrFormaTrib.appendSql("AND CAM.NOMECAMPO = 'FORMATRIB' ");
		queDescrFormaTrib.appendSql("AND OPC.VALOR = :FORMATRIB");
		queDescrFormaTrib.setNamedParameter("FORMATRIB", empVO.asInt("FORMATRIB"));
		
		ResultSet rset = null;
		try {
			rset = queDescrFormaTrib.executeQuery();
			if (rset.next()) {
				return rset.getString("OPCAO");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		
		return "Não Encontrado";
	}
	
	private void validaOptanteRefiz(DynamicVO empresaVO, JdbcWrapper jdbc) throws Exception {
		
		// The check searches for the value inside the text "1-2-3-4-6-8-9". With OPTREFIS set to
		// S, a FORMATRIB of 3 is found and rejected, while 5 or 7 are not found and pass.
		if ("S".equals(StringUtils.getNullAsEmpty(empresaVO.asString("OPTREFIS"))) && "1-2-3-4-6-8-9".indexOf(String.valueOf(empresaVO.asInt("FORMATRIB"))) > -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01536", new Exception(I18nServerSideBundle.getString("msgValidaTribOptanteRefis", EmpresaContabilidadeListener.class, getDescrFormaTrib(empresaVO, jdbc))));
		}
		
	}

}
