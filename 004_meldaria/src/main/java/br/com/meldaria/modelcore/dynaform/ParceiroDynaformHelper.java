/*
 * Builds lists of partner-form fields ("TABLE.COLUMN") and one-to-many tabs to hide or ignore. It
 * decides from the entity name and resource ID, the current user's CONTACESSO flag string, system
 * parameters, licensed products and the "ESPECIAIS" authorization on the resource.
 * setMainEntityName and setResourceID must be called before any getter, because the getters
 * compare entityName with equals and pass resourceID to the authorization lookup. Each getter
 * builds a new ArrayList on every call, and one name can appear more than once.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * <p>Classe responsavel por esconder campos ou relacionamentos dependendo das configuracoes ou licencas.</p>
 */
public class ParceiroDynaformHelper extends DynaformHelperAdapter
{
    /**
     * Set only through the two setters at the end of the class and read by every getter;
     * entityName picks which branch of rules applies.
     */
    private String entityName, resourceID;


    /**
     * Collects fields from the "Parceiro" and "ComplementoParc" metadata that match the
     * fiscal-tab, due-day or special-permission rules.
     */
    @Override
    public Collection<String> getInvisibleFields() throws Exception
    {
        Collection<String> fields = new ArrayList<String>();

        String contAcesso = AuthenticationInfo.getCurrent().getUsuVO().getCONTACESSO();
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        I18nManager i18n = I18nManager.getInstance();

        // Both metadata sets are joined into one collection, so the loops below match fields from
        // either entity by tab or column name.
        Collection<FieldMetadata> fieldsMD = DataDictionaryUtils.getFieldsMetadata("Parceiro");
        fieldsMD.addAll(DataDictionaryUtils.getFieldsMetadata("ComplementoParc"));

        // The fiscal tab is hidden only for the Parceiro entity, and only when the access string
        // contains the character "3"; for example, "13" hides it, while "L", an empty string or
        // null does not.
        if(entityName.equals("Parceiro") && StringUtils.getEmptyAsNull(contAcesso) != null && contAcesso.indexOf("3") > -1 ) {
            for (FieldMetadata fmd : fieldsMD) {
                // A field is hidden when its UITabName equals the translated description of
                // "abaFiscal", so the match follows the label of the current language.
                if ( i18n.getDescricao(jdbc, "abaFiscal", "abaFiscal").equals(fmd.getProperty("UITabName")) ) {
                    fields.add(fmd.getTableName() + "." + fmd.getName());
                }

            }
        }
        // Always hidden on the Parceiro entity, whatever the parameters or permissions.
        if(entityName.equals("Parceiro")) {
            fields.add("TGFIMA.REDBASE");
        }
        // The cast to Boolean and its unboxing require this parameter to hold a Boolean value.
        boolean utilizaDiasFixosVencimento = (Boolean) MGECoreParameter.getParameter("mgecom.utiliza.regra.vencimento.dias.fixos");
        if(!utilizaDiasFixosVencimento) {
            for (FieldMetadata fmd : fieldsMD) {
                // Only the extra due days DIAPAG2 to DIAPAG6 are hidden when fixed due days are
                // off; DIAPAG itself is not in this list.
                if ( fmd.getName().equals("DIAPAG2") || fmd.getName().equals("DIAPAG3") || fmd.getName().equals("DIAPAG4")
                        || fmd.getName().equals("DIAPAG5") || fmd.getName().equals("DIAPAG6")) {
                    fields.add(fmd.getTableName() + "." + fmd.getName());
                }
            }
        }

        // The user ID from the service context is combined with resourceID to look up the
        // permissions for this screen.
        BigDecimal usuarioLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

        MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(
                resourceID, usuarioLogado);


        // Campos especiais

        if(!resourceAuthorization.hasAuthorization("ESPECIAIS"))
        {

            // These credit-limit fields are added for any entity name whenever the user lacks
            // "ESPECIAIS", not only for Parceiro.
            fields.add("TGFPAR.LIMCRED");
            fields.add("TGFPAR.LIMCREDMENSAL");
        }

        return fields;
    }

    /**
     * Returns the fields to ignore on the form; most rules hide a field when the parameter that
     * enables its feature is false.
     */
    @Override
    public Collection<String> getIgnoredFields() throws Exception
    {
        Collection<String> fields = new ArrayList<String>();
        boolean sasPresent = false;
        Map licences = null;

        if (entityName.equals("Parceiro"))
        {
        	// CONTACESSO is read as a set of letter flags: "L" ignores CLIENTE and "N" ignores
        	// FORNECEDOR, so "LN" ignores both and an empty or null value ignores neither.
        	String contAcesso = AuthenticationInfo.getCurrent().getUsuVO().getCONTACESSO();
        	if(StringUtils.getEmptyAsNull(contAcesso) != null) {
        		if(contAcesso.indexOf("L") > -1)
            		fields.add("TGFPAR.CLIENTE");
            	if(contAcesso.indexOf("N") > -1)
            		fields.add("TGFPAR.FORNECEDOR");
        	}

            if (ApplicationProfileManager.getInstance().isJivaW())
                fields.add("TGFPAR.PRODUTORTEMNF");

            //Visitas de representantes
            if (!((Boolean)MGECoreParameter.getParameter("com.dia.visita.cad.parceiro")).booleanValue())
                fields.add("TGFPAR.DIASEM");

            //Descontos para grandes cargas
            if (!((Boolean)MGECoreParameter.getParameter("com.descontos.para.grandes.cargas")).booleanValue())
                fields.add("TGFPAR.VALDESCGRDCAR");

            // "Usar tabela de custo do Centro de Resultado para Servi?os de Compras" para TGFPAR
            if (!((Boolean)MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado")).booleanValue())
                fields.add("TGFPAR.USATABCRFORN");

            // "Usa tabela de impostos de substitui??o tribut?ria" para TGFPAR
            if (!((Boolean)MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue())
                fields.add("TGFPAR.CODTABST");

            // "Gest?o de Contratos" para TGFCPL
            if (!((Boolean)MGECoreParameter.getParameter("com.contrato.para.software")).booleanValue())
                fields.add("TGFCPL.EXIGEPEDIDO");

            // Campos MODELONFDES / SERIENFDES / NATUREZAOPERDES / SITESPECIALRESP / MOTNAORETERISSQN
            if (!((Boolean)MGECoreParameter.getParameter("core.descricao.infdesbh.para.desbh")).booleanValue())
            {
                // These five fields are enabled or hidden together by the single parameter above.
                fields.add("TGFPAR.MODELONFDES");
                fields.add("TGFPAR.SERIENFDES");
                fields.add("TGFPAR.NATUREZAOPERDES");
                fields.add("TGFPAR.SITESPECIALRESP");
                fields.add("TGFPAR.MOTNAORETERISSQN");
            }

            if (!MGECoreParameter.getParameterAsBoolean("fin.distribuicao.titulos.parceiro"))
            {
                fields.add("TGFPAR.CODUSUCOBR");
            }

            // "Utiliza Endere?o de Entrega por Contato" para TGFPAR
            if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato"))
                fields.add("TGFPAR.ENTREGAENDCONTATO");

            // "Utiliza Desconto Especial por Parceiro" para TGFPAR
            if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro"))
                fields.add("TGFPAR.PERCDESCESPECIAL");

            // The license rules run only when SAS is present; a null license map skips both
            // blocks.
            sasPresent = MGEUtils.isSasPresent();
            if (sasPresent)
            {
                licences = SASComm.getLicensedProducts();
                if (licences != null && //sem restri??es sas
                        !licences.containsKey("30610") &&
                        !licences.containsKey("30337") &&
                        !licences.containsKey("20427") &&
                        !licences.containsKey("20451") &&
                        !licences.containsKey("30656") &&
                        !licences.containsKey("20486"))
                {
                    // With none of the six keys licensed, EMAILDANFE and TIPANEXONFE are ignored;
                    // the nested test ignores EMAILNFE and EMAILNFSE only when, in addition,
                    // neither of its two keys is licensed.
                    fields.add("TGFPAR.EMAILDANFE");
                    fields.add("TGFPAR.TIPANEXONFE");
                    if (!licences.containsKey("30619") &&
                            !licences.containsKey("20457"))
                    {
                        fields.add("TGFPAR.EMAILNFE");
                        fields.add("TGFPAR.EMAILNFSE");
                    }
                }
                // FLEX, SALDODISP and PROVACRESC are ignored only when none of these three keys is
                // in the license map.
                if (licences != null && //sem restri??es sas
                        !licences.containsKey("30353") &&
                        !licences.containsKey("30342") &&
                        !licences.containsKey("20480"))
                {
                    fields.add("TGFPAR.FLEX");
                    fields.add("TGFPAR.SALDODISP");
                    fields.add("TGFPAR.PROVACRESC");
                }
            }

            //Especialmente ocultos na tela de Parceiros
            fields.add("TGFPAR.RETEMCOFINS");
            // The tax-retention flags and the route fields below are always ignored for Parceiro,
            // with no parameter check.
            fields.add("TGFPAR.RETEMCSL");
            fields.add("TGFPAR.RETEMPIS");

            fields.add("TGFPAR.CODROTA");
            fields.add("TGFPAR.DESCRROTA");

        }
        else if(entityName.equals("ParceiroEmpresGrupoIcms")){
            // The Boolean is unboxed in the test below, so the parameter must hold a value.
            Boolean calcParceiroICMS = (Boolean)MGECoreParameter.getParameter("com.calc.preco.icms");
            if (!calcParceiroICMS)
                fields.add("TGFPAEM.INDPRECOEMBUT");
        }
        else if (entityName.equals("RelacionamentoParceiroProduto")) {
            // Both product-relation fields are always ignored for this entity.
            fields.add("TGFPAP.CODBARRA");

            fields.add("TGFPAP.DUM14");
        }
        else if (entityName.equals("DescontoFinanceiroParcPeriodo")) {
            fields.add("TGFDFP.CODPARCMATRIZ");
        }
        else if(entityName.equals("Contato")) {
            //Documento na tabela de Contatos
            Boolean permiteCnpjContato = (Boolean)MGECoreParameter.getParameter("com.permite.cnpj.contato");
            // CNPJ and TIPPESSOA on contacts appear only when the parameter that allows a document
            // on contacts is on.
            if (!permiteCnpjContato) {
                fields.add("TGFCTT.CNPJ");
                fields.add("TGFCTT.TIPPESSOA");
            }

            // Recebe e-mail referente ao processo de importa??o XML de pedidos
            Boolean usaImportacaoPedidoKIA = (Boolean)MGECoreParameter.getParameter("com.usa.importacao.pedido.kia");
            if (!usaImportacaoPedidoKIA)
                fields.add("TGFCTT.RECEMAILIMPPED");
        }

        // The ESPECIAIS check runs after the entity branches, for every entity name, so TGFPAR and
        // TGFCPL names are added even when entityName is Contato.
        BigDecimal usuarioLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

        MGEAuthorizationManager.MGEResourceAuthorization resourceAuthorization = MGEAuthorizationManager.getMGEResourceAuthorization(
                resourceID, usuarioLogado);

        if(!resourceAuthorization.hasAuthorization("ESPECIAIS"))
        {
            fields.add("TGFPAR.BLOQUEAR");
            fields.add("TGFPAR.CODTAB");
            fields.add("TGFPAR.CONTACESSO");
            fields.add("TGFPAR.DESCBONIF");
            fields.add("TGFPAR.DESCFIN");
            fields.add("TGFPAR.DIASVARPAGTO");
            fields.add("TGFPAR.DTULTCONTATO");
            // FLEX and PERCDESCESPECIAL may already have been added by the license or parameter
            // rules; because an ArrayList keeps repeats, the same name can then appear twice.
            fields.add("TGFPAR.FLEX");
            fields.add("TGFPAR.GRUPOAUTOR");
            fields.add("TGFPAR.MOTBLOQ");
            fields.add("TGFPAR.PERCCUSVAR");
            fields.add("TGFPAR.PERCDESCESPECIAL");
            fields.add("TGFPAR.PRAZOCONTATO");
            fields.add("TGFPAR.PRAZOPAG");
            fields.add("TGFPAR.QTDMAXTITVENCIDOS");
            fields.add("TGFPAR.SITCCF");
            fields.add("TGFPAR.SITRECEITA");
            fields.add("TGFPAR.SITSINTEGRA");
            fields.add("TGFPAR.SITUACAO");
            fields.add("TGFPAR.STATUSEDZ");
            fields.add("TGFPAR.TIPOFATUR");
            fields.add("TGFPAR.TOLERINADIMP");
            fields.add("TGFPAR.VALDESCGRDCAR");

            fields.add("TGFCPL.CODCRED");
            fields.add("TGFCPL.CODMOEDARENDA");
            fields.add("TGFCPL.DIAPAG");
            fields.add("TGFCPL.EXIGEPEDIDO");
            fields.add("TGFCPL.GRUPODESCPARC");
            fields.add("TGFCPL.ISENTOTAXAMINBOLETA");
            fields.add("TGFCPL.LIMCREDAUTOM");
            fields.add("TGFCPL.MULTHORAEXTRA");
            fields.add("TGFCPL.RENDAMENSAL");



        }

        return fields;
    }

    /**
     * Returns the relation entity names whose tabs are hidden; any entity other than Parceiro gets
     * an empty list.
     */
    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception
    {
        Collection<String> abasOcultas = new ArrayList<String>();
        if (entityName.equals("Parceiro"))
        {
            // The parameter is a comma-separated list of entity names; for example, " A, ,B" trims
            // to "A", "" and "B", the blank entry is skipped and only A and B are added.
            String stringAbas = (String) MGECoreParameter.getParameter("mge.relacionametos.ocultos.parceiro");
            if (stringAbas != null) {
                String[] abas = stringAbas.split(",");
                for (int i = 0; i < abas.length; i++) {
                    String entidade = abas[i].trim();

                    if (StringUtils.getEmptyAsNull(entidade) != null)
                        abasOcultas.add(entidade);
                }
            }
            if (!(Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa"))
                abasOcultas.add("ParceiroEmpresGrupoIcms");

            if (!(Boolean) MGECoreParameter.getParameter("fin.usar.desconto.financeiro.por.parceiro"))
                abasOcultas.add("DescontoFinanceiroParcPeriodo");

            if (!MGECoreParameter.getParameterAsBoolean("mge.cotacao.trabalha.moeda"))
                abasOcultas.add("MoedaPortalCotacao");

            // The list is handed on only after all entries based on parameters have been added.
            AliquotaISSDynaformHelper.disableAbaAliquotaIssParceiro(abasOcultas);
        }

        return abasOcultas;
    }

    /**
     * Must be set before the getters run, because they use it to look up the "ESPECIAIS"
     * authorization.
     */
    @Override
    public void setResourceID(String resourceID)
    {
        this.resourceID = resourceID;
    }

    /**
     * Must be set before any getter runs, because each one calls equals on this value.
     */
    @Override
    public void setMainEntityName(String mainEntityName)
    {
        this.entityName = mainEntityName;
    }
}
