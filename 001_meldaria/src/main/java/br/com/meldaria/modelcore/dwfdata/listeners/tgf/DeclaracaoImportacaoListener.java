/*
 * Checks the acquirer fields of an import declaration before insert or update, but only when the
 * linked invoice is electronic and at the version ComercialUtils.ehVersaoNFe3 accepts. The version
 * test loads the invoice header by NUNOTA, its operation type through getTopVO and its company,
 * and passes the operation's document model and the company's NFe version on. When the test holds,
 * validarRegrasNotaImportacao requires the acquirer UF and CNPJ for the process types it matches
 * and checks any CNPJ given. Each failure is raised through SKError with its own code.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.util.Collection;

public class DeclaracaoImportacaoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert (PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        if  (ehVersaoNFe3(vo)) {
            validarRegrasNotaImportacao(vo);
        }
    }

    @Override
    public void beforeUpdate (PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();

        // The version lookup runs first on every update, but the rules are rechecked only when the
        // process type or either acquirer field is being modified, so edits to other columns skip
        // validation.
        if (ehVersaoNFe3(vo) && modifingFields.isModifingAny("TIPPROCIMP,CNPJADQUIRENTE,UFADQUIRENTE")) {
            validarRegrasNotaImportacao(vo);
        }
    }

    private boolean ehVersaoNFe3 (DynamicVO vo) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
        // Invoices that ComercialUtils.ehNFE rejects return false without loading the operation
        // type or the company.
        if (ComercialUtils.ehNFE(notaVO)) {
        	DynamicVO topVO = getTopVO(notaVO);
        	
        	DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
        	
        	return ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
        }
        return false;
    }
    
    private DynamicVO getTopVO(DynamicVO notaVO) throws Exception {
        DynamicVO topVO = null;
    	
        // Without DHTIPOPER the invoice names no exact version of the operation type, so the row
        // with the latest DHALTER for CODTIPOPER is taken, and an empty result fails with
        // CORE_E03791; with DHTIPOPER, the key of code and timestamp selects one row directly.
        if (notaVO.asTimestamp("DHTIPOPER") == null)	{
        	FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? and this.DHALTER = (select max(tpo.dhalter) from tgftop tpo where tpo.codtipoper = this.CODTIPOPER)", new Object[]{notaVO.asBigDecimal("CODTIPOPER")});
        	Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);
            if (tops.isEmpty()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03791", new IllegalStateException("TOP não encontrada."));
            }
            topVO = (DynamicVO) tops.iterator().next();
        } else {
        	topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{notaVO.asBigDecimal("CODTIPOPER"), notaVO.asTimestamp("DHTIPOPER")});
        }	
        
        return topVO;
    }

    public static void validarRegrasNotaImportacao (DynamicVO vo) throws Exception {
        // TIPPROCIMP matches when it is a non-empty substring of "E-O", for example "E" or "O";
        // for these the UF is checked before the CNPJ, so a record missing both reports the UF
        // error.
        if (StringUtils.isNotEmpty(vo.asString("TIPPROCIMP")) && "E-O".indexOf(vo.asString("TIPPROCIMP")) >= 0) {
            if (StringUtils.isEmpty(vo.asString("UFADQUIRENTE")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03792", new Exception("Nota de Importação: Para o Tipo Processo de Importação 'Conta e Ordem' ou 'Encomenda' o campo 'UF do Adquirente' deve ser informado."));
            if (StringUtils.isEmpty(vo.asString("CNPJADQUIRENTE")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03793", new Exception("Nota de Importação: Para o Tipo Processo de Importação 'Conta e Ordem' ou 'Encomenda' o campo 'CNPJ do Adquirente' deve ser informado."));
        }

        // The CNPJ check applies whatever TIPPROCIMP is, as long as a CNPJ is filled in, and fails
        // with a PersistenceException rather than a plain Exception.
        if (StringUtils.isNotEmpty(vo.asString("CNPJADQUIRENTE"))) {
            ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
            validador.setTypenumber(2);
            validador.setNumber(vo.asString("CNPJADQUIRENTE"));
            if (!validador.isValid())
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03794", new PersistenceException("CNPJ do Adquirente inválido."));
        }
    }
}
