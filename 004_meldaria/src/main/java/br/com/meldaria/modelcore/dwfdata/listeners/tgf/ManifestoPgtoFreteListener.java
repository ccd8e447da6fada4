/*
 * Validates MDF-e freight payment rows and sets their send mode. Insert reads the parent manifest:
 * with status 0, 4 or 8 the payment is marked ENVIO 'M', otherwise
 * PagamentoFreteMDFeUtils.validaInsert is called. It then clears the advance value unless INDPAG
 * is '1', and runs the bank-code and single-payment-form checks. Update and delete pass the row to
 * PagamentoFreteMDFeUtils, and update reruns only the checks whose fields changed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.mdfe.PagamentoFreteMDFeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class ManifestoPgtoFreteListener extends PersistenceEventAdapter {

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        PagamentoFreteMDFeUtils.validaUpdate(vo);
    }
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        
        DynamicVO manifestoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                "Manifesto", 
                new Object[] {
                        vo.asBigDecimal("NUVIAG"),
                        vo.asBigDecimal("SEQMDFE")
                });
        
        String status = manifestoVO.asString("STATUSMDFE");
        
        // Example: a manifest with STATUSMDFE "4" sets ENVIO to "M" and skips validaInsert, while
        // status "1" or null goes to validaInsert.
        if ("0".equals(status) || "4".equals(status) || "8".equals(status)) {
            vo.setProperty("ENVIO", "M");
        } else {
            PagamentoFreteMDFeUtils.validaInsert(vo.asBigDecimal("NUVIAG"), vo.asBigDecimal("SEQMDFE"));
        }
        
        // Any INDPAG other than "1", including null, clears VLRADIANT for this payment.
        if(!"1".equals(vo.asString("INDPAG"))) {
            validaVlrAdiant(vo);
        }
        validarCodBanco(vo);
        validarFormaPgto(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        PagamentoFreteMDFeUtils.validaDelete(vo);
        ModifingFields modifingFields = event.getModifingFields();
        if(modifingFields.isModifing("CODBANCO")){
            validarCodBanco(vo);
        }
        // A change to any of the four payment-form fields rechecks that only one form is filled.
        if(modifingFields.isModifingAny("CODBANCO,AGENCIA,CHAVEPIX,CODPARCINTPGFRE")){
            validarFormaPgto(vo);
        }
        
        // The advance is cleared only when INDPAG itself changed, and only to a value other than
        // "1".
        if (modifingFields.isModifing("INDPAG") && !"1".equals(vo.asString("INDPAG"))) {
            validaVlrAdiant(vo);
        }
    }
    /**
     * Runs a native UPDATE that sets VLRADIANT to NULL in TGFMDFCOMPGFRE for the row matching
     * NUVIAG, SEQMDFE and SEQPGFRE. The statement and JDBC session are released in finally.
     */
    private void validaVlrAdiant(DynamicVO vo) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TGFMDFCOMPGFRE ");
            sql.appendSql("SET VLRADIANT = NULL ");
            sql.appendSql("WHERE NUVIAG = :NUVIAG AND SEQMDFE = :SEQMDFE AND SEQPGFRE = :SEQPGFRE");

            sql.setNamedParameter("NUVIAG", vo.asBigDecimal("NUVIAG"));
            sql.setNamedParameter("SEQMDFE", vo.asBigDecimal("SEQMDFE"));
            sql.setNamedParameter("SEQPGFRE", vo.asBigDecimal("SEQPGFRE"));

            sql.executeUpdate();

        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }
    private void validarCodBanco(DynamicVO vo) throws Exception {
        String codBanco = vo.asString("CODBANCO");
        // Empty or null codes pass; otherwise the length must be 3 to 5 characters, so "1" fails
        // while "001" and "00123" pass.
        if(StringUtils.isNotEmpty(codBanco) && (codBanco.length() < 3 || codBanco.length() > 5)){
            throw (Exception) SKError
                .registry(
                    TSLevel.ERROR,
                    "CORE_E06981",
                    new Exception(
                        "O Número do banco deve conter entre 3 e 5 dígitos. "
                        + "Verifique!"));
        }
    }
    // Only one payment form (bank/agency, freight payment partner or Pix key) may be filled in
    private void validarFormaPgto(DynamicVO vo) throws Exception {
        String chavePix = vo.asString("CHAVEPIX");
        BigDecimal codParcIntPgFre = vo.asBigDecimal("CODPARCINTPGFRE");
        String codBanco = vo.asString("CODBANCO");
        String codAgencia = vo.asString("AGENCIA");
    
        // The branches check each form in turn. Bank or agency together with a partner or Pix
        // fails first, then a partner with any other form, then Pix with any other form. Example:
        // bank "001" plus a Pix key hits the first branch, and partner 10 plus a Pix key hits the
        // second. All fields empty passes.
        if ((StringUtils.isNotEmpty(codBanco) || StringUtils.isNotEmpty(codAgencia)) && (!BigDecimalUtil.isEmpty(codParcIntPgFre) || StringUtils.isNotEmpty(chavePix))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06984",
                    new Exception("Quando o Banco e a Agência estão preenchidos as outras formas de pagamento devem estar vazias!"));
        } else if (!(BigDecimalUtil.isEmpty(codParcIntPgFre)) && (StringUtils.isNotEmpty(codBanco)
                || StringUtils.isNotEmpty(codAgencia) || StringUtils.isNotEmpty(chavePix))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06983",
                    new Exception(
                            "Quando o parceiro de pag. do frete está preenchido as outras formas de pagamento devem estar vazias!"));
        } else if (StringUtils.isNotEmpty(chavePix) && (StringUtils.isNotEmpty(codBanco)
                || StringUtils.isNotEmpty(codAgencia) || !BigDecimalUtil.isEmpty(codParcIntPgFre))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06982",
                    new Exception("Quando a Chave Pix está está preenchida as outras formas de pagamento devem estar vazias!"));
        }
    }

}
