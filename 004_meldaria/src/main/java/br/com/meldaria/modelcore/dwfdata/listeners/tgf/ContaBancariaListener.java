/*
 * Validates bank account records before they are inserted, updated or deleted, and after a change
 * keeps linked data in step: the partner's CTAADIANT flag, the company's Pix columns in TGFEMP and
 * the TGFCONTROLEDIHBA control table. The before-callbacks throw a registered PersistenceException
 * to reject a save, often after native queries on TSICTA, TGFSBC, TGFMBC and TGFFIN. The
 * after-callbacks register commit listeners that refresh internal scheduled jobs, so a rolled-back
 * transaction refreshes nothing. Pix PDV setup is checked in verificaEmpresa before a save and
 * copied to the company by atualizaCamposPixEmpresa after it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.FinderException;

/**
 * Holds no fields; every callback works only from the event's VO, its modified-field set, its
 * JdbcWrapper and JapeSession properties.
 */
public class ContaBancariaListener extends PersistenceEventAdapter {

	/**
	 * Runs three steps in order: marks the linked partner with CTAADIANT "S" when CODPARC is
	 * nonzero, queues the Pix job refresh, and copies the Pix settings to the company only when
	 * UTILIZAPIXPDV is true.
	 */
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
        
		DynamicVO novaContaVO = (DynamicVO) event.getVo();

        if (novaContaVO.asInt("CODPARC") != 0) {
            this.alterarContaNoParceiro(novaContaVO.asBigDecimal("CODPARC"), "S");
        }
        
        // Only registers a commit listener, so the jobs are refreshed after this transaction
        // succeeds and not at all if it rolls back.
        refreshJob();
        
        // Atualiza os campos Pix da empresa na tabela TGFEMP para uso no PDV
        if (novaContaVO.asBoolean("UTILIZAPIXPDV")) {
        	atualizaCamposPixEmpresa(novaContaVO, event);
        }
    }

	/**
	 * Mirrors afterInsert for removal: the linked partner gets CTAADIANT "N" and the same jobs are
	 * queued for refresh after commit.
	 */
	@Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (vo.asInt("CODPARC") != 0) {
            this.alterarContaNoParceiro(vo.asBigDecimal("CODPARC"), "N");
        }
        refreshJob();
    }

	/**
	 * The job refresh is queued on every update. The Pix copy needs both a change in one of the
	 * eight listed fields and the flag being true after the update, so switching UTILIZAPIXPDV off
	 * does not rewrite TGFEMP.
	 */
	@Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO novaContaVO = (DynamicVO) event.getVo();
        ModifingFields modField = event.getModifingFields();
        refreshJob();
        
        // Atualiza os campos Pix da empresa na tabela TGFEMP para uso no PDV
        if ((modField.isModifing("CODEMP") || modField.isModifing("CODBCO") || modField.isModifing("CHAVEPIX") || modField.isModifing("CHAVEAPIPIX") || 
        		modField.isModifing("IDCLIPIX") || modField.isModifing("SENCLIPIX") || modField.isModifing("UTILIZAPIXPDV") || modField.isModifing("CODPARC")) 
        		&& novaContaVO.asBoolean("UTILIZAPIXPDV")) {
			atualizaCamposPixEmpresa(novaContaVO, event);
        }
        
        // Fires only when STATUSAPI moves to "S" in this update; saving a record that already had
        // "S" inserts no control row and queues no EDI job refresh.
        if(modField.isModifing("STATUSAPI") && "S".equals(modField.getNewValue("STATUSAPI"))) {
        	insereRegistroAlteracaoContaEDI(novaContaVO, event);
            refreshJobProcessaBoletosEDIEnvioMS();
        }
    }

	/**
	 * Runs the shared field checks first, so a record with invalid data is rejected before any
	 * copy reset or API occurrence is created.
	 */
	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		
        validacoesBasicas(event);

        DynamicVO vo = (DynamicVO) event.getVo();
        
        // When the session marks the insert as a record copy, these values are cleared and both
        // balances set to zero so the new account does not inherit them from the source.
        if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
        	
			vo.setProperty("PJBCRED", null);
			vo.setProperty("PJBCHAVE", null);
			vo.setProperty("SALDOBCO", BigDecimalUtil.ZERO_VALUE);
			vo.setProperty("SALDOREAL", BigDecimalUtil.ZERO_VALUE);
			vo.setProperty("DTIMPLANT", null);
			vo.setProperty("CONVENIO", null);
			vo.setProperty("VARIACAO", null);
			vo.setProperty("CARTEIRA", null);
			vo.setProperty("REMBCO", null);
			
		}

        // An API occurrence is created on insert whenever IDAPIBANCO is set and STATUSAPI is "S",
        // with no TIPOBOLETO or TIPOAPIBOLETO condition as in beforeUpdate.
        if (vo.asBigDecimal("IDAPIBANCO") != null && "S".equals(vo.asString("STATUSAPI"))) {
            ApiBancosHelper.criaOcorrencia(vo);
        }
        verificaEmpresa(vo, event);
    }

    /**
     * Sets CTAADIANT on the Parceiro whose key is codParc, writing through the entity with
     * setValueObject. The ValidarIE session flag is set to false before the partner is loaded and
     * saved. When the session holds any value under "retirar.associacao.conta.bancaria", the
     * partner is loaded but left unchanged.
     */
    private void alterarContaNoParceiro(BigDecimal codParc, String ctaAdiant) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JapeSession.getCurrentSession();
        JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.FALSE);
        PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[]{codParc});
        DynamicVO parcVO = (DynamicVO) parceiroEntity.getValueObject();
        if (JapeSession.getProperty("retirar.associacao.conta.bancaria") == null) {
            parcVO.setProperty("CTAADIANT", ctaAdiant);
            parceiroEntity.setValueObject((EntityVO)parcVO);
        }
    }

    /**
     * Order matters: field checks, then the descredenciation confirmation, which may cancel the
     * whole update, then API defaults, currency guard, partner swap, CODEMP guard and finally the
     * Pix PDV company check.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validacoesBasicas(event);
        ModifingFields modField = event.getModifingFields();
        DynamicVO novaContaVO = (DynamicVO) event.getVo();

        if(isDescredenciarConta(modField, novaContaVO)) {
            this.descredenciarConta(novaContaVO);
        }

        if(modField.isModifing("IDAPIBANCO")) {
        	setValoresDefaultApiBanco(novaContaVO);
            // On update the occurrence is created only for IDAPIBANCO set, STATUSAPI "S",
            // TIPOBOLETO "R" and TIPOAPIBOLETO "B", and only when IDAPIBANCO itself changed.
            if (novaContaVO.asBigDecimal("IDAPIBANCO") != null && "S".equals(novaContaVO.asString("STATUSAPI")) && "R".equals(novaContaVO.asString("TIPOBOLETO")) && "B".equals(novaContaVO.asString("TIPOAPIBOLETO"))) {
                ApiBancosHelper.criaOcorrencia(novaContaVO);
            }
		}
        
        // Applies the defaults whenever TIPOBOLETO is "R", even with no change to it; the helper
        // still acts only when its own four conditions hold.
        if (modField.isModifing("TIPOAPIBOLETO") || "R".equals(novaContaVO.asString("TIPOBOLETO"))) {
        	setValoresDefaultApiBanco(novaContaVO);
		}
        
        // A currency change is refused if TGFSBC has a row for this account with a nonzero
        // SALDOREAL or SALDOBCO, or if TGFMBC has any row for it; the tab in the SQL text is just
        // whitespace.
        if (modField.isModifing("CODMOEDA")) {
            NativeSql nativeSqlSaldoBancario = new NativeSql(event.getJdbcWrapper());
            nativeSqlSaldoBancario.appendSql("SELECT 1 FROM TGFSBC WHERE CODCTABCOINT = :CODCTABCOINT\tAND (SALDOREAL <> 0 OR SALDOBCO <> 0)");
            nativeSqlSaldoBancario.setNamedParameter("CODCTABCOINT", novaContaVO.asBigDecimalOrZero("CODCTABCOINT"));
            
            if (nativeSqlSaldoBancario.executeQuery().next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01072", new PersistenceException(
                        "Moeda não pode ser alterada em Contas que já tenham movimento."));
            }
            
            NativeSql nativeSqlMovimentoBancario = new NativeSql(event.getJdbcWrapper());
            nativeSqlMovimentoBancario.appendSql("SELECT 1 FROM TGFMBC WHERE CODCTABCOINT = :CODCTABCOINT");
            nativeSqlMovimentoBancario.setNamedParameter("CODCTABCOINT", novaContaVO.asBigDecimalOrZero("CODCTABCOINT"));
            
            if (nativeSqlMovimentoBancario.executeQuery().next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01073", new PersistenceException("Moeda não pode ser alterada em Contas que já tenham movimento"));
            }
        }

        // Moves the partner link: for CODPARC 10 changed to 20, partner 10 gets CTAADIANT "N" and
        // partner 20 gets "S"; for 10 changed to 0, only partner 10 is updated.
        if (modField.isModifing("CODPARC")) {

            if (BigDecimalUtil.getValueOrZero((BigDecimal) modField.getOldValue("CODPARC")).intValue() > 0) {
                this.alterarContaNoParceiro((BigDecimal) modField.getOldValue("CODPARC"), "N");
            }

            if (novaContaVO.asInt("CODPARC") != 0) {
                this.alterarContaNoParceiro(novaContaVO.asBigDecimal("CODPARC"), "S");
            }
        }
        
        // Blocks a company change once PJBCRED holds a non-empty value on an account with
        // TIPOBOLETO "R".
        if (modField.isModifing("CODEMP") && StringUtils.getEmptyAsNull(novaContaVO.asString("PJBCRED")) != null && "R".equals(novaContaVO.asString("TIPOBOLETO"))) {

            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01074", new PersistenceException(
                    "A Empresa não pode ser alterada. Esta conta possui credencial gerada."));
        }
        
        // Verifica se a empresa já possui conta vinculada para uso em PDV
        if (modField.isModifing("CODEMP") || modField.isModifing("UTILIZAPIXPDV")) {
        	verificaEmpresa(novaContaVO, event);
        }

    }
    
    /**
     * Enforces two rules for accounts with UTILIZAPIXPDV true: CODEMP must be nonzero, and no
     * TSICTA row for that CODEMP may already have UTILIZAPIXPDV 'S'. Accounts with the flag false
     * pass without a query.
     */
    private void verificaEmpresa(DynamicVO novaContaVO, PersistenceEvent event) throws Exception {
    	if (novaContaVO.asBoolean("UTILIZAPIXPDV") && novaContaVO.asBigDecimalOrZero("CODEMP").equals(BigDecimal.ZERO)) {
        	throw (PersistenceException) SKError.registry(TSLevel.ERROR, null, new PersistenceException(
                    "Para utilizar Pix PDV, informe uma empresa no cadastro."));
        }
            
        if (novaContaVO.asBoolean("UTILIZAPIXPDV") && !novaContaVO.asBigDecimalOrZero("CODEMP").equals(BigDecimal.ZERO)) {
        	
            NativeSql nativeSqlVerificarEmpresa = new NativeSql(event.getJdbcWrapper());
            nativeSqlVerificarEmpresa.appendSql("SELECT CODEMP FROM TSICTA WHERE CODEMP = :CODEMP AND UTILIZAPIXPDV = 'S'");
            nativeSqlVerificarEmpresa.setNamedParameter("CODEMP", novaContaVO.asBigDecimalOrZero("CODEMP"));
            
            if (nativeSqlVerificarEmpresa.executeQuery().next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, null, new PersistenceException(
                        "Esta empresa possui conta vinculada para uso em PDV."));
            }
        }
    }
   
    /**
     * Writes the account's Pix settings onto the TGFEMP row of its CODEMP. CNPJCTAPIX comes from
     * the partner's CGC_CPF when CODPARC is positive, for example CODPARC 15 reads TGFPAR where
     * "CODPARC = 15", and is written as null otherwise.
     */
    private void atualizaCamposPixEmpresa(DynamicVO novaContaVO, PersistenceEvent event) throws Exception {
    	
    	String cgcCpf = null;
    		
		if (novaContaVO.asInt("CODPARC") > 0) {
			cgcCpf = NativeSql.getString("CGC_CPF", "TGFPAR", "CODPARC = ".concat(Integer.toString(novaContaVO.asInt("CODPARC"))));
		}

    	NativeSql nativeSqlUpdateCamposPixEmpresa = new NativeSql(event.getJdbcWrapper());
        nativeSqlUpdateCamposPixEmpresa.appendSql("UPDATE TGFEMP SET BANCOPIXCHECKOUT = :BANCOPIXCHECKOUT, APIKEYPIXCHECKOUT = :APIKEYPIXCHECKOUT, "
        		+ "CLIENTSECRETPIXCHECKOUT = :CLIENTSECRETPIXCHECKOUT, CLIENTIDPIXCHECKOUT = :CLIENTIDPIXCHECKOUT, CHAVEPIXCHECKOUT = :CHAVEPIXCHECKOUT, CNPJCTAPIX = :CNPJCTAPIX");
        nativeSqlUpdateCamposPixEmpresa.appendSql(" WHERE CODEMP = :CODEMP");
        nativeSqlUpdateCamposPixEmpresa.setNamedParameter("BANCOPIXCHECKOUT", novaContaVO.asBigDecimalOrZero("CODBCO"));
        nativeSqlUpdateCamposPixEmpresa.setNamedParameter("APIKEYPIXCHECKOUT", novaContaVO.asString("CHAVEAPIPIX"));
        nativeSqlUpdateCamposPixEmpresa.setNamedParameter("CLIENTSECRETPIXCHECKOUT", novaContaVO.asString("SENCLIPIX"));
        nativeSqlUpdateCamposPixEmpresa.setNamedParameter("CLIENTIDPIXCHECKOUT", novaContaVO.asString("IDCLIPIX"));
        nativeSqlUpdateCamposPixEmpresa.setNamedParameter("CHAVEPIXCHECKOUT", novaContaVO.asString("CHAVEPIX"));
        nativeSqlUpdateCamposPixEmpresa.setNamedParameter("CNPJCTAPIX", cgcCpf);
        nativeSqlUpdateCamposPixEmpresa.setNamedParameter("CODEMP", novaContaVO.asBigDecimalOrZero("CODEMP"));
        nativeSqlUpdateCamposPixEmpresa.executeUpdate();
        
	}

	/**
	 * Adds one TGFCONTROLEDIHBA row holding the account code; any failure is rethrown as a
	 * PersistenceException and the statement's resources are released either way.
	 */
	private void insereRegistroAlteracaoContaEDI(DynamicVO novaContaVO, PersistenceEvent event) throws Exception {
		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		try {
			sql.appendSql("INSERT INTO TGFCONTROLEDIHBA (CODCTABCOINT) VALUES (:CODIGOCONTA)");
			sql.setNamedParameter("CODIGOCONTA", novaContaVO.asBigDecimalOrZero("CODCTABCOINT"));
			sql.executeUpdate();
		} catch (Exception e) {
			PersistenceException.throwMe(e);
		} finally {
			NativeSql.releaseResources(sql);
		}
	}
	
    private boolean isContaCorrente(DynamicVO novaContaVO) {
        return "C".equals(novaContaVO.asString("CLASSE"));
    }

    /**
     * Decides whether the update should descredenciate the account. All rules need IDAPIBANCO set
     * and STATUSAPI "S". Then it is true for TIPOBOLETO going from "R" to "A" or "P", for
     * TIPOAPIBOLETO going from "B" to "R", or for ATIVA set to "N" from any non-null value.
     * Example: TIPOBOLETO "R" to "X" alone gives false.
     */
    private boolean isDescredenciarConta(ModifingFields modField, DynamicVO novaContaVO) throws Exception {
        if (novaContaVO.asBigDecimal("IDAPIBANCO") != null && "S".equals(novaContaVO.asString("STATUSAPI"))) {

            if (modField.isModifing("TIPOBOLETO") && modField.getOldValue("TIPOBOLETO") != null
                    && modField.getNewValue("TIPOBOLETO") != null) {
                String oldValue = modField.getOldValue("TIPOBOLETO").toString();
                String newValue = modField.getNewValue("TIPOBOLETO").toString();

                if ("R".equals(oldValue) && !"R".equals(newValue) && ("A".equals(newValue) || "P".equals(newValue))) {
                    return true;
                }
            }

            if (modField.isModifing("TIPOAPIBOLETO") && modField.getOldValue("TIPOAPIBOLETO") != null
                    && modField.getNewValue("TIPOAPIBOLETO") != null) {
                String oldValue = modField.getOldValue("TIPOAPIBOLETO").toString();
                String newValue = modField.getNewValue("TIPOAPIBOLETO").toString();

                if ("B".equals(oldValue) && !"B".equals(newValue) && "R".equals(newValue)) {
                    return true;
                }
            }

            if (modField.isModifing("ATIVA") && modField.getOldValue("ATIVA") != null
                    && "N".equals(modField.getNewValue("ATIVA"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Forces EMITEBOLETA "S", NOSSONUMATIVO "N" and TIPMODNOSSNUM "D", but only for an active
     * account with IDAPIBANCO set, STATUSAPI "S" and TIPOAPIBOLETO "B"; otherwise the VO is left
     * as is.
     */
    private void setValoresDefaultApiBanco(DynamicVO vo) throws Exception {
        if (vo.asBigDecimal("IDAPIBANCO") != null && "S".equals(vo.asString("STATUSAPI")) && "S".equals(vo.asString("ATIVA")) && "B".equals(vo.asString("TIPOAPIBOLETO"))) {
        	vo.setProperty("EMITEBOLETA", "S");
        	vo.setProperty("NOSSONUMATIVO", "N");
        	vo.setProperty("TIPMODNOSSNUM", "D");        	
        }
    }

    /**
     * Shared by beforeInsert and beforeUpdate. The checks run in a fixed order and the first one
     * that fails throws its own registered error code, so later checks are not reached.
     */
    private void validacoesBasicas(PersistenceEvent event) throws Exception {

        DynamicVO novaContaVO = (DynamicVO) event.getVo();
        
        if(novaContaVO.asInt("NUMCHEQ") < 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01075", new PersistenceException(
                    "Número do último cheque deve ser maior ou igual a zero!"));
        }

        // When CODCTABCOINTREM is filled, all four local sequence fields, SEQREM, REMFINAL,
        // SEQREM2 and REMFINAL2, must be zero.
        if (novaContaVO.asInt("CODCTABCOINTREM") != 0) {

            if (novaContaVO.asInt("SEQREM") != 0) {

                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01079", new PersistenceException(
                        "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Sequência remessa'."));
            }

            if (novaContaVO.asInt("REMFINAL") != 0) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01078", new PersistenceException(
                        "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Máx.p/Seq.Remessa'."));
            }

            if (novaContaVO.asInt("SEQREM2") != 0) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01077", new PersistenceException(
                        "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Seq.Remessa Alternativa'."));
            }

            if (novaContaVO.asInt("REMFINAL2") != 0) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01076", new PersistenceException(
                        "Quando o campo 'Conta p/controlar a seq.de remessa' estiver preenchido não é permitido informar valores no campo 'Nro Máx.p/Seq.Remessa Alternativa'."));
            }
        }

        if (novaContaVO.asInt("VLRMINBOLETA") < 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01080",new PersistenceException("Valor Mín.Boleta não pode ser menor que zero."));
        }

        if ("S".equals(novaContaVO.asString("EXCLUSIVA")) && novaContaVO.asInt("CODEMP") == 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01081", new PersistenceException(
                    "Conta exclusiva precisa da empresa informada."));
        }

        if (novaContaVO.asInt("CODBCO") == 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01082", new PersistenceException(
                    "O banco deve ser informado."));
        }

        if (StringUtils.isEmpty(novaContaVO.asString("CODAGE"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01083", new PersistenceException(
                    "A agência deve ser informada."));
        }

        // The agency must exist under the composite key of CODAGE and CODBCO; a FinderException
        // from the lookup becomes the "agency does not belong to this bank" error.
        try {
            EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(
                "AgenciaBancaria", new Object[]{
                    novaContaVO.asString("CODAGE"),
                    novaContaVO.asBigDecimal("CODBCO")
                });
        }catch(FinderException e) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01084", new PersistenceException(
                    "Esta agência não pertence a este banco."));
        }

        if (StringUtils.isEmpty(novaContaVO.asString("CODCTABCO"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01085", new PersistenceException(
                    "A Conta Bancária deve ser informada."));
        }

        // Looks for another account of CLASSE 'Z' already tied to the same CODOPEREXCL, excluding
        // this account's own CODCTABCOINT so re-saving the same account passes.
        if (novaContaVO.asInt("CODOPEREXCL") != 0) {
            BigDecimal codUsu = novaContaVO.asBigDecimal("CODOPEREXCL");
            BigDecimal codCtabCoint = novaContaVO.asBigDecimal("CODCTABCOINT");

            NativeSql nativeSqlContaBancaria = new NativeSql(event.getJdbcWrapper());
            nativeSqlContaBancaria.appendSql("SELECT CODCTABCOINT FROM TSICTA WHERE CODOPEREXCL = :CODUSU AND CODCTABCOINT <> :CODCTABCOINT AND CLASSE = 'Z'");
            nativeSqlContaBancaria.setNamedParameter("CODUSU", codUsu);
            nativeSqlContaBancaria.setNamedParameter("CODCTABCOINT", codCtabCoint);

            if (nativeSqlContaBancaria.executeQuery().next()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01086", new PersistenceException(
                        "Operador exclusivo (" + novaContaVO.asBigDecimal("CODOPEREXCL")
                                + "), já possui outra conta (" + codCtabCoint + ")!"));
            }
        }

        // Any nonzero CODOPEREXCL is allowed only on accounts whose CLASSE is "Z".
        if (novaContaVO.asInt("CODOPEREXCL") != 0 && !"Z".equals(novaContaVO.asString("CLASSE"))) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01087", new PersistenceException(
                    "Operador exclusivo só pode ser usado com Tipo de Conta 'Caixa (PDV)'."));
        }

        // Applies only when REMBCOMAX is set; a null REMBCO counts as zero. Example: REMBCOMAX 100
        // with REMBCO 150 compares to -1 and is rejected, while equal values pass.
        if (novaContaVO.asBigDecimal("REMBCOMAX") != null && novaContaVO.asBigDecimalOrZero("REMBCOMAX").compareTo(
                novaContaVO.asBigDecimalOrZero("REMBCO")) == -1) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01088", new PersistenceException(
                    "Número Máximo p/ Boleta não pode ser menor que Última Boleta."));
        }
        
        // The nosso número configuration is processed only when NOSSONUMATIVO is true and
        // NOSSONUMERO or MULTIPNOSSONUM is non-empty.
        if (novaContaVO.asBoolean("NOSSONUMATIVO") && (StringUtils.getEmptyAsNull(novaContaVO.asString("NOSSONUMERO")) != null || 
        		StringUtils.getEmptyAsNull(novaContaVO.asString("MULTIPNOSSONUM")) != null)) {
        	ContaBancariaHelper contaBancariaHelper = new ContaBancariaHelper(novaContaVO);
        	contaBancariaHelper.processarConfiguracaoNossoNumero();
		}
        
        // With TIPOAPIBOLETO "R" and ACEITATITULOVENCIDO "S", RECEBIMENTODIAS must be at least 1.
        if("R".equals(novaContaVO.asString("TIPOAPIBOLETO")) && "S".equals(novaContaVO.asString("ACEITATITULOVENCIDO")) && novaContaVO.asInt("RECEBIMENTODIAS") <= 0) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01089", new PersistenceException("Informar valor maior que zero para o campo \"Dias limite de recebimento\"."));
		}
    }

    /**
     * Opens the wrapper's session before running both checks; any exception, including their own
     * PersistenceException, is rethrown through PersistenceException.throwMe, so either check can
     * cancel the delete.
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {

        try {
            JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
            jdbcWrapper.openSession();

            DynamicVO vo = (DynamicVO) event.getVo();
            this.validaRegistroJaMovimentado(vo, jdbcWrapper);
            this.validaSaldoJaImplantado(vo, jdbcWrapper);

        }catch(Exception e) {
            PersistenceException.throwMe(e);
        }
    }

    /**
     * The inner joins count one row per matching TGFFIN and TGFMBC pair, so the count is nonzero
     * only when the account has rows in both tables. Example: 2 TGFFIN rows and 3 TGFMBC rows give
     * 6 and block the delete; TGFFIN rows alone give 0.
     */
    private void validaRegistroJaMovimentado(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception, SQLException, PersistenceException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(1) ");
        query.append("       FROM TSICTA a");
        query.append("       INNER JOIN TGFFIN f ");
        query.append("               ON a.CODCTABCOINT = f.CODCTABCOINT");
        query.append("       INNER JOIN TGFMBC c ");
        query.append("               ON a.CODCTABCOINT = c.CODCTABCOINT");
        query.append("       WHERE a.CODCTABCOINT = ?");

        PreparedStatement pstm = jdbcWrapper.getPreparedStatement(query.toString());
        pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODCTABCOINT"));
        ResultSet rs = pstm.executeQuery();

        if (rs.next()) {
            int qtdOs = rs.getInt(1);
            if (qtdOs > 0) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06454", new PersistenceException(
                        "Conta bancária não pode ser excluída pois já possui movimentações. Caso esta conta se encontre em desuso, desmarque a opção <strong>\"Ativa\"</strong> da aba <strong>\"Cadastros\"</strong>."));
            }
        }
    }

    /**
     * Any TGFSBC row for the account makes the count positive and blocks the delete, whatever its
     * balance values.
     */
    private void validaSaldoJaImplantado(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception, SQLException, PersistenceException {
        StringBuilder query = new StringBuilder();
        query.append("SELECT COUNT(1) ");
        query.append("       FROM TSICTA a");
        query.append("       INNER JOIN TGFSBC s ");
        query.append("               ON a.CODCTABCOINT = s.CODCTABCOINT ");
        query.append("       WHERE a.CODCTABCOINT = ?");

        PreparedStatement pstm = jdbcWrapper.getPreparedStatement(query.toString());
        pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODCTABCOINT"));
        ResultSet rs = pstm.executeQuery();

        if (rs.next()) {
            int qtdOs = rs.getInt(1);
            if (qtdOs > 0) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06455", new PersistenceException(
                        "Conta bancária não pode ser excluída pois já possui saldo implantado. Caso esta conta se encontre em desuso, desmarque a opção <strong>\"Ativa\"</strong> da aba <strong>\"Cadastros\"</strong>."));
            }
        }
    }

    /**
     * Registers one commit listener that refreshes three internal jobs, each given by its
     * EmbeddedJobID converted to a BigDecimal id.
     */
    private void refreshJob() throws Exception{
        TXManagerUtil.addOnSucessListener(new Runnable() {
            @Override
            public void run() {
                ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.REVISA_PIX_COB_COM_VENCIMENTO.intValue()));
                ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.CONSULTA_RECEBIMENTO_PIX_COM_VENCIMENTO.intValue()));
                ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.RENOVA_CERTIFICADO_AUTENTICACAO_PIX.intValue()));
            }
        });
    }

    /**
     * Same commit-time pattern as refreshJob, for the single job that looks for EDI titles to
     * send.
     */
    private void refreshJobProcessaBoletosEDIEnvioMS() throws Exception{
    	TXManagerUtil.addOnSucessListener(() -> ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.BUSCA_TITULOS_EDI_PARA_ENVIO_MS.intValue())));
    }

    /**
     * Runs only when a ServiceContext exists and has the credential-check client event registered;
     * otherwise nothing happens and the update goes on. Without the confirmation session property
     * it adds the client event and throws ServiceCanceledException, cancelling this update. Once
     * that property holds any value, ApiBancosHelper.descredenciarConta is called instead.
     */
    private void descredenciarConta(DynamicVO vo) throws Exception{
        ServiceContext ctx = ServiceContext.getCurrent();
        boolean isRegistred = ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.contas.verifica.credencias.conta");
        Object isConfirm = JapeSession.getProperty("br.com.meldaria.verifica.credencias.conta.confirmacao");

        if(ctx != null && isRegistred) {
            if (isConfirm == null) {
                ctx.addClientEvent("br.com.meldaria.contas.verifica.credencias.conta", null);
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E07108", new ServiceCanceledException());
            } else {
                ApiBancosHelper.descredenciarConta(vo);
            }
        }
    }
}
