/*
 * Validates accounting-company records before they are inserted or updated, and on insert can copy
 * a chart of accounts into the new company. Both before-hooks normalize three dates, then call
 * validation, which uses validate to throw a localized MGEModelException when a rule fails. Later
 * checks cover the mask, plan ownership, SCP links and the Refis option. A session property read
 * in both beforeInsert and afterInsert selects a source company: beforeInsert copies its mask onto
 * the new row, and afterInsert clones its TCBPLA accounts under fresh codes. Whenever CODEMPPLACTA
 * points to another company, the mask is always taken from that company.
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Listener para implementar regras para a EmpresaContabilidade.
 * 
 */
public class EmpresaContabilidadeListener extends PersistenceEventAdapter {
    private static final Logger logger = Logger.getLogger(EmpresaContabilidadeListener.class);
    private static final long serialVersionUID = 1L;
    private static final String FIELD_MASCCTA = "MASCCTA";
    private static final String FIELD_CODEMPPLACTA = "CODEMPPLACTA";
    /**
     * Not a column: it is a session property key read through JapeSession. When it holds a company
     * code, that company's mask and accounts are copied to a company that is its own plan holder.
     */
    private static final String FIELD_EMPCOPPLA = "br.com.meldaria.modelcore.dwfdata.listeners.tcb.EmpresaContabilidadeListener.EMPCOPPLA";
    private static final String FIELD_CODEMP = "CODEMP";

    /**
     * Entity name used for primary-key lookups of companies, both the source of a copied plan and
     * the holder of a shared plan.
     */
    private static final String INS_TCBEMP = "EmpresaContabilidade";

    /**
     * Valida a empresa e o plano de contas informado, herdando a máscara de contas da empresa de origem do plano
     */
    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        DynamicVO empresaVO = (DynamicVO) event.getVo();
        // Dates are normalized by ContabilidadeUtils before validation compares them with each
        // other.
        ContabilidadeUtils.convertToOnlyDate(empresaVO, "REFERENCIA");
        ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTINICPERCTB");
        ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTFIMPERCTB");
        // Mask-change check is off on insert, because there is no earlier mask to protect.
        this.validation(empresaVO, false, event.getJdbcWrapper());
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal empCopPla = JapeSession.getPropertyAsBigDecimal(FIELD_EMPCOPPLA);
        // Copying from the session source company applies only when the new company holds its own
        // plan (CODEMP equals CODEMPPLACTA), for example 5 and 5.
        if ((null != empCopPla) && (empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaVO.asBigDecimal(FIELD_CODEMPPLACTA)))) {
            DynamicVO empresaParaCopiar = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(INS_TCBEMP, empCopPla);
            empresaVO.setProperty(FIELD_MASCCTA, empresaParaCopiar.asString(FIELD_MASCCTA));
        }
        BigDecimal empresaPlanoDeContas = empresaVO.asBigDecimal(FIELD_CODEMPPLACTA);
        // The company uses another company's plan, for example CODEMP 5 with CODEMPPLACTA 2. That
        // company must already have accounts, and its mask replaces whatever mask was typed.
        if (!empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaPlanoDeContas)) {
            JdbcWrapper jdbc = null;
            try {
                jdbc = entityFacade.getJdbcWrapper();
                NativeSql existePlanoDeContas = new NativeSql(jdbc);
                existePlanoDeContas
                        .appendSql("select CODCTACTB from TCBPLA where CODCTACTB<>0 and CODEMP=:EMP_ORIGEM");
                existePlanoDeContas.setNamedParameter("EMP_ORIGEM", empresaPlanoDeContas);
                // An empty result means company 2 has no account other than code 0, so the insert
                // is refused with erroEmpresaNaoPossuePlanoDeContas.
                validate(existePlanoDeContas.executeQuery().next(), "erroEmpresaNaoPossuePlanoDeContas");

                DynamicVO empresaParaCopiar = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(INS_TCBEMP,
                        empresaPlanoDeContas);
                empresaVO.setProperty(FIELD_MASCCTA, empresaParaCopiar.asString(FIELD_MASCCTA));
            } catch (Exception e) {
                // Any failure here, including the validate exception, is rethrown through
                // MGEModelException.throwMe.
                MGEModelException.throwMe(e);
            } finally {
                // This wrapper comes from the facade, not the event, so it is closed here.
                JdbcWrapper.closeSession(jdbc);
            }
        }
        this.validaSociedadeCotaParticipacao(empresaVO);

        validaOptanteRefiz(empresaVO, event.getJdbcWrapper());
    }

    @Override
    public void afterInsert(final PersistenceEvent event) throws Exception {
        // Runs after the row exists. It clones every account of the session source company with
        // CODCTACTB other than 0, under the same condition as beforeInsert.
        BigDecimal empCopPla = JapeSession.getPropertyAsBigDecimal(FIELD_EMPCOPPLA);
        DynamicVO empresaVO = (DynamicVO) event.getVo();
        if ((null != empCopPla) && (empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaVO.asBigDecimal(FIELD_CODEMPPLACTA)))) {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            logger.info(String.format("Preparando para copiar plano de contas de %1s para %2s", empCopPla,
                    empresaVO.asBigDecimal(FIELD_CODEMP)));
            JdbcWrapper jdbc = null;
            try {
                jdbc = entityFacade.getJdbcWrapper();
                NativeSql maxQuery = new NativeSql(jdbc);
                // The offset is the highest code in the whole table plus one, so cloned codes
                // cannot collide. If MAX is 500, the offset is 501 and source account 10 becomes
                // 511.
                maxQuery.appendSql("select MAX(CODCTACTB)+1 as MAX from TCBPLA");
                ResultSet resultSet = maxQuery.executeQuery();
                if (resultSet.next()) {
                    BigDecimal max = resultSet.getBigDecimal("MAX");
                    NativeSql sql = new NativeSql(jdbc);
                    sql.appendSql("insert into TCBPLA(CODCTACTB,");
                    sql.appendSql("  CODEMP,");
                    sql.appendSql("  CTACTB,");
                    sql.appendSql("  GRAU,");
                    sql.appendSql("  DESCRCTA,");
                    sql.appendSql("  ANALITICA,");
                    sql.appendSql("  CENCUSOBRIG,");
                    sql.appendSql("  CONVSALDOMOEDA,");
                    sql.appendSql("  DTBASECONVMOEDA,");
                    sql.appendSql("  CODCTACTBPAI,ATIVA)");
                    sql.appendSql("  select CODCTACTB + :MAXCTA,");
                    sql.appendSql("    :EMP_DESTINO,");
                    sql.appendSql("    CTACTB,");
                    sql.appendSql("    GRAU,");
                    sql.appendSql("    DESCRCTA,");
                    sql.appendSql("    ANALITICA,");
                    sql.appendSql("    CENCUSOBRIG,");
                    sql.appendSql("    CONVSALDOMOEDA,");
                    sql.appendSql("    DTBASECONVMOEDA,");
                    sql.appendSql("    CODCTACTBPAI +");
                    // Parent links are shifted by the same offset, so the hierarchy is preserved:
                    // a parent of 3 becomes 504. A parent of -999999999 is kept unchanged.
                    sql.appendSql("    case CODCTACTBPAI when -999999999 then 0 else :MAXCTA end,");
                    sql.appendSql("    ATIVA");
                    sql.appendSql("    from TCBPLA");
                    sql.appendSql("    where CODCTACTB<>0 and CODEMP=:EMP_ORIGEM");
                    sql.setNamedParameter("EMP_ORIGEM", empCopPla);
                    // CODEMPPLACTA equals CODEMP here by the guard above, so the clones belong to
                    // the new company.
                    sql.setNamedParameter("EMP_DESTINO", empresaVO.asBigDecimal(FIELD_CODEMPPLACTA));
                    sql.setNamedParameter("MAXCTA", max);
                    sql.executeUpdate();
                }
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        DynamicVO empresaVO = (DynamicVO) event.getVo();
        DynamicVO empresaVOOld = (DynamicVO) event.getOldVO();
        ModifingFields fields = event.getModifingFields();
        ContabilidadeUtils.convertToOnlyDate(empresaVO, "REFERENCIA");
        ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTINICPERCTB");
        ContabilidadeUtils.convertToOnlyDate(empresaVO, "DTFIMPERCTB");
        
        // The mask rule runs only when MASCCTA is part of this update.
        boolean modificandoMascara = event.getModifingFields().isModifing(FIELD_MASCCTA);
        validation(empresaVO, modificandoMascara, event.getJdbcWrapper());

        if (fields.isModifing(FIELD_CODEMPPLACTA)) {
            // The old plan is checked only when there was a previous nonzero plan company and the
            // value really changes. Setting the plan for the first time, from 0, is never blocked.
            if ((empresaVOOld.asInt(FIELD_CODEMPPLACTA) != 0)
                    && (empresaVOOld.asBigDecimalOrZero(FIELD_CODEMPPLACTA)
                            .compareTo(empresaVO.asBigDecimalOrZero(FIELD_CODEMPPLACTA)) != 0))
                accountPlanTransactionValidator(empresaVOOld);
        }

        if (fields.isModifing("TPOEMPRESA")) {
            this.validaSociedadeCotaParticipacao(empresaVO);
        }

        if (fields.isModifing("FORMATRIB") || fields.isModifing("OPTREFIS")) {
            validaOptanteRefiz(empresaVO, event.getJdbcWrapper());
        }
    }

    /**
     * Receives the old VO, so it counts TCBLAN entries of the plan company being replaced.
     */
    private void accountPlanTransactionValidator(final DynamicVO empresaVO) throws Exception {
        BigDecimal qtdLancamento = BigDecimalUtil.getValueOrZero(
                NativeSql.getBigDecimal("COUNT(1)", "TCBLAN", "CODEMP= ? ",
                        new Object[] { empresaVO.asBigDecimal(FIELD_CODEMPPLACTA) }));

        // One entry or more raises CORE_E06413 and blocks the plan change.
        if (qtdLancamento.compareTo(BigDecimal.ZERO) == 1) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06413",
                    new Exception("Existem Movimentacoes para a empresa = " + empresaVO.asInt(FIELD_CODEMPPLACTA)
                            + ". Somente empresas sem movimentacao podem ter o seu plano de contas alterado."));
        }
    }

	// Implementa as validações que são necessárias tanto no beforeInsert quanto no
	// beforeUpdate
    private void validation(final DynamicVO empresaVO, boolean modificandoMascara, JdbcWrapper jdbc) throws Exception {
		// Validação do Rateio
        BigDecimal rateio = empresaVO.asBigDecimal("PERCRATEIO");
        // A null PERCRATEIO skips the check. Otherwise it must be from 0 to 100 inclusive, so 100
        // passes and 100.01 fails.
        if (rateio != null) {
            validate((rateio.compareTo(new BigDecimal(100)) != 1) && (rateio.compareTo(BigDecimal.ZERO) >= 0), "erroRateio");
        }

		// Validação do Inicio do Periodo Contábil e do Fim do Periodo Contábil
        Timestamp inicioPeriodoContabil = empresaVO.asTimestamp("DTINICPERCTB");
        Timestamp fimPeriodoContabil = empresaVO.asTimestamp("DTFIMPERCTB");
        Timestamp dataAberturaEmpresa = empresaVO.asTimestamp("DTABERTURA");
        Timestamp referencia = empresaVO.asTimestamp("REFERENCIA");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dataAberturaEmpresa);
        // Field 5 is Calendar.DAY_OF_MONTH, so the limit is the first day of the opening month. An
        // opening on the 17th of a month still allows a period start on the 1st of that month.
        calendar.set(5, 1);

        validate(inicioPeriodoContabil.compareTo(calendar.getTime()) >= 0, "erroValidacaoInicioPeriodoContabil");
        // The end may equal the start, which allows a one-day period.
        validate(fimPeriodoContabil.compareTo(inicioPeriodoContabil) >= 0, "erroValidacaoFimPeriodoContabil");

		// Validação da Referencia
        if (referencia != null) {
            validate((referencia.compareTo(inicioPeriodoContabil) >= 0) && (referencia.compareTo(fimPeriodoContabil) <= 0),
                    "erroValidacaoDataReferencia");

            calendar.setTime(referencia);
            // Reference must also fall on the first day of a month, again using field 5
            // (DAY_OF_MONTH).
            validate(calendar.get(5) == 1, "erroDiaReferencia");
        }

		// Validação do Numero do Lote Manual
        BigDecimal inicioNumeroLote = empresaVO.asBigDecimal("NROLOTEMNUALINI");
        BigDecimal fimNumeroLote = empresaVO.asBigDecimal("NROLOTEMNUALFIM");

        if ((inicioNumeroLote != null) && (fimNumeroLote != null)) {
            // Strictly greater: a manual lot range from 10 to 10 is rejected. When either bound is
            // null, no check is made.
            validate(fimNumeroLote.compareTo(inicioNumeroLote) == 1, "erroFimNumeroLoteManual");
        }

		// Validação do Permite Alteração/Exclusão quando Compartilhado
        boolean permiteAlteracaoQuandoCompartilhado = "S".equals(NativeSql.getString("PERALTQDCOM", "TCBEMP", "CODEMP = ?", new Object[] { empresaVO.asBigDecimalOrZero("CODEMPPLACTA") }));
        // PERALTQDCOM is read from the company that owns the plan. A missing row or a value other
        // than "S" counts as not allowed.
        boolean empresaPodeTerPlanoProprio = empresaVO.asBigDecimal(FIELD_CODEMP).equals(empresaVO.asBigDecimal(FIELD_CODEMPPLACTA));
        
        // Only companies sharing another company's plan need the owner's permission.
        if (!empresaPodeTerPlanoProprio)
        	validate(permiteAlteracaoQuandoCompartilhado, "erroValidacaoPermiteAlteracaoQuandoCompartilhado");

        if (modificandoMascara)
        	validaAlteracaoMascara(empresaVO, jdbc);
    }

    /**
     * Looks up the message for exceptionKey in the server-side bundle, logs it, and throws it
     * registered as CORE_E01533. A true check returns silently.
     */
    private void validate(boolean check, String exceptionKey) throws Exception {
        if (!check) {
            String msg = I18nServerSideBundle.getString(exceptionKey, EmpresaContabilidadeListener.class);
            logger.error(msg);
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01533", new MGEModelException(msg));
        }
    }
    
    /**
     * Quando TPOEMPRESA não for 1, não permite a gravação se existir SCP vinculada à empresa
     * @param empresaVO
     * @throws Exception 
     */
    private void validaSociedadeCotaParticipacao(DynamicVO empresaVO) throws Exception {
    	// A null TPOEMPRESA is treated like any type other than 1, so the SCP check runs.
    	if (empresaVO.asBigDecimal("TPOEMPRESA") == null || empresaVO.asBigDecimal("TPOEMPRESA").compareTo(BigDecimal.ONE) != 0) {
    		JdbcWrapper jdbc = null;
        	NativeSql sqlValida = null;
        	ResultSet rsetValida = null;
        	
        	try {
        		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        		sqlValida = new NativeSql(jdbc);
        		// The query text is loaded through loadSql, and the first column of its first row
        		// is read as a count.
        		sqlValida.loadSql(this.getClass(), "queSociedadeCotaParticipacao.sql");
        		sqlValida.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
        		rsetValida = sqlValida.executeQuery();
        		// A positive count of linked SCPs blocks the save with CORE_E01534.
        		if(rsetValida.next() && rsetValida.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0) {
        			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01534", new Exception(I18nServerSideBundle.getString("possuiScpVinculada", EmpresaContabilidadeListener.class)));
        		}
        		rsetValida.close();
			} finally {
        		NativeSql.releaseResources(sqlValida);
        		JdbcUtils.closeResultSet(rsetValida);
        		JdbcWrapper.closeSession(jdbc);
        	}
		}
    }
    
    /**
     * Impede a alteração da máscara quando a empresa ou a empresa do plano já possui plano de contas.
     * @param empVO
     * @throws Exception
     */
    private void validaAlteracaoMascara(DynamicVO empVO, JdbcWrapper jdbc) throws Exception {
    	// Matches a nonzero account for either the company itself or its plan holder. One row is
    	// enough to reject the mask change with CORE_E01535.
    	NativeSql queTemPlanoContas = new NativeSql(jdbc);
		queTemPlanoContas.appendSql("SELECT 1 ");
		queTemPlanoContas.appendSql("FROM TCBPLA PLA ");
		queTemPlanoContas.appendSql("WHERE (PLA.CODEMP = :CODEMP ");
		queTemPlanoContas.appendSql("OR PLA.CODEMP = :CODEMPPLACTA) ");
		queTemPlanoContas.appendSql("AND PLA.CODCTACTB <> 0 ");
		queTemPlanoContas.setNamedParameter("CODEMP", empVO.asBigDecimal("CODEMP"));
		queTemPlanoContas.setNamedParameter("CODEMPPLACTA", empVO.asBigDecimal("CODEMPPLACTA"));

		ResultSet rset = null;
		
		try {
			rset = queTemPlanoContas.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01535", new Exception(I18nServerSideBundle.getString( "msgMascaraNaoPodeSerAlterada", EmpresaContabilidadeListener.class, empVO.asBigDecimal("CODEMP"))));
			}
		} finally {
			// Only the ResultSet is closed, because the wrapper belongs to the caller.
			JdbcUtils.closeResultSet(rset);
		}
	}

    /**
     * Resolves the display label of the FORMATRIB value from the field-option tables, used only to
     * fill the Refis error message.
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

			// If no option is registered for the value, a fixed "Não Encontrado" text is used
			// instead of failing.
			if (!rset.next())
				return "Não Encontrado";
			
			return rset.getString("OPCAO");
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}
    
    /**
     * Caso o usuário informe uma forma de tributação que não seja compatível
     * com o uso de optante pelo refis.
     * @param empresaVO
     * @param jdbc
     * @throws Exception
     */
    private void validaOptanteRefiz(DynamicVO empresaVO, JdbcWrapper jdbc) throws Exception {
    	// The check is a substring search. Forms 1, 2, 3, 4, 6, 8 and 9 are rejected when OPTREFIS
    	// is "S", while 5 and 7 pass. A null OPTREFIS becomes empty and never matches.
    	if ("S".equals(StringUtils.getNullAsEmpty(empresaVO.asString("OPTREFIS"))) &&
    		"1-2-3-4-6-8-9".indexOf(String.valueOf(empresaVO.asInt("FORMATRIB"))) > -1) {
    		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01536",
                    new Exception(I18nServerSideBundle.getString("msgValidaTribOptanteRefis", EmpresaContabilidadeListener.class, new Object[] { getDescrFormaTrib(empresaVO, jdbc) })));
    	}
    }
}
