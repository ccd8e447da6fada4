package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Hides TGFSPE and TGFTOP fields by entity name. Any other entity gets an empty list.
 */
public class TiposOperacaoDynaformHelper extends DynaformHelperAdapter
{
    private String entityName;

    @Override
    public void setMainEntityName(String mainEntityName)
    {
        this.entityName = mainEntityName;
    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> fields = new ArrayList<String>();
        Map licences = null;
        // Putting the literal first makes a null entityName fall through without an exception.
        if ("SerieEmpresa".equals(this.entityName)) {
            fields.add("TGFSPE.SEQUENCIA");
        }
        else if ("TipoOperacao".equals(this.entityName)) {
            // These fields are always hidden for TipoOperacao, before any license or parameter
            // check.
            fields.add("TGFTOP.CODUSU");

            fields.add("TGFTOP.CODTRIB");

            //Armazenagem
            fields.add("TGFTOP.ARMAZENAGEM");

            //Valor base para pagamento
            fields.add("TGFTOP.VLRBASEPGTO");

            //N?o montar layout
            fields.add("TGFTOP.NULAYOUT");

            //Campos TGFTOP relacionados ao COFINS no Regime Por Produto
            fields.add("TGFTOP.COFINSSTPROPDESTAQUE");
            fields.add("TGFTOP.COFINSSTPROPEMBALAGEM");
            fields.add("TGFTOP.COFINSSTPROPFRETE");
            fields.add("TGFTOP.COFINSSTPROPJURO");
            fields.add("TGFTOP.COFINSSTPROPSEG");

            //Campos TGFTOP relacionados ao PIS no Regime Por Produto
            fields.add("TGFTOP.PISSTPROPDESTAQUE");
            fields.add("TGFTOP.PISSTPROPEMBALAGEM");
            fields.add("TGFTOP.PISSTPROPFRETE");
            fields.add("TGFTOP.PISSTPROPJURO");
            fields.add("TGFTOP.PISSTPROPSEG");

            //Processo para rateio de despesas com CTe a partir da nota com o mesmo numero e serie
            fields.add("TGFTOP.ATUALIZARATEIO");

            //N?o gerar notas fiscais para itens vindos de pedidos de consigna??o devolvidos
            fields.add("TGFTOP.CONSIGNACAO");

            //Soma COFINS-ST com total da nota e base de c?lculo do IPI/ICMS
            fields.add("TGFTOP.SOMARCOFINSST");

            //Soma o PIS-ST do item com total da nota e base de c?lculo do IPI/ICMS
            fields.add("TGFTOP.SOMARPISST");

            //Exportacao
            fields.add("TGFTOP.EXPORTA");

            if(MGEUtils.isSasPresent()){
                licences = SASComm.getLicensedProducts();
                // Each group below is hidden only when none of its own listed keys is licensed.
                if (!licences.containsKey("20426") &&
                        !licences.containsKey("20457") &&
                        !licences.containsKey("30706") &&
                        !licences.containsKey("30619"))
                {
                    fields.add("TGFTOP.NFSE");

                    //C?digo do Modelo NFSe
                    fields.add("TGFTOP.CODMODNFSE");

                    //C?digo do modelo RPS
                    fields.add("TGFTOP.CODMODRPS");
                }
                if (!licences.containsKey("30610") &&
                        !licences.containsKey("30337") &&
                        !licences.containsKey("20427") &&
                        !licences.containsKey("20451"))
                {
                    //Exig?ncia do subm?dulo de Regras Importa??o
                    fields.add("TGFTOP.DIGINFIMPORTA");
                    fields.add("TGFTOP.REFNFE");
                }
                if( !SASComm.getLicensedProducts().containsKey("20480") &&
                        !licences.containsKey("30342") &&
                        !licences.containsKey("30353"))
                {
                    //Atualiza ACDC
                    fields.add("TGFTOP.ATUALACDC");
                }
                // Produtos - Licen?a Gest?o de Armazenagem
                if (licences.containsKey("30336") || licences.containsKey("80084")) {
                    if (!((Boolean) MGECoreParameter.getParameter("wms.separacao.area.conferencia")).booleanValue() && ApplicationProfileManager.getInstance().isMeldariaW()) {
                        // SEPBALCAO
                        fields.add("TGFTOP.SEPBALCAO");
                    }
                }

            }
            if(!((Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa"))) {
              fields.add("TGFTOP.USATABALTEMP");  
            }
            
            if(!((Boolean) MGECoreParameter.getParameter("mgecom.tab.preco.desc.qtd"))) {
              fields.add("TGFTOP.DESCQTDGRUDESCPRO");  
            }  
            
            
            // PRODUETLOC is hidden regardless of SAS or parameters.
            fields.add("TGFTOP.PRODUETLOC");
        }


        return fields;
    }

    /**
     * No entity name is checked here, so the same tabs are hidden for every entity using this
     * helper.
     */
    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception
    {
        Collection<String> abasOcultas = new ArrayList<String>();
        // OrdemSugestaoLocal is hidden only when both parameters are false.
        if ((!(Boolean) MGECoreParameter.getParameter("com.utiliza.local"))
                && (!(Boolean) MGECoreParameter.getParameter("com.usa.menor.local.com.estoque")))
            abasOcultas.add("OrdemSugestaoLocal");
        // Exactly one of these two tabs is always hidden, depending on the separation mode.
        if (ComercialUtils.isSeparacaoPorCriterioItens()) {
            abasOcultas.add("UsoSeparacao");
        } else {
            abasOcultas.add("SeparacaoFaturamento");
        }
        return abasOcultas;
    }
}
