/*
 * Adjusts the company settings financial tab in three ways. It appends UF and CODMUNFIS from
 * related city entities to the dataset XML, lists TGFEMP columns to hide, and can hide the
 * FaturamentoCruzado tab. Hidden columns come from a fixed trio plus checks on MGECoreParameter
 * flags and, when MGEUtils.isSasPresent() is true, on which SASComm license keys are present.
 * Parameters and licenses are read on every call, so the results follow the current settings.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

/**
 * Painel de conf. avançadas da Empresa - Aba Financeiro.
 */
@SuppressWarnings("deprecation")
public class EmpresaFinanceiroDynaformHelper extends DynaformHelperAdapter {

    /**
     * Adds elements without replacing any, so both fields extend whatever the dataset already
     * holds. Each entity's path attribute starts at Empresa, reaching UF through Cidade and
     * UnidadeFederativa, and CODMUNFIS through Cidade.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void visitDataSetElement(Element dataSet) throws Exception {

        // Campo UF
        Element UFentity = new Element("entity").setAttribute("path", "Empresa.Cidade.UnidadeFederativa");
        Element UFfield = new Element("field").setAttribute("name", "UF");

        UFentity.addContent(UFfield);
        dataSet.addContent(UFentity);
        // Campo Codmunfis
        Element cidadeEntity = new Element("entity").setAttribute("path", "Empresa.Cidade");
        Element codmumField = new Element("field").setAttribute("name", "CODMUNFIS");
        cidadeEntity.addContent(codmumField);
        dataSet.addContent(cidadeEntity);

    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        // These three columns are hidden in every case.
        Collection<String> fields = new ArrayList<String>();
        fields.add("TGFEMP.MAXDEBINDENIZ");
        fields.add("TGFEMP.MAXCREDINDENIZ");
        fields.add("TGFEMP.COMPLITEMNOTA");

        // Casting each parameter to Boolean unboxes it, so the key must resolve to a non-null
        // Boolean; false hides the column.
        if (!(Boolean) MGECoreParameter.getParameter("fin.regime.especial.apuracao.icms")) {
            fields.add("TGFEMP.TEMREAICMS");
        }

        if (!(Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.empresa")) {
            fields.add("TGFEMP.CODTAB");
        }

        if (!(Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa")) {
            fields.add("TGFEMP.CODTABALT");
        }
        
        // One flag controls both CODTABCALC and CODFORMPREC.
        if (!(Boolean) MGECoreParameter.getParameter("controla.custo.empresa")) {
            fields.add("TGFEMP.CODTABCALC");
            fields.add("TGFEMP.CODFORMPREC");
        }

        // License-based hiding happens only when SAS is present; without it, nothing in this block
        // is hidden, while the parameter checks before and after still run.
        if (MGEUtils.isSasPresent()) {
            Map licences = SASComm.getLicensedProducts();
            // Hidden only when none of the four keys is licensed. A map holding any one of them,
            // e.g. only 20457, keeps NFSE, INCENTCULT and REGIMEESPTRIBISS visible as far as this
            // check goes.
            if (!licences.containsKey("20426") && !licences.containsKey("20457") && !licences.containsKey("30706") && !licences.containsKey("30619")) {
                fields.add("TGFEMP.NFSE");
                fields.add("TGFEMP.INCENTCULT");
                fields.add("TGFEMP.REGIMEESPTRIBISS");
            }
            if ((licences != null)
                    && ((!licences.containsKey("30353")) && !licences.containsKey("30342") && !licences.containsKey("20480"))) {
                fields.add("TGFEMP.FLEX");
            }
            if ((licences != null) 
                    && !licences.containsKey("20455") || !ApplicationProfileManager.getInstance().isJivaW()) {
                fields.add("TGFEMP.CODTIPPARC");
                fields.add("TGFEMP.HORAINICIAL");
                fields.add("TGFEMP.HORAFINAL");
                fields.add("TGFEMP.INTERVALO");
                fields.add("TGFEMP.NOTAMODELODAGENDA");
                fields.add("TGFEMP.QTDLIMITEMES");
                fields.add("TGFEMP.VALIDACPFCNPJ");
                fields.add("TGFEMP.CORAGENDADO");
                fields.add("TGFEMP.CORENCAIXADO");
                fields.add("TGFEMP.CORFIXADO");
                fields.add("TGFEMP.CORATENDIDO");
                fields.add("TGFEMP.CORBLOQUEADO");
                fields.add("TGFEMP.CORFATURADO");
            }
            // Either key 30658 or key 20487 being licensed keeps JOBKEYNDD and CONECTORNFSE
            // visible as far as this check goes.
            if (!licences.containsKey("30658") && !licences.containsKey("20487")) {
                fields.add("TGFEMP.JOBKEYNDD");
                fields.add("TGFEMP.CONECTORNFSE");
            }
            
            // Uses the same four-key test as above but hides sixteen columns, so a company holding
            // none of those keys loses all of them.
            if (!licences.containsKey("20426") && !licences.containsKey("20457") && !licences.containsKey("30706") && !licences.containsKey("30619")) {
                fields.add("TGFEMP.INCENTCULT");
                fields.add("TGFEMP.NFSE");
                fields.add("TGFEMP.REGIMEESPTRIBISS");
                fields.add("TGFEMP.AGRUPASERVFAT");
                fields.add("TGFEMP.MARCANOTRPS");
                fields.add("TGFEMP.CONSVLRLIQNFSE");
                fields.add("TGFEMP.SENHANFSE");
                fields.add("TGFEMP.USUARIONFSE");
                fields.add("TGFEMP.FRASENFSE");
                fields.add("TGFEMP.CODEMPMATRIZNFSE");
                fields.add("TGFEMP.JOBKEYNDD");
                fields.add("TGFEMP.CONECTORNFSE");
                fields.add("TGFEMP.TIPTRANSMNFSE");
                fields.add("TGFEMP.CODUSUNFSE");
                fields.add("TGFEMP.CODCONTRINFSE");
                fields.add("TGFEMP.SERNAOTRIBBASEISS");
            }
        }
        
        // These three checks sit outside the SAS block, so they apply whether or not SAS is
        // present.
        if (!(Boolean) MGECoreParameter.getParameter("com.permite.duplicar.aliquota.icms")) {
            fields.add("TGFEMP.FILTROALIQICMSSQL");
        }
        
        if (!(Boolean) MGECoreParameter.getParameter("mgecom.reduz.icms.base.pisCofins")) {
            fields.add("TGFEMP.REDICMSBCPISCONFINS");
        }
        
        if (!(Boolean) MGECoreParameter.getParameter("mgecom.reduz.iss.base.pisCofins")) {
            fields.add("TGFEMP.REDISSBCPISCONF");
        }
        
        return fields;
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {

        // Tab names here are relation names. Only FaturamentoCruzado can be hidden, and only when
        // fin.baixa.faturamento.cruzado.empresas is false.
        Collection<String> abasOcultas = new ArrayList<String>();

        if (!(Boolean) MGECoreParameter.getParameter("fin.baixa.faturamento.cruzado.empresas")) {
            abasOcultas.add("FaturamentoCruzado");
        }

        return abasOcultas;

    }

}
