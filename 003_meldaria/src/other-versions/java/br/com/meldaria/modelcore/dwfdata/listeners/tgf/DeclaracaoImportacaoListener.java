/*
 * Validates import declaration data on notes that ComercialUtils classifies as NF-e version 3.
 * Each save first resolves the note header from NUNOTA, then its operation type (TOP) and its
 * company, to decide whether the rule applies. Only then does the static
 * validarRegrasNotaImportacao check the acquirer fields, and updates do so only when TIPPROCIMP,
 * CNPJADQUIRENTE or UFADQUIRENTE change. The static validator can also be called on its own with
 * any value object carrying those fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.util.Collection;

public class DeclaracaoImportacaoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        if ( ehVersaoNFe3(vo) ) {
            validarRegrasNotaImportacao(vo);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        ModifingFields modifingFields = event.getModifingFields();

        // The version lookup runs even when none of the listed fields changed, because &&
        // evaluates it before isModifingAny.
        if ( ehVersaoNFe3(vo) && modifingFields.isModifingAny("TIPPROCIMP,CNPJADQUIRENTE,UFADQUIRENTE") ) {
            validarRegrasNotaImportacao(vo);
        }
    }

    /**
     * Loads CabecalhoNota by NUNOTA and returns false with no further lookups unless ehNFE accepts
     * it. Otherwise the answer comes from the TOP's CODMODDOC and the company's VERSAONFE, read
     * through the EmpresaFinanceiro path.
     */
    private boolean ehVersaoNFe3(DynamicVO vo) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO notaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));

        if ( ComercialUtils.ehNFE(notaVO) ) {
            DynamicVO topVO = getTopVO(notaVO);

            DynamicVO empresaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));

            return ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
        }

        return false;
    }

    private DynamicVO getTopVO(DynamicVO notaVO) throws Exception {
        DynamicVO topVO = null;

        // If the note has no DHTIPOPER, the TOP version with the latest DHALTER for its code is
        // used. If it has one, that exact version is loaded by the code and date key.
        if ( notaVO.asTimestamp("DHTIPOPER")==null ) {
            FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? and this.DHALTER = (select max(tpo.dhalter) from tgftop tpo where tpo.codtipoper = this.CODTIPOPER)", new Object[]{ notaVO.asBigDecimal("CODTIPOPER") });

            Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);
            // Finding no version is an error rather than a false result, so the save fails.
            if ( tops.isEmpty() ) {
                throw new IllegalStateException("TOP não encontrada.");
            }

            topVO = (DynamicVO) tops.iterator().next();
        } else {
            topVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{ notaVO.asBigDecimal("CODTIPOPER"), notaVO.asTimestamp("DHTIPOPER") });
        }

        return topVO;
    }

    public static void validarRegrasNotaImportacao(DynamicVO vo) throws Exception {
        // indexOf accepts any substring of E-O, so process types E and O require both acquirer
        // fields. UF is checked before CNPJ, so only the first missing one is reported.
        if ( StringUtils.isNotEmpty(vo.asString("TIPPROCIMP")) && "E-O".indexOf(vo.asString("TIPPROCIMP")) >= 0) {
            if (StringUtils.isEmpty(vo.asString("UFADQUIRENTE"))){
                throw new Exception("Nota de Importação: Para o Tipo Processo de Importação 'Conta e Ordem' ou 'Encomenda' o campo 'UF do Adquirente' deve ser informado.");
            }else if (StringUtils.isEmpty(vo.asString("CNPJADQUIRENTE"))){
                throw new Exception("Nota de Importação: Para o Tipo Processo de Importação 'Conta e Ordem' ou 'Encomenda' o campo 'CNPJ do Adquirente' deve ser informado.");
            }
        }

        // The CNPJ is validated whenever it is present, whatever the process type, using type
        // number 2 in ValidadorCpfCnpj.
        if ( StringUtils.isNotEmpty(vo.asString("CNPJADQUIRENTE")) ) {
            ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
            validador.setTypenumber(2);
            validador.setNumber(vo.asString("CNPJADQUIRENTE"));
            if ( !validador.isValid() ) {
                throw new PersistenceException("CNPJ do Adquirente inválido.");
            }
        }
    }

}
