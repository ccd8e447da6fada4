/*
 * Validates acquirer data on records tied to an import note. It runs before insert, and before
 * updates that touch TIPPROCIMP, CNPJADQUIRENTE or UFADQUIRENTE. It loads the parent CabecalhoNota
 * by NUNOTA. The acquirer rules apply only when ComercialUtils reports an NF-e whose TOP model and
 * company NF-e version count as version 3. Those rules are public and static, so other callers can
 * apply them to any VO with the same fields.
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
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        if (this.ehVersaoNFe3(vo)) {
            validarRegrasNotaImportacao(vo);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();
        // ehVersaoNFe3 is evaluated first, so the note, TOP and company are loaded on every update
        // even when none of the three fields changed.
        if (this.ehVersaoNFe3(vo) && modifingFields.isModifingAny("TIPPROCIMP,CNPJADQUIRENTE,UFADQUIRENTE")) {
            validarRegrasNotaImportacao(vo);
        }
    }

    private boolean ehVersaoNFe3(DynamicVO vo) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        // A note that is not an NF-e returns false before the TOP and company are read.
        DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", vo.asBigDecimal("NUNOTA"));
        if (ComercialUtils.ehNFE(notaVO)) {
            DynamicVO topVO = this.getTopVO(notaVO);
            DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", notaVO.asBigDecimal("CODEMP"));
            // The company's NF-e version is read through the EmpresaFinanceiro relation.
            return ComercialUtils.ehVersaoNFe3(topVO.asInt("CODMODDOC"), empresaVO.asInt("EmpresaFinanceiro.VERSAONFE"));
        } else {
            return false;
        }
    }

    private DynamicVO getTopVO(DynamicVO notaVO) throws Exception {
        DynamicVO topVO = null;
        // Without a DHTIPOPER stamp, the TOP resolves to the version with the greatest DHALTER for
        // that CODTIPOPER, and none found raises CORE_E03791. Otherwise the exact version is
        // fetched by code and timestamp.
        if (notaVO.asTimestamp("DHTIPOPER") == null) {
            FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? and this.DHALTER = (select max(tpo.dhalter) from tgftop tpo where tpo.codtipoper = this.CODTIPOPER)", new Object[]{notaVO.asBigDecimal("CODTIPOPER")});
            Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);
            if (tops.isEmpty()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03791", new IllegalStateException("TOP não encontrada."));
            }

            topVO = (DynamicVO) tops.iterator().next();
        } else {
            topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[]{notaVO.asBigDecimal("CODTIPOPER"), notaVO.asTimestamp("DHTIPOPER")});
        }

        return topVO;
    }

    public static void validarRegrasNotaImportacao(DynamicVO vo) throws Exception {
        // The test is a substring search in "E-O", so the values E, O, -, E-, -O and E-O all
        // trigger it. UF is checked before CNPJ, so a record missing both reports the UF error.
        if (StringUtils.isNotEmpty(vo.asString("TIPPROCIMP")) && "E-O".indexOf(vo.asString("TIPPROCIMP")) >= 0) {
            if (StringUtils.isEmpty(vo.asString("UFADQUIRENTE"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03792", new Exception("Nota de Importação: Para o Tipo Processo de Importação 'Conta e Ordem' ou 'Encomenda' o campo 'UF do Adquirente' deve ser informado."));
            }

            if (StringUtils.isEmpty(vo.asString("CNPJADQUIRENTE"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03793", new Exception("Nota de Importação: Para o Tipo Processo de Importação 'Conta e Ordem' ou 'Encomenda' o campo 'CNPJ do Adquirente' deve ser informado."));
            }
        }

        // Any non-empty CNPJADQUIRENTE is validated, whatever the process type.
        if (StringUtils.isNotEmpty(vo.asString("CNPJADQUIRENTE"))) {
            ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
            // An 11-character value is validated as type 1, and any other length as type 2.
            validador.setTypenumber(vo.asString("CNPJADQUIRENTE").length() == 11 ? 1 : 2);
            validador.setNumber(vo.asString("CNPJADQUIRENTE"));
            if (!validador.isValid()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03794", new PersistenceException("CNPJ do Adquirente inválido."));
            }
        }
    }
}
