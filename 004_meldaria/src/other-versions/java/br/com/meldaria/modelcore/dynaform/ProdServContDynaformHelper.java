/*
 * Decides, for each main entity name, which form fields and child tabs a dynamic form hides,
 * ignores or exclusively shows. setMainEntityName stores the entity name and every getter reads
 * it, so it must be set before any list is requested. If it is unset, every comparison with a
 * literal fails and only the unconditional entries come back. Each getter builds a new ArrayList
 * on every call. Its inputs are the entity name, system parameters read through MGECoreParameter,
 * the application profile and, when SAS is present, the map of licensed products. Field entries
 * take the form TABLE.COLUMN and tab entries are relation names.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The only state is the entity name, so results follow the last value passed to setMainEntityName,
 * and calling it again changes what later calls return.
 */
public class ProdServContDynaformHelper extends DynaformHelperAdapter {

    /**
     * The name compared with string literals in every getter. While it is null, no entity-specific
     * branch matches, because the comparisons call equals on the literal.
     */
    private String entityName;

    /**
     * The value of tipo.direcao.produto.alternativo for which getIgnoredFields keeps the
     * ProdutoAlternativo priority and quantity fields; any other value drops them.
     */
    public static final int UNIDIRECIONAL = 0;


    /**
     * Builds the hide list in three layers. First come checks on parameters and licenses shared by
     * all entities, then one block per entity name, then a fixed block appended for every entity
     * that gets past the early return. The result is a plain ArrayList, so a column can appear
     * more than once. For example, Servico gets TGFPRO.CODPRODSUBST twice when
     * com.permite.cadastro.produtos.substitutos is false, and the list is returned with both
     * entries.
     */
    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> fields = new ArrayList<>();
        // These two names get an empty list and skip even the trailing fixed block; TarifasCIP
        // instead gets its whitelist from getOnlyVisibleFields.
        if ("RelacionamentoParceiroProduto".equals(entityName) || "TarifasCIP".equals(entityName))
            return fields;

        // TGFPRO.DESCRPRODNFE is kept only when com.usa.descricao.produto.para.nfe is true.
        if (!((boolean) MGECoreParameter.getParameter("com.usa.descricao.produto.para.nfe")))
            fields.add("TGFPRO.DESCRPRODNFE");

        // The code and the date are hidden together. The ProdutoAlternativo branch below applies
        // the same parameter to its own TGFPAL columns.
        if (!((boolean) MGECoreParameter.getParameter("com.permite.cadastro.produtos.substitutos"))) {
            fields.add("TGFPRO.CODPRODSUBST");
            fields.add("TGFPRO.DTSUBST");
        }

        // This check runs only when SAS is present; without SAS the field stays visible. With SAS,
        // the field is hidden unless the licensed-products map contains the listed key.
        if (MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30675"))
            fields.add("TGFPRO.VISIVELAPPOS");

        // A Servico form hides this long fixed list of TGFPRO columns in all cases, and the checks
        // after it can only add to the list.
        if ("Servico".equals(entityName)) {
            fields.add("TGFPRO.NUMITEMREA");
            fields.add("TGFPRO.USOPROD");
            fields.add("TGFPRO.HOMEPAGE");
            fields.add("TGFPRO.ENDMODROTULO");
            fields.add("TGFPRO.NATUREZAOPERD");
            fields.add("TGFPRO.MARCA");
            fields.add("TGFPRO.ICMSGERENCIA");
            fields.add("TGFPRO.TEMIPICOMPRA");
            fields.add("TGFPRO.TEMIPIVENDA");
            fields.add("TGFPRO.CODIPI");
            fields.add("TGFPRO.GRUPOICMS");
            fields.add("TGFPRO.CODTAB");
            fields.add("TGFPRO.TEMCIAP");
            fields.add("TGFPRO.CODPRODROI");
            fields.add("TGFPRO.CLASSUBTRIB");
            fields.add("TGFPRO.CSTIPIENT");
            fields.add("TGFPRO.CSTIPISAI");
            fields.add("TGFPRO.CODENQIPIENT");
            fields.add("TGFPRO.CODENQIPISAI");
            fields.add("TGFPRO.TIPSUBST");
            fields.add("TGFPRO.CODGENERO");
            fields.add("TGFPRO.CODICMSFAST");
            fields.add("TGFPRO.AP1RCTEGO");
            fields.add("TGFPRO.ORIGPROD");
            fields.add("TGFPRO.CODVOLCOMPRA");
            fields.add("TGFPRO.CODGAR");
            fields.add("TGFPRO.IMAGEM");
            fields.add("TGFPRO.FLEX");
            fields.add("TGFPRO.QTDNFLAUDOSINT");
            fields.add("TGFPRO.INDESPPRODEPE");
            fields.add("TGFPRO.APURAPRODEPE");
            fields.add("TGFPRO.MVAAJUSTADO");
            fields.add("TGFPRO.REMETER");
            fields.add("TGFPRO.DESCMAXFLEX");
            fields.add("TGFPRO.ARREDPRECO");
            fields.add("TGFPRO.PERMCOMPPROD");
            fields.add("TGFPRO.FABRICANTE");
            fields.add("TGFPRO.PERCCMTIMP");
            fields.add("TGFPRO.ESTSEGQTD");
            fields.add("TGFPRO.ESTSEGDIAS");
            fields.add("TGFPRO.DTALTERESQ");
            fields.add("TGFPRO.LOTECOMPRAS");
            fields.add("TGFPRO.ESTMAXQTD");
            fields.add("TGFPRO.ESTMAXDIAS");
            fields.add("TGFPRO.DTALTEREMQ");
            fields.add("TGFPRO.DESVIOMAX");
            fields.add("TGFPRO.ARREDAGRUP");
            fields.add("TGFPRO.APLICASAZO");
            fields.add("TGFPRO.LOTECOMPMINIMO");
            fields.add("TGFPRO.AGRUPCOMPMINIMO");
            fields.add("TGFPRO.CODPRODSUBST");
            fields.add("TGFPRO.DTSUBST");
            fields.add("TGFPRO.PERCCMTEST");
            fields.add("TGFPRO.MODETIQSEPWMS");
            fields.add("TGFPRO.IMPETIQSEPWMS");
            fields.add("TGFPRO.CODGPROD");
            fields.add("TGFPRO.SOLCOMPRA");
            fields.add("TGFPRO.CODFILTRO");
            fields.add("TGFPRO.PRAZOVAL");
            fields.add("TGFPRO.CODESPECST");
            fields.add("TGFPRO.INFPUREZA");
            fields.add("TGFPRO.IMPETIQCONF");
            fields.add("TGFPRO.CODREGMAPA");
            fields.add("TGFPRO.USACODBARRASQTD");
            fields.add("TGFPRO.ALIQICMSINTEFD");
            fields.add("TGFPRO.VLRCOMERC");
            fields.add("TGFPRO.VLRPARCIMPEXT");
            fields.add("TGFPRO.CODFCI");
            fields.add("TGFPRO.CONVERVOL");
            fields.add("TGFPRO.ALIQGERAL");
            fields.add("TGFPRO.MVAPADRAO");
            fields.add("TGFPRO.INTEGRAECONECT");
            fields.add("TGFPRO.MAXMULTECONECT");
            fields.add("TGFPRO.CAT1799SPRES");
            fields.add("TGFPRO.CODFILTROREQ");
            fields.add("TGFPRO.QTDIDENTIF");
            fields.add("TGFPRO.TIPOIDENTIF");
            fields.add("TGFPRO.TIPOCONTAGEM");
            fields.add("TGFPRO.UTILIZAENDFLUT");
            fields.add("TGFPRO.USALOTEDTFAB");
            fields.add("TGFPRO.USALOTEDTVAL");
            fields.add("TGFPRO.CODBARBALANCA");
            fields.add("TGFPRO.CODVTP");
            fields.add("TGFPRO.COMERCIALIZACAOAGRI");
            fields.add("TGFPRO.CODFILTROCTA");
            fields.add("TGFPRO.CNPJFABRICANTE");
            fields.add("TGFPRO.INDESCALA");
            fields.add("TGFPRO.TEMCREDPISCOFINSDEPR");
            fields.add("TGFPRO.CODBENEFNAUF");
            fields.add("TGFPRO.GRUPOICMS2");
            fields.add("TGFPRO.IDENTIMOB");
            fields.add("TGFPRO.UTILIMOB");
            fields.add("TGFPRO.FRAGMENTALOTE");
            fields.add("TGFPRO.DESVIOMAXTOLCONFSEP");
            fields.add("TGFPRO.DESVIOMINTOLCONFSEP");
            fields.add("TGFPRO.NCM");
            fields.add("TGFPRO.CODEXNCM");

            // A Servico form always hides the addFieldsMedicamento set, whereas Produto hides it
            // only when com.habilita.aba.medicamento.produto is false.
            addFieldsMedicamento(fields);

            // TGFPRO.HRDOBRADA stays visible only when com.contrato.para.software is true.
            if (!((boolean) MGECoreParameter.getParameter("com.contrato.para.software")))
                fields.add("TGFPRO.HRDOBRADA");

            // Under the JivaW profile more columns are hidden. Several of them, such as ORIGPROD,
            // REMETER, CODFILTRO and CODFILTROREQ, are already in the list from the fixed block
            // above, so they appear twice.
            if (ApplicationProfileManager.getInstance().isJivaW()) {
                fields.add("TGFPRO.ORIGPROD");
                fields.add("TGFPRO.CODMOEDA");
                fields.add("TGFPRO.CODFORMPREC");
                fields.add("TGFPRO.CODFILTRO");
                fields.add("TGFPRO.CODFILTROREQ");
                fields.add("TGFPRO.COMPONOBRIG");
                fields.add("TGFPRO.REMETER");
                fields.add("TGFPRO.FATTOTAL");
                fields.add("TGFPRO.CODPRODAGRUPAPTENC");
                fields.add("TGFPRO.CODPRODAGRUPAPT");
                fields.add("TGFPRO.MOTIVOINCEXC");
                fields.add("TGFPRO.STATUSINCEXC");
            }

            // FIXOAGENDA is hidden only when SAS is present, the license map is non-null and the
            // listed key is missing from it. A null map leaves the field visible.
            if (MGEUtils.isSasPresent()) {
                Map licences = SASComm.getLicensedProducts();
                if (licences != null && !licences.containsKey("20455")) {
                    fields.add("TGFPRO.FIXOAGENDA");
                }
            }
        }

        // For AliquotaISS, the company and tax-code columns of TGFISS are hidden without any
        // parameter check.
        if ("AliquotaISS".equals(entityName)) {
            fields.add("TGFISS.CODEMP");
            fields.add("TGFISS.CODTRIBISS");
        }

        // A Produto form hides a fixed list of TGFPRO columns, plus the groups controlled by the
        // parameters read below.
        if ("Produto".equals(entityName)) {
            // The two grouping columns stay visible only when com.faturar.contrato.por.peso is
            // true.
            boolean faturaContratoPorPeso = (boolean) MGECoreParameter.getParameter("com.faturar.contrato.por.peso");
            if (!faturaContratoPorPeso) {
                fields.add("TGFPRO.CODPRODAGRUPAPTENC");
                fields.add("TGFPRO.CODPRODAGRUPAPT");
            }
            fields.add("TGFPRO.MARGLUCRO");

            fields.add("TGFPRO.CODTRIBMUNISS");
            fields.add("TGFPRO.CODFORMPREC");
            fields.add("TGFPRO.CODFILTRO");
            fields.add("TGFPRO.CODFILTROREQ");
            fields.add("TGFPRO.CODANP");
            fields.add("TGFPRO.CODAUTCODIF");
            fields.add("TGFPRO.DECQTD");
            fields.add("TGFPRO.DECVLR");
            fields.add("TGFPRO.AGRUPMIN");
            fields.add("TGFPRO.PRAZOVAL");
            fields.add("TGFPRO.TEMPOSERV");
            fields.add("TGFPRO.FATTOTAL");
            fields.add("TGFPRO.HRDOBRADA");
            fields.add("TGFPRO.TEMIRF");
            fields.add("TGFPRO.PERCIRF");
            fields.add("TGFPRO.REDBASEIRF");
            fields.add("TGFPRO.CODLST");
            fields.add("TGFPRO.CNAE");
            fields.add("TGFPRO.MOTIVOINCEXC");
            fields.add("TGFPRO.STATUSINCEXC");
            fields.add("TGFPRO.TEMISS");

            fields.add("TGFPRO.FIXOAGENDA");
            fields.add("TGFPRO.CODCOS");
            fields.add("TGFPRO.PERCCMTMUN");
            fields.add("TGFPRO.CODCOMP");
            fields.add("TGFPRO.NROPROCESSO");
            fields.add("TGFPRO.CODSERVTELECOM");
            fields.add("TGFPRO.OBRACONSTCIVIL");
            fields.add("TGFPRO.CLASSIFCESSAOOBRA");
            fields.add("TGFPRO.TIPOINSSESPECIAL");
            fields.add("TGFPRO.PERCINSSESPECIAL");
            fields.add("TGFPRO.CODFILTROCTA");
            fields.add("TGFPRO.CODIDCNAE");
            fields.add("TGFPRO.CODNBS");
            fields.add("TGFPRO.SERVDESPNTRIB");

            // These TGFPRO columns are shown for Produto only when
            // usa.planej.compra.concessionaria is true, while the Servico branch hides the same
            // columns in all cases.
            if (!MGECoreParameter.getParameterAsBoolean("usa.planej.compra.concessionaria")) {
                fields.add("TGFPRO.ESTSEGQTD");
                fields.add("TGFPRO.ESTSEGDIAS");
                fields.add("TGFPRO.DTALTERESQ");
                fields.add("TGFPRO.LOTECOMPRAS");
                fields.add("TGFPRO.ESTMAXQTD");
                fields.add("TGFPRO.ESTMAXDIAS");
                fields.add("TGFPRO.DTALTEREMQ");
                fields.add("TGFPRO.DESVIOMAX");
                fields.add("TGFPRO.ARREDAGRUP");
                fields.add("TGFPRO.APLICASAZO");
                fields.add("TGFPRO.LOTECOMPMINIMO");
                fields.add("TGFPRO.AGRUPCOMPMINIMO");
            }

            // Under the JivaW profile, CODFILTRO and CODFILTROREQ are added a second time, because
            // the fixed list above already contains them.
            if (ApplicationProfileManager.getInstance().isJivaW()) {
                fields.add("TGFPRO.CODFILTRO");
                fields.add("TGFPRO.CODFILTROREQ");
                fields.add("TGFPRO.CODMOEDA");
                fields.add("TGFPRO.COMPONOBRIG");
                fields.add("TGFPRO.INFPUREZA");
            }

            // The addFieldsMedicamento set stays visible only when
            // com.habilita.aba.medicamento.produto is true.
            if (!MGECoreParameter.getParameterAsBoolean("com.habilita.aba.medicamento.produto")) {
                addFieldsMedicamento(fields);
            }
        }

        // For ItemComposicaoProduto, every listed TGFICP column is hidden without any parameter
        // check.
        if ("ItemComposicaoProduto".equals(entityName)) {
            fields.add("TGFICP.ATUALESTOQUE");
            fields.add("TGFICP.CODETAPA");
            fields.add("TGFICP.CODLOCAL");
            fields.add("TGFICP.CODLOCALMP");
            fields.add("TGFICP.CONTROLE");
            fields.add("TGFICP.CONTROLEMP");
            fields.add("TGFICP.DESVIOPADRAO");
            fields.add("TGFICP.FIXO");
            fields.add("TGFICP.MANTEMQTD");
            fields.add("TGFICP.NIVEISRECUO");
            fields.add("TGFICP.OBSERVACAO");
            fields.add("TGFICP.ONDEEXEC");
            fields.add("TGFICP.OPCIONAL");
            fields.add("TGFICP.PODECONCLUIR");
            fields.add("TGFICP.SEGUEANTERIOR");
            fields.add("TGFICP.SELECIONAPROX");
            fields.add("TGFICP.SEQUENCIA");
            fields.add("TGFICP.SINCRFLUXO");
            fields.add("TGFICP.TERCEIROS");
            fields.add("TGFICP.TIPTRANSICAO");
            fields.add("TGFICP.VARIACAO");
        }

        // On ProdutoServicoContrato, the serial number, version and version date show only when
        // com.contrato.para.software is true. QTDUSU shows only when
        // utiliza.campos.de.comunicacao.telecomunicacao.contrato is true.
        if ("ProdutoServicoContrato".equals(entityName)) {
            if (!((boolean) MGECoreParameter.getParameter("com.contrato.para.software"))) {
                fields.add("TCSPSC.NUMSERIE");
                fields.add("TCSPSC.VERSAO");
                fields.add("TCSPSC.DTVERSAO");
            }
            if (!Boolean.valueOf(MGECoreParameter.getParameterAsBoolean("utiliza.campos.de.comunicacao.telecomunicacao.contrato")))
                fields.add("TCSPSC.QTDUSU");
        }

        // SUBSTITUTO and DTVIGENCIA follow the same parameter that hid TGFPRO.CODPRODSUBST and
        // DTSUBST near the top.
        if ("ProdutoAlternativo".equals(entityName)) {
            if (!((boolean) MGECoreParameter.getParameter("com.permite.cadastro.produtos.substitutos"))) {
                fields.add("TGFPAL.SUBSTITUTO");
                fields.add("TGFPAL.DTVIGENCIA");
            }
        }

        // The literal here is TarifaCIP, which differs from the TarifasCIP caught by the early
        // return. So this branch does run for TarifaCIP, which then also receives the fixed block
        // below.
        if ("TarifaCIP".equals(entityName)) {
            fields.add("TGFPRO.QTDNFLAUDOSINT");
        }

        /* Visibilidade */
        fields.add("TGFPRO.PESOBRUTO");
        // From here on, columns are appended for every entity that passed the early return. That
        // includes names matching none of the branches above, and a null entity name.
        fields.add("TGFPRO.UNIDMINARMAZ");
        fields.add("TGFPRO.PESOLIQ");
        fields.add("TGFPRO.M3");
        fields.add("TGFPRO.QTDEMB");
        fields.add("TGFPRO.UNIDADE");
        fields.add("TGFPRO.ALTURA");
        fields.add("TGFPRO.LARGURA");
        fields.add("TGFPRO.ESPESSURA");
        fields.add("TGFPRO.ESTMIN");
        fields.add("TGFPRO.USALOCAL");
        fields.add("TGFPRO.PERCAUMENTCUSTO");
        fields.add("TGFPRO.DIMENSOES");
        fields.add("TGFPRO.PERCQUEBRATEC");
        fields.add("TGFPRO.PADRAO");
        fields.add("TGFPRO.CALCULOGIRO");
        fields.add("TGFPRO.BALANCA");
        fields.add("TGFPRO.UTILIZAWMS");
        fields.add("TGFPRO.TIPCONTEST");
        fields.add("TGFPRO.TITCONTEST");
        fields.add("TGFPRO.LISCONTEST");
        fields.add("TGFPRO.REGRAWMS");
        fields.add("TGFPRO.TIPCONTESTWMS");
        fields.add("TGFPRO.CODRFA");
        fields.add("TGFPRO.LOCAL");
        fields.add("TGFPRO.ESTMAX");
        fields.add("TGFPRO.LEADTIME");
        fields.add("TGFPRO.CODUSU");
        fields.add("TGFPRO.MULTIPVENDA");
        fields.add("TGFPRO.DECCUSTO");
        fields.add("TGFPRO.MEDAUX");
        fields.add("TGFPRO.ALERTAESTMIN");
        fields.add("TGFPRO.APRESDETALHE");
        fields.add("TGFPRO.IMPLAUDOLOTE");
        fields.add("TGFPRO.PERCTOLPESOMAIOR");
        fields.add("TGFPRO.PERCTOLPESOMENOR");
        fields.add("TGFPRO.CODVOLPESOVAR");
        fields.add("TGFPRO.USACONTPESOVAR");
        fields.add("TGFPRO.PERCTOLPESOMAIORSEP");
        fields.add("TGFPRO.PERCTOLPESOMENORSEP");
        fields.add("TGFPRO.NATUREZAOPERDES");
        fields.add("TGFPRO.CONFERE");
        fields.add("TGFPRO.GERAPLAPROD");
        fields.add("TGFPRO.COMPONOBRIG");
        fields.add("TGFPRO.CONFCEGAPESO");
        fields.add("TGFPRO.CODVOLPLAN");
        fields.add("TGFPRO.CODFORMAPONTA");
        fields.add("TGFPRO.NOMETAB");
        fields.add("TGFPRO.LASTRO");
        fields.add("TGFPRO.CAMADAS");
        fields.add("TGFPRO.DTVALDIF");
        fields.add("TGFPRO.SHELFLIFE");
        fields.add("TGFPRO.ARMAZELOTE");
        fields.add("TGFPRO.SHELFLIFEMIN");
        fields.add("TGFPRO.DIASEXPEDICAO");
        fields.add("TGFPRO.IMPORDEMCORTE");
        fields.add("TGFPRO.USAIMPAGRUPMIN");
        fields.add("TGFPRO.CODAREASEP");
        fields.add("TGFPRO.CODVOLRES");
        fields.add("TGFPRO.USASERIESEPWMS");
        fields.add("TGFPRO.EXIGELASTROCAMADAS");
        fields.add("TGFPRO.RECUPAVARIA");
        fields.add("TGFPRO.CORFONTCONSPRECO");
        fields.add("TGFPRO.CORFUNDOCONSPRECO");
        fields.add("TGFPRO.CODMARCA");
        fields.add("TGFPRO.REGISTRARPESO");
        fields.add("TGFPRO.FRAGMENTALOTE");
        fields.add("TGFPRO.DESVIOMAXTOLCONFSEP");
        fields.add("TGFPRO.DESVIOMINTOLCONFSEP");
        fields.add("TGFPRO.UTILIZAENDFLUT");
        fields.add("TGFPRO.IMPETIQSEPWMS");
        fields.add("TGFPRO.TAMANHOMEDIOPECA");

        return fields;
    }

    /**
     * Appends a fixed set of TGFPRO columns to the caller's list in place. The Servico branch and
     * the Produto branch share it, so both hide exactly the same set.
     */
    private void addFieldsMedicamento(Collection<String> fields) {
        fields.add("TGFPRO.CODCPR");
        fields.add("TGFPRO.SEQSPR");
        fields.add("TGFPRO.CODCAT");
        fields.add("TGFPRO.SEQSCA");
        fields.add("TGFPRO.CODTER");
        fields.add("TGFPRO.SEQSTE");
        fields.add("TGFPRO.CODPAT");
        fields.add("TGFPRO.CODFAB");
        fields.add("TGFPRO.STATUSMED");
        fields.add("TGFPRO.IDENPORTARIA");
        fields.add("TGFPRO.LISTALPM");
        fields.add("TGFPRO.ONEROSO");
        fields.add("TGFPRO.REFMERCMED");
        fields.add("TGFPRO.CONTROLADO");
        fields.add("TGFPRO.IDENCORRELATO");
        fields.add("TGFPRO.IDENCOSME");
        fields.add("TGFPRO.PRODFALTA");
        fields.add("TGFPRO.IDENOTC");
        fields.add("TGFPRO.TERMOLABIL");
        fields.add("TGFPRO.TEMPMAXIMA");
        fields.add("TGFPRO.TEMPMINIMA");
        fields.add("TGFPRO.INDTIPREFBCICMSST");
    }

    /**
     * Returns the one-to-many relations (tabs) to hide. All five flags are read before any entity
     * check, so every call that passes the early return queries these parameters whatever the
     * entity is.
     */
    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList<>();
        // This entity hides only UtilizacaoProdutoParceiro and returns at once, without reading
        // any parameter.
        if ("RelacionamentoParceiroProduto".equals(this.entityName)) {
            abasOcultas.add("UtilizacaoProdutoParceiro");
            return abasOcultas;
        }

        boolean controleSeries = ((boolean) MGECoreParameter.getParameter("serv.multiplas.series.contrato"));
        boolean usaFaixa = ((boolean) MGECoreParameter.getParameter("serv.preco.faixa"));
        boolean usaImpostosvalidadesPorEmpresa = (boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
        boolean sasPresent = MGEUtils.isSasPresent();
        boolean controleLaudoAmostras = ((boolean) MGECoreParameter.getParameterAsBoolean("com.controle.laudo.amostras"));

        // With SAS present, the tab is hidden only when neither of the two keys is licensed;
        // holding either one keeps it. Without SAS, it stays unless the Servico block below hides
        // it.
        if (sasPresent) {
            Map licenses = SASComm.getLicensedProducts();
            if (!licenses.containsKey("30407") && !licenses.containsKey("30626"))
                abasOcultas.add("EquipamentoProtecaoIndividual");
        }
        // ProdutoServicoSerie and PrecoPorFaixa are hidden for any entity whose matching parameter
        // is false.
        if (!controleSeries)
            abasOcultas.add("ProdutoServicoSerie");
        if (!usaFaixa)
            abasOcultas.add("PrecoPorFaixa");
        // RelacaoGenericoEspecifico is hidden for every entity except Produto, and for Produto
        // only when mgecom.usa.produto.generico is false. For example, Servico hides it through
        // the else branch whatever that parameter holds.
        if ("Produto".equals(this.entityName)) {
            abasOcultas.add("RelacionamentoServicoStatus");
            if(!MGECoreParameter.getParameterAsBoolean("usa.modelo.veiculo.concessionaria")){
                abasOcultas.add("ProdutoModeloVeiculo");
            }
            if(!MGECoreParameter.getParameterAsBoolean("mgecom.usa.produto.generico")) {
                abasOcultas.add("RelacaoGenericoEspecifico");
            }
        }else{
            abasOcultas.add("RelacaoGenericoEspecifico");
        }
        // Servico hides six tabs in all cases. EquipamentoProtecaoIndividual and
        // ProdutoModeloVeiculo may already be in the list from earlier checks, in which case they
        // appear twice, and EmpresaProdutoImpostos may be added again just below.
        if ("Servico".equals(this.entityName)) {
            abasOcultas.add("FamiliaProduto");
            abasOcultas.add("ProdutoAlternativo");
            abasOcultas.add("EmpresaProdutoImpostos");
            abasOcultas.add("EquipamentoProtecaoIndividual");
            abasOcultas.add("RelacionamentoParceiroProduto");
            abasOcultas.add("ProdutoModeloVeiculo");
        }
        if ("ProdutoServicoContrato".equals(this.entityName))
            abasOcultas.add("PrecoContrato");
        // EmpresaProdutoImpostos shows only when com.impostos.por.empresa is true, for every
        // entity.
        if (!usaImpostosvalidadesPorEmpresa) {
            abasOcultas.add("EmpresaProdutoImpostos");
        }

        // VinculoAmostrasProduto shows only when com.controle.laudo.amostras is true.
        if(!controleLaudoAmostras) {
            abasOcultas.add("VinculoAmostrasProduto");
        }
        // These three tabs are hidden for every entity that reaches this point, so no entity other
        // than the early-return one ever shows them.
        abasOcultas.add("ProdutoData");
        abasOcultas.add("ItemComposicaoProduto");
        abasOcultas.add("Estoque");

        // Passing the list to AliquotaISSDynaformHelper is the last step before returning, so it
        // comes after every entry added above.
        AliquotaISSDynaformHelper.disableAbaAliquotaIssParceiro(abasOcultas);
        return abasOcultas;
    }


    /**
     * Must be called before the getters. The stored name chooses which branches apply, and a name
     * matching no literal gets only the common entries.
     */
    @Override
    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    /**
     * Returns fields the form ignores, as distinct from merely hiding them. The list is empty for
     * every entity except ProdutoAlternativo and Produto.
     */
    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        Collection<String> ignoredFields = new ArrayList<>();

        if ("ProdutoAlternativo".equals(this.entityName)) {
            // The value is compared with UNIDIRECIONAL after unboxing. A value of 0 leaves the
            // list empty, while any other value, for example 1, adds TGFPAL.PRIORIDADE and
            // TGFPAL.QUANTIDADE.
            Integer tipoDirecaoProdutoAlternativo = MGECoreParameter.getParameterAsInt("tipo.direcao.produto.alternativo");
            if (tipoDirecaoProdutoAlternativo != UNIDIRECIONAL) {
                ignoredFields.add("TGFPAL.PRIORIDADE");
                ignoredFields.add("TGFPAL.QUANTIDADE");
            }
        }
        // TGFPRO.TEMMEDICAO is ignored on Produto unless controla.fat.loc.bem is true.
        if ("Produto".equals(this.entityName) && !MGECoreParameter.getParameterAsBoolean("controla.fat.loc.bem")) {
            ignoredFields.add("TGFPRO.TEMMEDICAO");
        }

        return ignoredFields;
    }

    /**
     * A whitelist built only for TarifasCIP, pairing with the empty result getInvisibleFields
     * gives that entity; every other entity gets an empty list. TGFPRO.COMPLDESC is added twice,
     * so the list holds thirteen entries for twelve distinct columns.
     */
    @Override
    public Collection<String> getOnlyVisibleFields() throws Exception {
        Collection<String> visibleFields = new ArrayList<>();
        if ("TarifasCIP".equals(this.entityName)) {
            visibleFields.add("TGFPRO.CODPROD");
            visibleFields.add("TGFPRO.DESCRPROD");
            visibleFields.add("TGFPRO.COMPLDESC");
            visibleFields.add("TGFPRO.CODGRUPOPROD");
            visibleFields.add("TGFPRO.CODVOL");
            visibleFields.add("TGFPRO.CARACTERISTICAS");
            visibleFields.add("TGFPRO.NCM");
            visibleFields.add("TGFPRO.CODEXNCM");
            visibleFields.add("TGFPRO.COMPLDESC");
            visibleFields.add("TGFPRO.CODCTACTB");
            visibleFields.add("TGFPRO.CODCTACTB2");
            visibleFields.add("TGFPRO.CODCTACTB3");
            visibleFields.add("TGFPRO.CODCTACTB4");
        }
        return visibleFields;
    }

}
