/*
 * Budget and sales-target planning for the commercial module: it turns a target configuration into
 * filter dimensions, grid rows and period columns, then writes the user's edits back. Saved values
 * go straight into the target table through MetaAtual, unless the logged user is not one of the
 * configured approvers. In that case they go into AlteracaoMetaOrcamento rows tied to a pending
 * SolicitacaoLiberacaoOrcamento, which liberarReprovar later applies or rejects. Rows from
 * database reads, saved drafts, scenarios and spreadsheet imports are matched by the string that
 * montarRowKey builds, so each source must fill the same field names. Other sections save and
 * reapply forecast scenarios and import or export planning spreadsheets, reusing getEntidades,
 * getQueryEntidade and the draft kept in PlanejamentoMetaOrcamento.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Iterator;
import com.google.gson.JsonElement;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import java.util.Calendar;
import java.util.GregorianCalendar;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.JapeSessionContext;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import java.sql.Types;
import java.sql.SQLException;
import java.util.List;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import java.util.Comparator;
import java.util.TreeMap;
import javax.ejb.FinderException;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.impoexpoplanilha.Aba;
import br.com.meldaria.modelcore.util.impoexpoplanilha.DTO_DadosEntidade;
import br.com.meldaria.modelcore.util.impoexpoplanilha.DTO_Dimensao;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ImportExportConfig;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ImportExportPlanilhaOrcamentariaHelper;
import br.com.meldaria.modelcore.util.impoexpoplanilha.LinhaImportada;
import br.com.meldaria.modelcore.util.impoexpoplanilha.NotificacaoImportacao;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ValoresPeriodo;
import java.io.File;
import java.util.Map.Entry;
import org.apache.commons.fileupload.FileItem;
import br.com.meldaria.jape.util.TXManagerUtil;
import java.util.Collections;
import java.util.LinkedList;
import javax.servlet.http.HttpSession;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.gson.JsonParseException;
import java.io.IOException;

/**
 * Supplies the commercial tables and dimensions to the planning flow of
 * PlanejamentoOrcamentarioHelpper by overriding its hooks for entities, periodicity, grid queries,
 * loading, saving, scenarios and spreadsheets.
 */
public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

    /**
     * Maps each configuration field name (the same keys getEntidades uses, plus CODMETA) to the
     * column that stores it on target, proposal and forecast rows. VENDITEM, EXECUTANTE and
     * VENDEDOR all map to CODVEND. liberarPlanejamento reads only the values, salvarCenario
     * translates filter keys through it, and getCamposSignificativos walks both sides.
     */
    private static Map<String, String> camposMetasOrcamento = new HashMap<String, String>();

    static {
        camposMetasOrcamento.put("CODMETA", "CODMETA");
        camposMetasOrcamento.put("EMPRESA", "CODEMP");
        camposMetasOrcamento.put("CODPARC", "CODPARC");
        camposMetasOrcamento.put("LOCAL", "CODLOCAL");
        camposMetasOrcamento.put("REGIAO", "CODREG");
        camposMetasOrcamento.put("PRODUTO", "CODPROD");
        camposMetasOrcamento.put("GRUPO", "CODGRUPOPROD");
        camposMetasOrcamento.put("CENTRORESULTADO", "CODCENCUS");
        camposMetasOrcamento.put("NATUREZA", "CODNAT");
        camposMetasOrcamento.put("UF", "CODUF");
        camposMetasOrcamento.put("CIDADE", "CODCID");
        camposMetasOrcamento.put("PAIS", "CODPAIS");
        camposMetasOrcamento.put("PERFIL", "CODTIPPARC");
        camposMetasOrcamento.put("VENDITEM", "CODVEND");
        camposMetasOrcamento.put("EXECUTANTE", "CODVEND");
        camposMetasOrcamento.put("VENDEDOR", "CODVEND");
        camposMetasOrcamento.put("CODGER", "CODGER");
        camposMetasOrcamento.put("PROJETO", "CODPROJ");
        camposMetasOrcamento.put("MARCA", "MARCA");
        camposMetasOrcamento.put("GRUPONAT", "CODGRUPONAT");
    }

    /**
     * Builds one FiltroEntidade per planning dimension, keyed by configuration field name, and
     * caches the map per target code in the inherited entidadesFiltro. Later calls for the same
     * code return the cached map instance, so a change made by a caller is seen by every later
     * caller. Hierarchical dimensions get an SQL criteria string that limits which tree levels
     * appear, based on the depth configured in TGMSUB.
     */
    @Override
    protected Map<String, FiltroEntidade> getEntidades(BigDecimal codMeta) throws Exception {

        // Cache hit: a map already built for this target code is returned without touching the
        // database or re-reading the brand parameter.
        if (entidadesFiltro != null && entidadesFiltro.containsKey(codMeta)
                && entidadesFiltro.get(codMeta) != null) {
            return entidadesFiltro.get(codMeta);
        }

        // Only the integer part of the code is kept, because the code is pasted into SQL text. A
        // code of 12 becomes "12".
        String strCodMeta = String.valueOf(codMeta.intValue());
        // SQL expression for the depth limit: the GRAU configured in TGMSUB for this target and
        // field when it is positive, otherwise 999. Both %s placeholders take the field name, for
        // example String.format(grauNumber, "LOCAL", "LOCAL").
        String grauNumber = " CASE WHEN EXISTS(SELECT 1 FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('%s') AND CODMETA = "
                .concat(strCodMeta)
                .concat(" AND nullValue(GRAU,0) > 0) THEN (SELECT GRAU FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('%s') AND CODMETA = ")
                .concat(strCodMeta)
                .concat(") ELSE 999 END ");

        // SQL condition that holds when no positive depth is configured for the field. Its single
        // %s takes the field name.
        String notExistsGrau = " NOT EXISTS (SELECT 1 FROM TGMSUB WHERE CODMETA="
                .concat(strCodMeta)
                .concat(" AND UPPER(CODCAMPO) = UPPER('%s') AND nullValue(GRAU,0) > 0) ");


        Map<String, FiltroEntidade> entidadesFiltroMap = new HashMap<String, FiltroEntidade>();

        FiltroEntidade empresa = new FiltroEntidade();

        empresa.label = "Empresa";
        empresa.entity = "Empresa";
        empresa.field = "EMPRESA";
        empresa.fieldMET = "CODEMP";

        entidadesFiltroMap.put("EMPRESA", empresa);

        FiltroEntidade parceiro = new FiltroEntidade();

        parceiro.label = "Parceiro";
        parceiro.entity = "Parceiro";
        parceiro.field = "CODPARC";
        parceiro.fieldMET = "CODPARC";

        entidadesFiltroMap.put("CODPARC", parceiro);

        FiltroEntidade local = new FiltroEntidade();

        local.label = "Local";
        local.entity = "LocalEstoque";
        local.field = "LOCAL";
        local.hierarchical = true;
        local.fieldMET = "CODLOCAL";
        local.parameterMasc = "MASCLOCAL";
        // A location passes if it is analytic and no depth is configured, or if its GRAU is at
        // most the depth from grauNumber (999 when none is set). Code 0 is always excluded.
        // Region, product group, result centre, profile, project and nature group reuse this same
        // pattern with their own code and analytic columns.
        local.criteria = " \t(this.CODLOCAL <> 0 and ((this.ANALITICO = 'S' and " + String.format(notExistsGrau, local.field) + " )";
        local.criteria += "OR ( this.GRAU <= " + String.format(grauNumber, local.field, local.field) + ")))";


        entidadesFiltroMap.put("LOCAL", local);

        FiltroEntidade regiao = new FiltroEntidade();

        regiao.label = "Região";
        regiao.entity = "Regiao";
        regiao.field = "REGIAO";
        regiao.hierarchical = true;
        regiao.fieldMET = "CODREG";
        regiao.parameterMasc = "MASCREGIAO";
        regiao.criteria = " \t(this.CODREG <> 0 and ((this.ANALITICA = 'S' and " + String.format(notExistsGrau, regiao.field) + " )";
        regiao.criteria += "OR ( this.GRAU <= " + String.format(grauNumber, regiao.field, regiao.field) + ")))";


        entidadesFiltroMap.put("REGIAO", regiao);

        FiltroEntidade produto = new FiltroEntidade();

        produto.label = "Produto";
        produto.entity = "Produto";
        produto.field = "PRODUTO";
        produto.fieldMET = "CODPROD";

        entidadesFiltroMap.put("PRODUTO", produto);

        FiltroEntidade grupo = new FiltroEntidade();

        grupo.hierarchical = true;

        grupo.label = "Grupo de Produto";
        grupo.entity = "GrupoProduto";
        grupo.field = "GRUPO";
        grupo.fieldMET = "CODGRUPOPROD";
        grupo.parameterMasc = "MASCGRUPOPROD";
        grupo.criteria = " \t(this.CODGRUPOPROD <> 0 and ((this.ANALITICO = 'S' and " + String.format(notExistsGrau, grupo.field) + " )";
        grupo.criteria += "OR ( this.GRAU <= " + String.format(grauNumber, grupo.field, grupo.field) + ")))";


        entidadesFiltroMap.put("GRUPO", grupo);

        FiltroEntidade centroResultado = new FiltroEntidade();

        centroResultado.label = "Centro de Resultado";
        centroResultado.entity = "CentroResultado";
        centroResultado.field = "CENTRORESULTADO";

        centroResultado.hierarchical = true;
        centroResultado.fieldMET = "CODCENCUS";
        centroResultado.criteria = " (this.CODCENCUS <> 0 and ((this.ANALITICO = 'S' and " + String.format(notExistsGrau, centroResultado.field) + " )";
        centroResultado.criteria += "OR ( this.GRAU <= " + String.format(grauNumber, centroResultado.field, centroResultado.field) + ")))";
        centroResultado.parameterMasc = "MASCCENCUS";

        entidadesFiltroMap.put("CENTRORESULTADO", centroResultado);

        FiltroEntidade natureza = new FiltroEntidade();

        natureza.label = "Natureza";
        natureza.entity = "Natureza";
        natureza.field = "NATUREZA";
        natureza.hierarchical = true;
        natureza.fieldMET = "CODNAT";
        // Natures must also have a type: analytic ones need TIPNAT equal to the #TIPNAT#
        // placeholder, and deeper ones compare TIPNAT, or the value of the
        // SNK_GET_NAT_FILHA_REC_DESP database function when TIPNAT is null, against it.
        // getCodigosEntidade replaces the placeholder with the target's revenue/expense type
        // before running the criteria.
        natureza.criteria = " \t(this.TIPNAT IS NOT NULL and this.CODNAT <> 0 and ((this.ANALITICA = 'S' and this.TIPNAT = '#TIPNAT#' and " + String.format(notExistsGrau, natureza.field) + " )";
        natureza.criteria += "OR ( nullValue(this.TIPNAT,${user.name}.SNK_GET_NAT_FILHA_REC_DESP(this.CODNAT, this.ANALITICA, this.GRAU)) = '#TIPNAT#' AND this.GRAU <= " + String.format(grauNumber, natureza.field, natureza.field) + ")))";
        natureza.parameterMasc = "MASCNATUREZA";

        entidadesFiltroMap.put("NATUREZA", natureza);

        FiltroEntidade uf = new FiltroEntidade();

        uf.label = "Estado (UF)";
        uf.entity = "UnidadeFederativa";
        uf.field = "UF";
        uf.fieldMET = "CODUF";

        entidadesFiltroMap.put("UF", uf);

        FiltroEntidade cidade = new FiltroEntidade();

        cidade.label = "Cidade";
        cidade.entity = "Cidade";
        cidade.field = "CIDADE";
        cidade.fieldMET = "CODCID";

        entidadesFiltroMap.put("CIDADE", cidade);

        FiltroEntidade pais = new FiltroEntidade();

        pais.label = "País";
        pais.entity = "Pais";
        pais.field = "PAIS";
        pais.fieldMET = "CODPAIS";

        entidadesFiltroMap.put("PAIS", pais);

        FiltroEntidade perfil = new FiltroEntidade();

        perfil.label = "Perfil Principal";
        perfil.entity = "Perfil";
        perfil.field = "PERFIL";
        perfil.hierarchical = true;
        perfil.fieldMET = "CODTIPPARC";
        perfil.parameterMasc = "MASCTIPOPARC";
        perfil.criteria = " \t(this.CODTIPPARC <> 0 and ((this.ANALITICO = 'S' and " + String.format(notExistsGrau, perfil.field) + " )";
        perfil.criteria += "OR ( this.GRAU <= " + String.format(grauNumber, perfil.field, perfil.field) + ")))";


        entidadesFiltroMap.put("PERFIL", perfil);

        FiltroEntidade vendedorItem = new FiltroEntidade();

        vendedorItem.label = "Vendedor Item";
        vendedorItem.entity = "VendedorItem";
        vendedorItem.field = "VENDITEM";
        vendedorItem.fieldMET = "CODVEND";
        // The three seller dimensions differ only in allowed TIPVEND codes: item sellers take R,
        // S, T, V and G, executants only E, and seller/buyer adds C to the item list. All three
        // store their code in CODVEND.
        vendedorItem.criteria = " this.TIPVEND IN('R', 'S', 'T', 'V', 'G') ";

        entidadesFiltroMap.put("VENDITEM", vendedorItem);

        FiltroEntidade executante = new FiltroEntidade();

        executante.label = "Executante";
        executante.entity = "ExecutanteItem";
        executante.field = "EXECUTANTE";
        executante.fieldMET = "CODVEND";
        executante.criteria = " this.TIPVEND = 'E' ";

        entidadesFiltroMap.put("EXECUTANTE", executante);

        FiltroEntidade vendedorComprador = new FiltroEntidade();

        vendedorComprador.label = "Vendedor/Comprador";
        vendedorComprador.entity = "Vendedor";
        vendedorComprador.field = "VENDEDOR";
        vendedorComprador.fieldMET = "CODVEND";
        vendedorComprador.criteria = " this.TIPVEND IN('C', 'R', 'S', 'T', 'V', 'G') ";

        entidadesFiltroMap.put("VENDEDOR", vendedorComprador);

        FiltroEntidade gerente = new FiltroEntidade();

        gerente.label = "Gerente";
        gerente.entity = "Gerente";
        gerente.field = "CODGER";
        gerente.fieldMET = "CODGER";
        // A manager is a TIPVEND 'G' seller whose code appears as CODGER on at least one seller
        // row.
        gerente.criteria = " this.TIPVEND  = 'G' AND EXISTS (SELECT 1 FROM TGFVEN V WHERE CODGER = this.CODVEND) ";

        entidadesFiltroMap.put("CODGER", gerente);

        FiltroEntidade projeto = new FiltroEntidade();

        projeto.label = "Projeto";
        projeto.entity = "Projeto";
        projeto.field = "PROJETO";
        projeto.hierarchical = true;
        projeto.fieldMET = "CODPROJ";
        projeto.parameterMasc = "MASCPROJETO";
        projeto.criteria = " \t(this.CODPROJ <> 0 and ((this.ANALITICO = 'S' and " + String.format(notExistsGrau, projeto.field) + " )";
        projeto.criteria += "OR ( this.GRAU <= " + String.format(grauNumber, projeto.field, projeto.field) + ")))";

        entidadesFiltroMap.put("PROJETO", projeto);

        // The brand dimension has two forms. With the brand register enabled it is a normal
        // MarcaProduto entity. Otherwise it gets a fixed option list built from the distinct brand
        // texts found on products.
        boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");

        if (usaCadastroMarcas) {
            FiltroEntidade marca = new FiltroEntidade();

            marca.label = "Marca";
            marca.entity = "MarcaProduto";
            marca.field = "MARCA";
            marca.fieldMET = "MARCA";
            entidadesFiltroMap.put("MARCA", marca);
        } else {
            // The connection opened here is used only to read the brand list, and the finally
            // block closes it even when the query fails.
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                FiltroEntidade marca = new FiltroEntidade();

                marca.label = "Marca";
                marca.field = "MARCA";
                marca.entity = "MarcaProduto";
                marca.fieldMET = "MARCA";

                ArrayList<Option> opcoes = new ArrayList<Option>();

                NativeSql queMetas = new NativeSql(jdbc);

                queMetas.appendSql("SELECT DISTINCT(MARCA) FROM TGFPRO WHERE MARCA IS NOT NULL ORDER BY MARCA");

                ResultSet rs = queMetas.executeQuery();
                // Each distinct brand becomes one Option whose data and value are the same brand
                // text, in alphabetical order from the query.
                while (rs.next()) {

                    Option option = new Option();

                    option.data = rs.getString("MARCA");
                    option.value = rs.getString("MARCA");

                    opcoes.add(option);
                }

                marca.opcoes = opcoes;

                entidadesFiltroMap.put("MARCA", marca);

            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        FiltroEntidade grupoNatureza = new FiltroEntidade();

        grupoNatureza.label = "Grupo de Natureza";
        grupoNatureza.entity = "GrupoNaturezas";
        grupoNatureza.field = "GRUPONAT";
        grupoNatureza.fieldMET = "CODGRUPONAT";
        grupoNatureza.hierarchical = true;
        grupoNatureza.parameterMasc = "MASCGRUPONAT";
        grupoNatureza.criteria = " \t(this.CODGRUPONAT <> 0 and ((this.ANALITICO = 'S' and " + String.format(notExistsGrau, grupoNatureza.field) + " )";
        grupoNatureza.criteria += "OR ( this.GRAU <= " + String.format(grauNumber, grupoNatureza.field, grupoNatureza.field) + ")))";

        entidadesFiltroMap.put("GRUPONAT", grupoNatureza);

        // The cache map is created lazily the first time any target's entities are built.
        if (entidadesFiltro == null) {
            entidadesFiltro = new HashMap<BigDecimal, Map<String, FiltroEntidade>>();
        }

        entidadesFiltro.put(codMeta, entidadesFiltroMap);

        return entidadesFiltroMap;
    }

    @Override
    protected void validarConfiguracaoMeta(DynamicVO configMetaVO) throws BusinessException {
        // A negative PERIODO is rejected with CORE_E01007. Zero and positive codes are left for
        // getPeriocidade to accept or refuse.
        if (configMetaVO.asInt("PERIODO") < 0) {
            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01007",
                new BusinessException(I18nServerSideBundle.getString("msgAvisoPeriodo",
                    PlanejamentoOrcamentarioUtils.class))
            );
        }
    }

    @Override
    protected String getEntityConfigMeta() {
        return "ConfiguracaoMeta";
    }

    @Override
    protected BigDecimal getDataInicio(DynamicVO configMetaVO) throws Exception {
        // DTINICORC is read as an int. Zero means no start value and returns BigDecimal.ZERO, and
        // any other value is wrapped as a BigDecimal, so 3 gives 3.
        int dtInicio = configMetaVO.asInt("DTINICORC");

        if (dtInicio != 0) {
            BigDecimal mes = BigDecimalUtil.buildFromDouble(dtInicio);

            return mes;
        }

        return BigDecimal.ZERO;
    }

    @Override
    protected Periocidade getPeriocidade(DynamicVO configMetaVO) throws Exception {
        Periocidade periocidade = null;

        int periodo = configMetaVO.asInt("PERIODO");

        // PERIODO codes map as follows: 0 daily, 1 weekly, 4 monthly, 5 bimonthly, 6 quarterly, 7
        // four-monthly, 8 half-yearly, 9 yearly and 10 single interval. Codes 2, 3 and anything
        // above 10 fall to default and end in the CORE_E01008 error below.
        switch (periodo) {
            case 0:
                periocidade = Periocidade.DIARIA;
                break;
            case 1:
                periocidade = Periocidade.SEMANAL;
                break;
            case 4:
                periocidade = Periocidade.MENSAL;
                break;
            case 5:
                periocidade = Periocidade.BIMESTRAL;
                break;
            case 6:
                periocidade = Periocidade.TRIMESTRAL;
                break;
            case 7:
                periocidade = Periocidade.QUADRIMESTRAL;
                break;
            case 8:
                periocidade = Periocidade.SEMESTRAL;
                break;
            case 9:
                periocidade = Periocidade.ANUAL;
                break;
            case 10:
                periocidade = Periocidade.INTERVALO_UNICO;
                break;
            default:
                break;
        }

        if (periocidade == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01008",
                new Exception("Periodicidade da meta não pode ser usado no planejamento.")
            );
        }

        return periocidade;
    }

    @Override
    protected FiltroEntidade getEntidadeDetalhe(DynamicVO configMetaVO) throws Exception {
        // The detail dimension is the configured field with the highest order number. With
        // EMPRESA=1, REGIAO=2 and PRODUTO=3, the detail is PRODUTO. If two fields share an order
        // number, only one of them stays in campos, because the second put replaces the first.
        Map<Integer, String> campos = new HashMap<Integer, String>();

        int max = 0;

        Map<String, FiltroEntidade> entidades = getEntidades(configMetaVO.asBigDecimal("CODMETA"));

        for (String field : entidades.keySet()) {
            if (configMetaVO.asInt(field) > 0) {
                campos.put(configMetaVO.asInt(field), field);

                max = configMetaVO.asInt(field) > max ? configMetaVO.asInt(field) : max;
            }
        }

        // If no field has a positive order, the target has no significant fields, and CORE_E01009
        // names the target description.
        if (max == 0) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01009",
                new IllegalStateException("Favor verifique os campos Campos Significativos da configuração da meta "
                    + configMetaVO.asString("DESCRMETA"))
            );
        }

        FiltroEntidade filtro = entidades.get(campos.get(max));

        return filtro;
    }

    @Override
    public void processarDadosPlanejamentoMeta(JsonObject params, EntityFacade entityFacade, Map<String, Row> mapDados) throws Exception {
        // Saves the edited grid rows. Each key of mapDados is a row key and each Row holds
        // per-period values. Users who need approval get proposal rows plus a notice to the
        // approvers. Everyone else writes straight into the target table, one record per period
        // date returned by getMapDataReferencia for the requested year.
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");

        DynamicVO configMetaVO = getConfigMetaVO(codMeta);

        BigDecimal codUsuario = ConfiguracaoMetasUtils.getCodUsuarioLogado();

        boolean exigeAprovacao = exigeAprovacaoOrcamento(configMetaVO, codUsuario);

        BigDecimal ano = JsonUtils.getBigDecimalOrZero(params, "ano");

        Map<String, FiltroEntidade> entidadeMap = getEntidades(codMeta);

        JdbcWrapper jdbc = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();

            // The approval path receives the year itself. The direct path receives period dates
            // derived from the year, because TGMMET stores one record per reference date.
            if (exigeAprovacao) {
                processaDadosTGMAPO(entityFacade, jdbc, configMetaVO, codMeta, ano, mapDados, entidadeMap, codUsuario);
                gerarAvisoSolicitacao(codUsuario, configMetaVO);
            } else {
                processaDadosTGMMET(entityFacade, jdbc, configMetaVO, codMeta, getMapDataReferencia(configMetaVO, ano.intValue()), mapDados, entidadeMap);
            }
        } finally {
            jdbc.closeSession();
        }
    }


    /**
     * Sends one system notification per configured approver, telling them that the sender has a
     * new pending request for this target.
     */
    private void gerarAvisoSolicitacao(BigDecimal codUsuRemetente, DynamicVO configMetaVO) throws Exception {
        Collection<DynamicVO> liberadoresVO = configMetaVO.asCollection("UsuarioLiberadorMeta");

        // With no approvers configured, no notice is sent and no service is looked up.
        if (!liberadoresVO.isEmpty()) {
            PlatformService servicoNotification = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");
            servicoNotification.set("titulo", I18nServerSideBundle.getString("aprovacaoplanejamento", PlanejamentoOrcamentarioUtils.class));
            servicoNotification.set("descricao", I18nServerSideBundle.getString("existenovasolicitacao", PlanejamentoOrcamentarioUtils.class, configMetaVO.asBigDecimal("CODMETA"), configMetaVO.asString("DESCRMETA")));
            servicoNotification.set("codUsuRemetente", codUsuRemetente);
            // One service instance is reused. Only the recipient changes between execute calls, so
            // title, description and sender stay the same for every approver.
            for (DynamicVO vo : liberadoresVO) {
                servicoNotification.set("codUsu", vo.asBigDecimal("CODUSU"));
                servicoNotification.execute();
            }

        }
    }

	/**
	 * Writes each grid row as a proposal for the logged user. A row is located by target,
	 * requester and the row's dimension columns, limited to proposals whose request is not yet
	 * approved. RECDESP is read with get rather than remove, so it stays in atributosFiltro,
	 * becomes one of the WHERE columns and is copied onto the proposal by
	 * builderAlteracaoOrcamento.
	 */
	private void processaDadosTGMAPO(EntityFacade entityFacade, JdbcWrapper jdbc, DynamicVO configMetaVO, BigDecimal codMeta, BigDecimal ano, Map<String, Row> mapDados, Map<String, FiltroEntidade> entidadeMap, BigDecimal codUsuario) throws Exception {
		
		// For single-interval targets, the proposal stores the interval start date. For other
		// targets, dhIntunico stays null and the year identifies the proposal.
		DynamicVO limitacoesIntervaloUnicoVO = (DynamicVO)configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
		Timestamp dhIntunico = null;
		
		if (limitacoesIntervaloUnicoVO != null) {
			dhIntunico = limitacoesIntervaloUnicoVO.asTimestamp("DTINIC");
		}
		
		for(String key : mapDados.keySet()) {
			Map<String, Object> atributosFiltro = buildAtributos(key, entidadeMap);
			String recDesp = (String) atributosFiltro.get("RECDESP");
			if(recDesp == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01010", 
						new Exception("Erro interno, 'Tipo Meta' não foi informado no planejamento."));
			}
			
			// The parameter order must match the WHERE text built below: CODMETA, CODSOLICITANTE,
			// then the attribute values. Both loops walk the same unchanged HashMap, so its values
			// come out in the same order as its keys.
			ArrayList<Object> valoresFiltro = new ArrayList<>();
			valoresFiltro.add(codMeta);
			valoresFiltro.add(codUsuario);
			valoresFiltro.addAll(atributosFiltro.values());
			
			StringBuffer where = new StringBuffer();
			where.append(" CODMETA = ? ");
			where.append(" AND CODSOLICITANTE = ? ");
			
			Iterator<String> iteMet = atributosFiltro.keySet().iterator();
			while (iteMet.hasNext()) {
				where.append(" AND ").append(iteMet.next()).append(" =  ?");
			}
			// only previews whose solicitation is still pending approval
			where.append(" AND EXISTS (SELECT 1 FROM TGMSLO SLO WHERE SLO.CODMETA = this.CODMETA ");
	    	where.append("    \t\t   AND SLO.CODSOLICITANTE = this.CODSOLICITANTE  ");
	    	where.append("    \t\t   AND SLO.NUSOLICITACAO = this.NUSOLICITACAO  ");
	    	where.append("    \t\t   AND ( SLO.STATUS <> 'A' or SLO.DHAPROVACAO IS NULL)) ");
			
			// A missing key cannot occur here, because the key comes from mapDados itself.
			Row row = mapDados.get(key);
			incluirAlterarPrevisaoMeta(entityFacade, atributosFiltro, where.toString(), valoresFiltro, row, codMeta, codUsuario, ano, dhIntunico);
		}
	}

	/**
	 * Upserts one MetaAtual record per row and per period date that has a value, and deletes
	 * records for periods the user cleared. The JDBC session belongs to the caller, so only the
	 * delete statement is released here.
	 */
	private void processaDadosTGMMET(EntityFacade entityFacade, JdbcWrapper jdbc, DynamicVO configMetaVO, BigDecimal codMeta, Map<String, Timestamp> periodos, Map<String, Row> mapDados, Map<String, FiltroEntidade> entidadeMap) throws Exception {

		NativeSql queryDelete = null;
		
		try {
			// camposMap is shared across all rows and periods. CODMETA, DTREF and DHALTER are
			// overwritten each time, and the value column is removed after every write.
			Map<String, Object> camposMap = new HashMap<>();
			camposMap.put("CODMETA", codMeta);
			
			Timestamp hoje = TimeUtils.getNow();
			StringBuffer where = null;
			
			for(String key : mapDados.keySet()) {
				Map<String, Object> atributosFiltro = buildAtributos(key, entidadeMap);
				// RECDESP is removed so it does not become a TGMMET filter column. It only decides
				// which value column receives the amount.
				String recDesp = (String) atributosFiltro.remove("RECDESP");
				if(recDesp == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01011", 
							new Exception("Erro interno, 'Tipo Meta' não foi informado no planejamento."));
				}
				
				Row row = mapDados.get(key);
				
				String campoPrevisto = "";
				// periodos maps period names such as PREVISTO3 to the reference date of that
				// period, as built by getMapDataReferencia.
				Iterator<Map.Entry<String, Timestamp>> it = periodos.entrySet().iterator();
				while (it.hasNext()) {
					java.util.Map.Entry<String,java.sql.Timestamp> entry = it.next();
					Timestamp dtRef = entry.getValue();
					
					ArrayList<Object> valoresFiltro = new ArrayList<>();
					valoresFiltro.add(codMeta);
					valoresFiltro.add(dtRef);
					valoresFiltro.addAll(atributosFiltro.values());
					
					// The WHERE text and the delete statement are built once, from the first key's
					// columns, and reused for every later key. This relies on every key producing
					// the same column set, with values in matching HashMap order.
					if(where == null) {
						where = new StringBuffer();
						
						where.append(" CODMETA = ? ");
						where.append(" AND DTREF = ? ");
						
						Iterator<String> iteMet = atributosFiltro.keySet().iterator();
						while (iteMet.hasNext()) {
							where.append(" AND ").append(iteMet.next()).append(" =  ?");
						}
						
						queryDelete = new NativeSql(jdbc);
						// Statement reuse and a batch size of 100 are configured, but the delete
						// below is run with executeUpdate, one statement per cleared period.
						queryDelete.setReuseStatements(true);
						queryDelete.appendSql(" DELETE FROM TGMMET WHERE ");
						queryDelete.appendSql(where.toString());
						queryDelete.setBatchUpdateSize(100);
					}
					
					// the period key names the Row field holding the value
					Field field = row.getClass().getDeclaredField(entry.getKey());
					// The period name selects a Row field by reflection, so Row must declare a
					// BigDecimal field with that exact name. Otherwise getDeclaredField throws
					// NoSuchFieldException.
					BigDecimal valor = (BigDecimal) field.get(row);
					if(valor != null) {
						// When METAPORQTD is "S", the target is quantity based and the amount goes
						// to QTDPREV. Otherwise revenue rows ("R") use PREVREC and every other
						// type uses PREVDESP. With no configuration VO, campoPrevisto keeps its
						// previous value.
						if(configMetaVO != null) {
							
							if (configMetaVO.containsProperty("METAPORQTD") && "S".equalsIgnoreCase(configMetaVO.asString("METAPORQTD"))) {
								campoPrevisto = "QTDPREV";
							} else {
								campoPrevisto = recDesp.equals("R") ? "PREVREC" : "PREVDESP";
							}
						}
						
						// The stored amount is the absolute value rounded to 2 places by
						// BigDecimalUtil.getRounded, so a grid value of -150.25 for an expense row
						// is stored as 150.25.
						camposMap.put(campoPrevisto, BigDecimalUtil.getRounded(valor.abs(), 2));
						camposMap.put("DTREF", dtRef);
						camposMap.put("DHALTER", hoje);
						
						incluirAlterarMeta(entityFacade, atributosFiltro, where.toString(), valoresFiltro, camposMap);
						
						// Removing the value column prevents a PREVREC amount from being written
						// again with a later PREVDESP row that reuses camposMap.
						camposMap.remove(campoPrevisto);
					} else if(StringUtils.getEmptyAsNull(row.remover) != null){
						if(row.remover.indexOf(entry.getKey()) > -1){
							queryDelete.cleanParameters();
							queryDelete.addParameter(valoresFiltro);
							queryDelete.executeUpdate();
						} 
					}
				}
			}
			
			// flushBatchTail runs only if at least one row reached the point where the delete
			// statement is created.
			if(queryDelete != null) 
				queryDelete.flushBatchTail();
		} finally {
			NativeSql.releaseResources(queryDelete);
		}
	}

	private void incluirAlterarPrevisaoMeta(EntityFacade entityFacade, Map<String, Object> atributosFiltro, String where, ArrayList<Object> valoresFiltro, Row row, BigDecimal codMeta, BigDecimal codUsuario, BigDecimal ano, Timestamp dhIntunico) throws Exception {
		// Finds this row's pending proposal with the finder built by processaDadosTGMAPO. The
		// first match is updated; if there is none, a new proposal is created.
		Collection<PersistentLocalEntity> metasVO = entityFacade.findByDynamicFinder(new FinderWrapper("AlteracaoMetaOrcamento", where, valoresFiltro.toArray()));
		
		DynamicVO alteracaoOrcamentoVO = null;
		PersistentLocalEntity persistentMeta = null;
		
		if(!metasVO.isEmpty()) {
			persistentMeta = metasVO.iterator().next();
			alteracaoOrcamentoVO = (DynamicVO) persistentMeta.getValueObject();
		}
		
		// Updating an existing proposal also reopens its request, setting it back to pending with
		// no approval date, before the new values overwrite the old ones.
		if(alteracaoOrcamentoVO != null) {
			incluirAlterarSolicitacaoOrcamento(entityFacade, codMeta, codUsuario);
			
			builderAlteracaoOrcamento(alteracaoOrcamentoVO, atributosFiltro, row);
			persistentMeta.setValueObject((EntityVO) alteracaoOrcamentoVO);
		} else {
			// A new proposal is linked to the request returned by
			// incluirAlterarSolicitacaoOrcamento through CODSOLICITANTE and NUSOLICITACAO, and
			// carries the year and the interval start date.
			alteracaoOrcamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AlteracaoMetaOrcamento");
			DynamicVO solicitacaoVO = incluirAlterarSolicitacaoOrcamento(entityFacade, codMeta, codUsuario);
			
			alteracaoOrcamentoVO.setProperty("DHINTUNICO", dhIntunico);
			alteracaoOrcamentoVO.setProperty("ANO", ano);
			alteracaoOrcamentoVO.setProperty("CODMETA", codMeta);
			alteracaoOrcamentoVO.setProperty("CODSOLICITANTE", solicitacaoVO.asBigDecimal("CODSOLICITANTE"));
			alteracaoOrcamentoVO.setProperty("NUSOLICITACAO", solicitacaoVO.asBigDecimal("NUSOLICITACAO"));
			
			builderAlteracaoOrcamento(alteracaoOrcamentoVO, atributosFiltro, row);
			entityFacade.createEntity("AlteracaoMetaOrcamento", (EntityVO) alteracaoOrcamentoVO);
		}
	}

	/**
	 * Returns the open approval request for this target and requester, or creates one. "Open"
	 * means status P or no approval date. A found request is reset to pending, so editing after a
	 * rejection resubmits it. A new request records the target, the requester and the current
	 * time.
	 */
	private DynamicVO incluirAlterarSolicitacaoOrcamento(EntityFacade entityFacade, BigDecimal codMeta, BigDecimal codUsuario) throws Exception {
		DynamicVO solicitacoVO = null;
		String where = " this.CODMETA = ? AND this.CODSOLICITANTE = ? AND ( this.STATUS = 'P' or this.DHAPROVACAO IS NULL) ";
		FinderWrapper finder = new FinderWrapper("SolicitacaoLiberacaoOrcamento", where, new Object[]{codMeta, codUsuario});
		Collection<PersistentLocalEntity> persistentLocalEntity = entityFacade.findByDynamicFinder(finder);
		
		if (!persistentLocalEntity.isEmpty()) {
			PersistentLocalEntity persistentMeta = persistentLocalEntity.iterator().next();
			solicitacoVO = (DynamicVO) persistentMeta.getValueObject();
			solicitacoVO.setProperty("STATUS", "P");
			solicitacoVO.setProperty("DHAPROVACAO", null);
			
			persistentMeta.setValueObject((EntityVO) solicitacoVO);
		} else {
			solicitacoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("SolicitacaoLiberacaoOrcamento");
			solicitacoVO.setProperty("CODMETA", codMeta);
			solicitacoVO.setProperty("CODSOLICITANTE", codUsuario);
			solicitacoVO.setProperty("DHSOLICITACAO", TimeUtils.getNow());
			
			entityFacade.createEntity("SolicitacaoLiberacaoOrcamento", (EntityVO) solicitacoVO);
		}
		
		return solicitacoVO;
	}

	/**
	 * Copies the dimension columns, including RECDESP when present, and the twelve period values
	 * onto a proposal. Only PREVISTO1 to PREVISTO12 are copied.
	 */
	private void builderAlteracaoOrcamento(DynamicVO vo, Map<String, Object> atributosFiltro, Row row) {
		for(String campoTGMFCT : atributosFiltro.keySet()) {
			vo.setProperty(campoTGMFCT, atributosFiltro.get(campoTGMFCT));
		}
		
		vo.setProperty("PREVISTO1", getAbsoluteAsNull(row.PREVISTO1));
		vo.setProperty("PREVISTO2", getAbsoluteAsNull(row.PREVISTO2));
		vo.setProperty("PREVISTO3", getAbsoluteAsNull(row.PREVISTO3));
		vo.setProperty("PREVISTO4", getAbsoluteAsNull(row.PREVISTO4));
		vo.setProperty("PREVISTO5", getAbsoluteAsNull(row.PREVISTO5));
		vo.setProperty("PREVISTO6", getAbsoluteAsNull(row.PREVISTO6));
		vo.setProperty("PREVISTO7", getAbsoluteAsNull(row.PREVISTO7));
		vo.setProperty("PREVISTO8", getAbsoluteAsNull(row.PREVISTO8));
		vo.setProperty("PREVISTO9", getAbsoluteAsNull(row.PREVISTO9));
		vo.setProperty("PREVISTO10", getAbsoluteAsNull(row.PREVISTO10));
		vo.setProperty("PREVISTO11", getAbsoluteAsNull(row.PREVISTO11));
		vo.setProperty("PREVISTO12", getAbsoluteAsNull(row.PREVISTO12));
	}

	/**
	 * Null stays null. Any other value becomes its absolute value rounded to 2 places, so -80 is
	 * stored as a positive 80 at scale 2.
	 */
	private BigDecimal getAbsoluteAsNull (BigDecimal value) {
		if(value == null)
			return null;
		
		return BigDecimalUtil.getRounded(value.abs(), 2);
	}

	// key format: NAME=VALUE pairs separated by "&!&"
	private Map<String, Object> buildAtributos(String chave, Map<String, FiltroEntidade> entidadeMap) {
		// Turns a row key back into column filters. For
		// "ANO=5&!&RECDESP=R&!&EMPRESA=1&!&PRODUTO=", the result is RECDESP="R", CODEMP=1 and
		// CODPROD=0. ANO is dropped, and names not found in entidadeMap are ignored.
		Map<String, Object> atributosFiltro = new HashMap<>();
		for (String campo : chave.split("&!&")) {
				
			String[] parts = campo.split("=");
			String name = parts[0];
			// "PRODUTO=" splits to a single element, because String.split drops trailing empty
			// strings, so the value defaults to "0". A present but empty value becomes null
			// through getEmptyAsNull.
			String value = parts != null && parts.length >= 2 ? StringUtils.getEmptyAsNull(parts[1]) : "0";
			
			// RECDESP is kept under its own name as text. The callers either remove it or keep it
			// as a filter column.
			if("RECDESP".equals(name))
				atributosFiltro.put("RECDESP", StringUtils.getEmptyAsNull(value));
			else if(!"ANO".equals(name)) {
				FiltroEntidade entidade = entidadeMap.get(name);
				if (entidade != null) {
					String campoTGMMET = entidade.fieldMET;
					// Brand is a text column and keeps its string value. Every other dimension
					// value is converted with BigDecimalUtil.valueOf and stored under the
					// dimension's fieldMET column.
					if ("MARCA".equals(name)) {
						atributosFiltro.put(campoTGMMET, value);
					} else {
						atributosFiltro.put(campoTGMMET, BigDecimalUtil.valueOf(value));
					}
				}
			}
		}
		return atributosFiltro;
	}

	/**
	 * Approval is required only when the target has approvers and the current user is not one of
	 * them. With no approvers, or when the user is an approver, edits are saved directly.
	 */
	private boolean exigeAprovacaoOrcamento(DynamicVO configMetaVO, BigDecimal codUsuario) {
		Collection<DynamicVO> liberadoresVO = configMetaVO.asCollection("UsuarioLiberadorMeta");
		
		if (!liberadoresVO.isEmpty()) {
			return !ehUsuarioAprovador(liberadoresVO, codUsuario);
		}
		
		return false;
	}

	/**
	 * Codes are compared with compareTo, so 5 and 5.00 count as the same user. A null list means
	 * the user is not an approver.
	 */
	private boolean ehUsuarioAprovador(Collection<DynamicVO> liberadoresVO, BigDecimal codUsuario) {
		if (liberadoresVO != null) {
			for (DynamicVO vo : liberadoresVO) {
				if (codUsuario.compareTo(vo.asBigDecimal("CODUSU")) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Updates the first MetaAtual record matched by where and valoresFiltro with every entry of
	 * camposMap. When there is no match, it creates a record with those entries plus the dimension
	 * columns.
	 */
	private void incluirAlterarMeta(EntityFacade entityFacade, Map<String, Object> atributosFiltro, String where, Collection<Object> valoresFiltro, Map<String, Object> camposMap) throws Exception {
		FinderWrapper finder = new FinderWrapper("MetaAtual", where, valoresFiltro.toArray());
		Collection<PersistentLocalEntity> metasVO = entityFacade.findByDynamicFinder(finder);
		
		if(!metasVO.isEmpty()) {
			PersistentLocalEntity persistentMeta = metasVO.iterator().next();
			DynamicVO metaVO = (DynamicVO) persistentMeta.getValueObject();
			for(String campo : camposMap.keySet()) {
				metaVO.setProperty(campo, camposMap.get(campo));
			}
			
			persistentMeta.setValueObject((EntityVO) metaVO);
		} else {
			DynamicVO metaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MetaAtual");
			
			for(String campo : camposMap.keySet()) {
				metaVO.setProperty(campo, camposMap.get(campo));
			}
			
			Iterator<String> iteMet = atributosFiltro.keySet().iterator();
			while (iteMet.hasNext()) {
				String campoTGMMET = iteMet.next();
				// RECDESP is skipped because it is not a MetaAtual column. processaDadosTGMMET has
				// already removed it, so this guard matters only for callers whose maps still hold
				// it.
				if (!"RECDESP".equals(campoTGMMET)) {
					metaVO.setProperty(campoTGMMET, atributosFiltro.get(campoTGMMET));
				}
			}
			entityFacade.createEntity("MetaAtual", (EntityVO) metaVO);
		}
	}

	/**
	 * Chooses the grid query for a detail entity. Every builder here returns PK, DESCRICAO, PK_PAI
	 * and ANALITICA columns, ordered by PK or by description depending on ordenarPelaPK. Tree
	 * entities go through the inherited getQueryHierarquica with their table, parent column, mask
	 * parameter and active flag.
	 */
	@Override
	protected NativeSql getQueryEntidade(String entidadeDetalhe, JdbcWrapper jdbc,
			String expression, boolean ordenarPelaPK, BigDecimal codEmp) throws Exception {
	       NativeSql query = null;
	        if ("Natureza".equals(entidadeDetalhe)) {
	            query = getQueryHierarquica(jdbc, expression, "CODNAT", "DESCRNAT", "CODNATPAI", "ANALITICA", "GRAU", "TGFNAT", "Natureza", "MASCNATUREZA", "Natureza", "ATIVA");
	        } else if ("MarcaProduto".equals(entidadeDetalhe)) {
	            query = getQueryMarca(jdbc, expression);
	        } else if ("Executante".equals(entidadeDetalhe)) {
	        	query = getQueryTGFVEN(jdbc,expression,"'E'", ordenarPelaPK);
	        } else if ("VendedorItem".equals(entidadeDetalhe)) {
	        	// The item-seller query runs against the Vendedor criteria, so the entity name in
	        	// the user's expression is rewritten to match before the criteria are added.
	        	if(expression != null) 
	        		expression = StringUtils.replaceString(expression, "VendedorItem", "Vendedor");
	        	query = getQueryTGFVEN(jdbc,expression,"'R', 'S', 'T', 'V', 'G'", ordenarPelaPK);
	        } else if ("Vendedor".equals(entidadeDetalhe)) {
	        	query = getQueryTGFVEN(jdbc,expression,"'C', 'R', 'S', 'T', 'V', 'G'", ordenarPelaPK);
	        } else if ("Gerente".equals(entidadeDetalhe)) {
	        	query = getQueryGerente(jdbc,expression, ordenarPelaPK);
	        } else if ("Empresa".equals(entidadeDetalhe)) {
	          query = getQueryEntity(jdbc, expression, "Empresa", "TSIEMP", "CODEMP", "NOMEFANTASIA", ordenarPelaPK, "Empresa");
	        } else if ("Parceiro".equals(entidadeDetalhe)) {
	          query = getQueryEntity(jdbc, expression, "Parceiro", "TGFPAR", "CODPARC", "NOMEPARC", ordenarPelaPK, "Parceiro");
	        } else if ("Produto".equals(entidadeDetalhe)) {
	          query = getQueryEntity(jdbc, expression, "Produto", "TGFPRO", "CODPROD", "DESCRPROD", ordenarPelaPK, "Produto");
	        } else if ("UnidadeFederativa".equals(entidadeDetalhe)) {
	        	query = getQueryEntity(jdbc, expression, "UnidadeFederativa", "TSIUFS", "CODUF", "DESCRICAO", ordenarPelaPK, null);
	        } else if ("Cidade".equals(entidadeDetalhe)) {
	        	query = getQueryEntity(jdbc, expression, "Cidade", "TSICID", "CODCID", "NOMECID", ordenarPelaPK, null);
	        } else if ("Pais".equals(entidadeDetalhe)) {
	        	query = getQueryEntity(jdbc, expression, "Pais", "TSIPAI", "CODPAIS", "DESCRICAO", ordenarPelaPK, null);
	        } else if ("LocalEstoque".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODLOCAL", "DESCRLOCAL", "CODLOCALPAI", "ANALITICO", "GRAU", "TGFLOC", "LocalEstoque", "MASCLOCAL", null, "ATIVO");
	        } else if ("GrupoProduto".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODGRUPOPROD", "DESCRGRUPOPROD", "CODGRUPAI", "ANALITICO", "GRAU", "TGFGRU", "GrupoProduto", "MASCGRUPOPROD", "Grupo de Produto", "ATIVO");
	        } else if ("Perfil".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODTIPPARC", "DESCRTIPPARC", "CODTIPPARCPAI", "ANALITICO", "GRAU", "TGFTPP", "Perfil", "MASCTIPOPARC", null, "ATIVO");
	        } else if ("CentroResultado".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODCENCUS", "DESCRCENCUS", "CODCENCUSPAI", "ANALITICO", "GRAU", "TSICUS", "CentroResultado", "MASCCENCUS", "Centro de Resultado", "ATIVO");
	        } else if ("GrupoNaturezas".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODGRUPONAT", "DESCRGRUPONAT", "CODGRUPONATPAI", "ANALITICO", "GRAU", "TGFGNT", "GrupoNaturezas", "MASCGRUPONAT", null, "ATIVO");
	        } else if ("Projeto".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODPROJ", "IDENTIFICACAO", "CODPROJPAI", "ANALITICO", "GRAU", "TCSPRJ", "Projeto", "MASCPROJETO", "Projeto", "ATIVO");
	        } else if ("Regiao".equals(entidadeDetalhe)) {
	        	query = getQueryHierarquica(jdbc, expression, "CODREG", "NOMEREG", "CODREGPAI", "ANALITICA", "GRAU", "TSIREG", "Regiao", "MASCREGIAO", null, "ATIVA" );
	        } else {
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01012", new Exception("Planejamento Orçamento não esta preparado para a Entidade " + entidadeDetalhe + " como detalhe."));
	        }
	        return query;
	    }

		/**
		 * Lists managers, meaning TIPVEND 'G' sellers who are CODGER of at least one seller, as
		 * flat analytic rows. The user expression and the central certification filter are both
		 * applied against the Vendedor entity.
		 */
		private NativeSql getQueryGerente(JdbcWrapper jdbc,String expression, boolean ordernarPorPK) throws Exception {
			NativeSql query = new NativeSql(jdbc);
	        
	        query.appendSql(" SELECT ");
	        query.appendSql("  GER.CODVEND AS PK, ");
	        query.appendSql("  GER.APELIDO AS DESCRICAO, ");
	        // The constant PK_PAI is the same pk that getRowPaiCustom gives the synthetic root
	        // row, so every flat row hangs directly under that root.
	        query.appendSql("  '-999999999' AS PK_PAI, ");
	        query.appendSql("  'S' AS ANALITICA ");
	        query.appendSql(" \tFROM ");   
	        query.appendSql("     TGFVEN GER ");
	        query.appendSql("     WHERE GER.TIPVEND = 'G' ");
	        query.appendSql("     AND EXISTS (SELECT 1 FROM TGFVEN V WHERE CODGER = GER.CODVEND) "); 
	        
	        adicionarCriteria(query, "Vendedor", expression);
            adicionarFiltroCentralCertificacao(query, "Vendedor", "TGFVEN", "CODVEND");         
	        
	        if(ordernarPorPK) {
	        	query.appendSql("\tORDER BY PK");
	        } else {
	        	query.appendSql("\tORDER BY DESCRICAO");
	        }
	        
	        return query;
	}

	/**
	 * Generic flat query for a table with a numeric key: key as PK, the given column as DESCRICAO,
	 * all rows analytic and placed under the synthetic root.
	 */
	private NativeSql getQueryEntity(JdbcWrapper jdbc, String expression, String entity, String tabela,
			String primareKey, String descricao, boolean ordenaPorPK, String instPrincipal) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("\tSELECT ");
		query.appendSql(primareKey).appendSql(" AS PK, ");
		query.appendSql(descricao).appendSql(" AS DESCRICAO, ");
		query.appendSql("'-999999999' AS PK_PAI, ");
		query.appendSql(" 'S'  AS ANALITICA ");
		// Product rows also return DECQTD and DECVLR.
		if ("TGFPRO".equals(tabela)) {
			query.appendSql(", DECQTD as DECQTD ");
			query.appendSql(", DECVLR as DECVLR ");
		}
		query.appendSql(" \tFROM ");
		query.appendSql(tabela);
		query.appendSql("\tWHERE ");
		// Rows with key 0 are always excluded.
		query.appendSql(primareKey).appendSql(" <> 0");
		adicionarCriteria(query, entity, expression);
		// The central certification filter is added only when instPrincipal is given. UF, city and
		// country pass null and skip it.
		if (instPrincipal != null) {
			adicionarFiltroCentralCertificacao(query, instPrincipal, tabela, primareKey);
		}
		if (ordenaPorPK) {
			query.appendSql("\tORDER BY PK");
		} else {
			query.appendSql("\tORDER BY DESCRICAO");
		}
		return query;
	}

	/**
	 * Flat seller query limited to the TIPVEND codes passed as a comma-separated quoted list, such
	 * as "'E'" for executants.
	 */
	private NativeSql getQueryTGFVEN(JdbcWrapper jdbc, String expression, String tipoVend, boolean ordenarpelaPK)
			throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("\tSELECT ");
		query.appendSql("       CODVEND AS PK, ");
		query.appendSql("       APELIDO AS DESCRICAO, ");
		query.appendSql("       '-999999999' AS PK_PAI, ");
		query.appendSql("       'S' AS ANALITICA ");
		query.appendSql(" \tFROM TGFVEN ");
		query.appendSql(" \tWHERE ");
		query.appendSql(SQLUtils.buildINClauseByValues("TIPVEND", tipoVend));
		adicionarCriteria(query, "Vendedor", expression);
		if (ordenarpelaPK) {
			query.appendSql("\tORDER BY PK");
		} else {
			query.appendSql("\tORDER BY DESCRICAO");
		}
		return query;
	}

	/**
	 * Brand query. With the register enabled it reads TGFMAR with the user expression. Otherwise
	 * it lists the distinct product brand texts, using the text as both PK and description and
	 * ignoring the expression.
	 */
	private NativeSql getQueryMarca(JdbcWrapper jdbc, String expression) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");
		if (usaCadastroMarcas) {
			query.appendSql("\tSELECT ");
			query.appendSql("       CODIGO AS PK, ");
			query.appendSql("       DESCRICAO, ");
			query.appendSql("       '-999999999' AS PK_PAI, ");
			query.appendSql("       'S' AS ANALITICA ");
			query.appendSql(" \tFROM TGFMAR ");
			adicionarCriteria(query, "MarcaProduto", expression);
			query.appendSql("\tORDER BY DESCRICAO");
			return query;
		} else {
			query.appendSql("SELECT MARCA AS PK");
			query.appendSql("\t\t, MARCA AS DESCRICAO");
			query.appendSql("\t\t, '-999999999' AS PK_PAI");
			query.appendSql("\t\t, 'S' AS ANALITICA");
			query.appendSql("\t\t\tFROM (SELECT DISTINCT(MARCA)");
			query.appendSql("\t\t\t\t\t\t\tFROM TGFPRO");
			query.appendSql("\t\t\t\t\t\t\t\tWHERE MARCA IS NOT NULL ) X");
			query.appendSql("\t\t\t\t\t\t\t\t\tORDER BY PK ");
			return query;
		}
	}

	/**
	 * Deletes the planning for a year. For users who need approval, it deletes their pending
	 * request and its proposals. For everyone else, it deletes pending transfers and all target
	 * records of that year. In both cases the saved draft is removed afterwards.
	 */
	@Override
	public JsonElement limparPlanejamento(JsonObject param, String resourceID, EntityFacade dwfEntityFacade)
			throws Exception {
		int ano = JsonUtils.getInt(param, "ano");
		BigDecimal codigo = JsonUtils.getBigDecimal(param, "codMeta");
		BigDecimal codUsuarioLogado = ConfiguracaoMetasUtils.getCodUsuarioLogado();

		// Lança mensagem não permitindo a exclusão do planejamento se houver um lançamento não pendente no TGMTRA
		validarExclusaoPlanejamento(codigo, ano);

		JsonObject js = new JsonObject();
		// The approval path deletes nothing in TGMTRA or TGMMET. Its message only reports whether
		// a non-approved request was found and removed.
		if (exigeAprovacaoOrcamento(getConfigMetaVO(codigo), codUsuarioLogado)) {
			if (deleteTGMAPO(dwfEntityFacade, codigo, codUsuarioLogado)) {
				js.addProperty("msg", I18nServerSideBundle.getString("solicitacaoExcluida", PlanejamentoOrcamentarioUtils.class));
			} else {
				js.addProperty("msg", I18nServerSideBundle.getString("solicitacaoNaoExcluida", PlanejamentoOrcamentarioUtils.class));
			}
		} else {
			deleteTGMTRA(dwfEntityFacade, codigo, ano);
			deleteTGMMET(dwfEntityFacade, codigo, ano);
			js.addProperty("msg", I18nServerSideBundle.getString("planejamentoExcluida", PlanejamentoOrcamentarioUtils.class));
		}

		// Discarding the draft happens even when no request was deleted.
		deletaPlanejamento(codigo, dwfEntityFacade);

		return js;
	}

	/**
	 * Método responsável por verificar se o planejamento tem movimentações que impeçam a exclusão da mesma.
	 */
	public void validarExclusaoPlanejamento(BigDecimal codMeta, int ano) throws Exception {
		// Opens its own connection, and the finally block releases the statement, result set and
		// session whether or not the check throws.
		NativeSql quetemAprovReprov = null;
		JdbcWrapper jdbc = null;
		ResultSet temAprovReprovRSet = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			quetemAprovReprov = new NativeSql(jdbc);
			quetemAprovReprov.appendSql("SELECT 1 FROM TGMTRA TRA WHERE TRA.CODMETA = :CODMETA AND getyear(DTREF) = :ANO AND STATUS <> 'P' ");
			quetemAprovReprov.setNamedParameter("ANO", ano);
			quetemAprovReprov.setNamedParameter("CODMETA", codMeta);
			temAprovReprovRSet = quetemAprovReprov.executeQuery();
			// A single TGMTRA row for the target and year whose STATUS is not 'P' is enough to
			// block the deletion.
			if (temAprovReprovRSet.next()) {
				throw new  Exception("Movimentações já foram geradas para este planejamento orçamentário. Portanto, a exclusão não pode ser realizada neste momento.\r\n\r\nPara continuar, você pode:\r\n\r\n1. Excluir os lançamentos vinculados a este planejamento.\r\n2. Considerar a inativação da sua meta ou orçamento, caso a exclusão não seja viável.");
			}
		} finally {
			NativeSql.releaseResources(quetemAprovReprov);
			JdbcUtils.closeResultSet(temAprovReprovRSet);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Deletes the requester's first non-approved request for the target and the proposals tied to
	 * it. Returns false when no such request exists.
	 */
	private boolean deleteTGMAPO(EntityFacade dwfEntityFacade, BigDecimal codMeta, BigDecimal codUsuarioLogado)
			throws Exception {
		ArrayList<Object> values = new ArrayList<Object>();
		values.add(codUsuarioLogado);
		values.add(codMeta);
		String where = " this.CODSOLICITANTE = ? AND this.CODMETA = ? AND this.STATUS <> 'A' ";
		FinderWrapper finder = new FinderWrapper("SolicitacaoLiberacaoOrcamento", where, values.toArray());
		Collection<PersistentLocalEntity> solicitacoesVO = dwfEntityFacade.findByDynamicFinder(finder);
		if (!solicitacoesVO.isEmpty()) {
			PersistentLocalEntity persistentLocal = solicitacoesVO.iterator().next();
			DynamicVO solicitacoVO = (DynamicVO) persistentLocal.getValueObject();
			// values now holds CODSOLICITANTE, CODMETA and NUSOLICITACAO, which matches the order
			// of the three placeholders in the WHERE text that follows.
			values.add(solicitacoVO.asBigDecimal("NUSOLICITACAO"));
			persistentLocal.remove();
			where = " this.CODSOLICITANTE = ? AND this.CODMETA = ? AND this.NUSOLICITACAO = ? ";
			dwfEntityFacade.removeByCriteria(new FinderWrapper("AlteracaoMetaOrcamento", where, values.toArray()));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes every target record of the year, whatever its type, using its own connection.
	 */
	private void deleteTGMMET(EntityFacade dwfEntityFacade, BigDecimal codigo, int ano) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryDelete = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queryDelete = new NativeSql(jdbc);
			queryDelete.appendSql( " DELETE FROM TGMMET WHERE CODMETA = :CODMETA AND getyear(DTREF) = :ANO" );
			queryDelete.setNamedParameter("ANO", ano);
			queryDelete.setNamedParameter("CODMETA", codigo);
			queryDelete.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryDelete);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Only transfer rows with STATUS 'P' are removed. validarExclusaoPlanejamento has already
	 * refused years that contain any other status.
	 */
	private void deleteTGMTRA(EntityFacade dwfEntityFacade, BigDecimal codigo, int ano) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryDelete = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queryDelete = new NativeSql(jdbc);
			queryDelete.appendSql( " DELETE FROM TGMTRA WHERE CODMETA = :CODMETA AND getyear(DTREF) = :ANO AND STATUS = 'P' " ); // Exclui apenas o que tem movimentação pendente
			queryDelete.setNamedParameter("ANO", ano);
			queryDelete.setNamedParameter("CODMETA", codigo);
			queryDelete.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryDelete);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Discards only the unsaved draft. Target records and proposals stay untouched.
	 */
	@Override
	public JsonElement descartarAlteracoes(JsonObject param, String resourceID, EntityFacade dwfEntityFacade) throws Exception {
		BigDecimal codigo = JsonUtils.getBigDecimal(param, "codMeta");
		JsonObject js = new JsonObject();
		deletaPlanejamento(codigo, dwfEntityFacade);
		js.addProperty("msg", "Alterações foram descartadas com sucesso");
		return js;
	}

	/**
	 * The draft key comes from montarPkPlanejamentoOrcamento, built from the resource ID returned
	 * by getResourceID and the target code.
	 */
	private void deletaPlanejamento(BigDecimal codigo, EntityFacade dwfEntityFacade) throws Exception {
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PlanejamentoMetaOrcamento", "this.CHAVE = ?", new Object[] {
				montarPkPlanejamentoOrcamento("br.com.meldaria.com.cfg.planejamentoOrcamentario", codigo) }));
	}

	/**
	 * Copies a previous year's plan into the planning year. Users who need approval get it as
	 * proposals; everyone else gets it through one SQL update on the target table.
	 */
	@Override
	public void importarPlanejamentoAnterior(JsonObject param, JdbcWrapper jdbc) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codMeta = JsonUtils.getBigDecimal(param, "codMeta");
		BigDecimal codUsuarioLogado = ConfiguracaoMetasUtils.getCodUsuarioLogado();
		int anoImportado = JsonUtils.getInt(param, "ano");
		int anoPlanejamento = JsonUtils.getInt(param, "anoPlanejamento");
		DynamicVO ConfigMetaVO = getConfigMetaVO(codMeta);
		if (exigeAprovacaoOrcamento(ConfigMetaVO, codUsuarioLogado)) {
			importForTGMAPO(entityFacade, ConfigMetaVO, codUsuarioLogado, anoImportado, anoPlanejamento);
		} else {
			importForTGMMET(entityFacade, codMeta, anoImportado, anoPlanejamento);
		}
	}

	/**
	 * Reads the previous year's records, shifted by ${MESES}, and builds one proposal per row key.
	 * Each period value goes into the PREVISTO slot of its period. All proposals are created after
	 * the result set has been read.
	 */
	@SuppressWarnings("deprecation")
	private void importForTGMAPO(EntityFacade entityFacade, DynamicVO configMetaVO, BigDecimal codUsuarioLogado, int anoImportado, int anoPlanejamento
			) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			Calendar dataImportado = new GregorianCalendar();
			Calendar dataPlanejamento = new GregorianCalendar();
			// Only the years take part in the difference. Planning one year after the imported
			// year gives (1) * 12 = 12 months for ${MESES}.
			dataImportado.set(anoPlanejamento, 1, 1);
			dataPlanejamento.set(anoImportado, 1, 1);
			int qtdMeses = (dataImportado.get(Calendar.YEAR) - dataPlanejamento.get(Calendar.YEAR)) * 12;
			query = new NativeSql(jdbc);
			query.loadSql(getClass(), "queImportarPlanejamentoTGMAPO.sql");
			// The month offset is written straight into the loaded SQL text before the named
			// parameters are bound.
			StringUtils.replaceString("${MESES}", String.valueOf(qtdMeses), query.getSqlBuf());
			query.setNamedParameter("CODMETA", configMetaVO.asBigDecimal("CODMETA"));
			query.setNamedParameter("ANO", anoImportado);
			ResultSet rs = query.executeQuery();
			Map<String, DynamicVO> rowsMap = new HashMap<String, DynamicVO>();
			Periocidade periocidade = getPeriocidade(configMetaVO);
			String campoPrevisto = "";
			// Rows sharing a key accumulate into one proposal, so several periods of the same
			// combination fill different PREVISTO slots of the same VO.
			while (rs.next()) {
				String chave = montarRowKeyTGFMET(rs, String.valueOf(anoImportado));
				DynamicVO alteracaoOrcamentoVO = rowsMap.get(chave);
				if (alteracaoOrcamentoVO == null) {
					alteracaoOrcamentoVO = (DynamicVO) entityFacade
							.getDefaultValueObjectInstance("AlteracaoMetaOrcamento");
					DynamicVO solicitacaoVO = incluirAlterarSolicitacaoOrcamento(entityFacade, configMetaVO.asBigDecimal("CODMETA"), codUsuarioLogado);
					DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
					Timestamp dhIntunico = null;
					// Single-interval targets store the interval start date. Other targets store
					// the planning year instead.
					if (limitacoesIntervaloUnicoVO != null) {
						alteracaoOrcamentoVO.setProperty("DHINTUNICO", limitacoesIntervaloUnicoVO.asTimestamp("DTINIC"));
					} else {
						alteracaoOrcamentoVO.setProperty("ANO", BigDecimalUtil.valueOf(anoPlanejamento));
					}
					alteracaoOrcamentoVO.setProperty("CODMETA", configMetaVO.asBigDecimal("CODMETA"));
					alteracaoOrcamentoVO.setProperty("CODSOLICITANTE", solicitacaoVO.asBigDecimal("CODSOLICITANTE"));
					alteracaoOrcamentoVO.setProperty("NUSOLICITACAO", solicitacaoVO.asBigDecimal("NUSOLICITACAO"));
					Map<String, Object> keys = new HashMap<String, Object>();
					alteracaoOrcamentoVO.setProperty("CODEMP", rs.getBigDecimal("EMPRESA"));
					alteracaoOrcamentoVO.setProperty("CODPARC", rs.getBigDecimal("CODPARC"));
					alteracaoOrcamentoVO.setProperty("CODREG", rs.getBigDecimal("REGIAO"));
					alteracaoOrcamentoVO.setProperty("CODPROD", rs.getBigDecimal("PRODUTO"));
					alteracaoOrcamentoVO.setProperty("CODGRUPOPROD", rs.getBigDecimal("GRUPO"));
					alteracaoOrcamentoVO.setProperty("CODCENCUS", rs.getBigDecimal("CENTRORESULTADO"));
					alteracaoOrcamentoVO.setProperty("CODNAT", rs.getBigDecimal("NATUREZA"));
					alteracaoOrcamentoVO.setProperty("CODUF", rs.getBigDecimal("UF"));
					alteracaoOrcamentoVO.setProperty("CODCID", rs.getBigDecimal("CIDADE"));
					alteracaoOrcamentoVO.setProperty("CODPAIS", rs.getBigDecimal("PAIS"));
					alteracaoOrcamentoVO.setProperty("CODTIPPARC", rs.getBigDecimal("PERFIL"));
					alteracaoOrcamentoVO.setProperty("CODGER", rs.getBigDecimal("CODGER"));
					alteracaoOrcamentoVO.setProperty("CODPROJ", rs.getBigDecimal("PROJETO"));
					alteracaoOrcamentoVO.setProperty("MARCA", StringUtils.getEmptyAsNull(rs.getString("MARCA")));

					// CODVEND takes the largest of the three seller columns, with nulls read as
					// zero. VENDITEM null, VENDEDOR 12 and EXECUTANTE 7 give 12.
					BigDecimal codvend = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VENDITEM"));
					BigDecimal vendedor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VENDEDOR"));
					if (vendedor.compareTo(codvend) > 0) {
						codvend = vendedor;
					}

					BigDecimal executante = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("EXECUTANTE"));
					if (executante.compareTo(codvend) > 0) {
						codvend = executante;
					}

					alteracaoOrcamentoVO.setProperty("CODVEND", codvend);

					rowsMap.put(chave, alteracaoOrcamentoVO);
				}
				// RECDESP is set on every row, not only on the first row of a key. Because RECDESP
				// is part of the key, it is the same for all rows of one proposal.
				alteracaoOrcamentoVO.setProperty("RECDESP", rs.getString("RECDESP"));
				// In this method, the mere presence of the METAPORQTD property selects QTDPREV,
				// whatever its value.
				if (configMetaVO != null && configMetaVO.containsProperty("METAPORQTD")) {
					campoPrevisto = "QTDPREV";
				} else {
					campoPrevisto = "R".equals(alteracaoOrcamentoVO.asString("RECDESP")) ? "PREVREC" : "PREVDESP";
				}
				BigDecimal previsto = rs.getBigDecimal(campoPrevisto);
				// DTREF arrives as a month number. Month 1 always lands in PREVISTO1, monthly
				// targets use the month as the slot, and other periodicities use ceil(month /
				// period length). With a length of 3, month 7 gives ceil(7/3) = 3, so PREVISTO3.
				double mes = rs.getInt("DTREF");
				if (mes == 1) {
					alteracaoOrcamentoVO.setProperty("PREVISTO1", previsto);
				} else if (Periocidade.MENSAL.equals(periocidade)) {
					alteracaoOrcamentoVO.setProperty("PREVISTO"+(int) mes, previsto);
				} else {
					long mesReal = Math.round(Math.ceil(mes / Periocidade.getPeriodo(periocidade)));
					alteracaoOrcamentoVO.setProperty("PREVISTO"+mesReal, previsto);
				}
			}
			for (DynamicVO alteracaoOrcamentoVO : rowsMap.values()) {
				entityFacade.createEntity("AlteracaoMetaOrcamento", (EntityVO) alteracaoOrcamentoVO);
			}
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Copies the previous year's target records through the single update statement in
	 * queImportarPlanejamento.sql, with the same ${MESES} offset as the proposal import.
	 */
	@SuppressWarnings("deprecation")
	private void importForTGMMET(EntityFacade entityFacade, BigDecimal codMeta, int anoImportado, int anoPlanejamento) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			jdbc = entityFacade.getJdbcWrapper();
			Calendar dataImportado = new GregorianCalendar();
			Calendar dataPlanejamento = new GregorianCalendar();
			dataImportado.set(anoPlanejamento, 1, 1);
			dataPlanejamento.set(anoImportado, 1, 1);
			int qtdMeses = (dataImportado.get(Calendar.YEAR) - dataPlanejamento.get(Calendar.YEAR)) * 12;
			query = new NativeSql(jdbc);
			query.loadSql(getClass(), "queImportarPlanejamento.sql");
			StringUtils.replaceString("${MESES}", String.valueOf(qtdMeses), query.getSqlBuf());
			query.setNamedParameter("CODMETA", codMeta);
			query.setNamedParameter("ANO", anoImportado);
			query.executeUpdate();
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Lists the distinct years that have target records for this target, limited to years greater
	 * than the current year minus 10. The result is a JSON object keyed by the year text, with the
	 * year number as the value.
	 */
	@Override
	protected JsonElement getPlanejamentoAnoAnterior(BigDecimal codMeta, JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql("\tSELECT ");
		query.appendSql(" \t\tDISTINCT(getyear(DTREF)) AS ANO");
		query.appendSql(" \tFROM ");
		query.appendSql(" \t\tTGMMET ");
		query.appendSql(" \tWHERE");
		query.appendSql(" \t\tCODMETA = :CODMETA ");
		query.appendSql(" \t\tAND getyear(DTREF) > (getyear(dbDate()) - 10)");
		query.appendSql(" \t\tORDER BY ANO ");
		query.setNamedParameter("CODMETA", codMeta);
		ResultSet rs = query.executeQuery();
		JsonObject jsonAno = new JsonObject();
		while (rs.next()) {
			jsonAno.addProperty(String.valueOf(rs.getInt("ANO")), rs.getInt("ANO"));
		}
		rs.close();
		return jsonAno;
	}

	/**
	 * Maps period names (PREVISTO1, PREVISTO2, ...) to the reference date stored for each period.
	 * Daily and weekly targets cover the month held in the session; other periodicities cover the
	 * whole year.
	 */
	@Override
	protected Map<String, Timestamp> getMapDataReferencia( DynamicVO configMetaVO, int ano ) throws Exception {
		Map<String, Timestamp> periodos = new HashMap<>();
		Periocidade periocidade = getPeriocidade(configMetaVO);
		// The session must hold an Integer under "mes". A missing value makes the unboxing fail.
		int mes = (Integer)JapeSession.getProperty("mes");
		
		boolean semanal = false;
		boolean diaria = false;
		// Single-interval targets have exactly one period, dated at the configured interval start.
		// Without that configuration the call fails with CORE_E01013.
		if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
			if(limitacoesIntervaloUnicoVO == null) {
				 throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E01013",new Exception(String.format("A Meta %s é de Intervalo Único e não foi preenchido a data inicial.", configMetaVO.asString("DESCRMETA"))));
			}
			periodos.put("PREVISTO1",  limitacoesIntervaloUnicoVO.asTimestamp("DTINIC"));
			return periodos;
		}
		
		int periodo = 0;
		// For daily and weekly targets, periodo is the number of days or weeks in the month. For
		// the others it is the step in months between periods.
		if (Periocidade.DIARIA.equals(periocidade)) {
			periodo = TimeUtils.getDaysOfMonth(mes,ano);
			diaria = true;
		} else if (Periocidade.SEMANAL.equals(periocidade)) {
			periodo = TimeUtils.getWeeksOfMonth(ano, mes);
			semanal = true;
		} else if (Periocidade.MENSAL.equals(periocidade)) {
			periodo = 1;    
		} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
			periodo = 2;    
		} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
			periodo = 3;    
		} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
			periodo = 4;    
		} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
			periodo = 6;    
		} else if (Periocidade.ANUAL.equals(periocidade)) {
			periodo = 12;    
		} 
		int aux = 1;
		if (semanal) {
			for (int i = 0; i < periodo; i ++) {
				periodos.put("PREVISTO" + aux, TimeUtils.buildDataWeek(mes, ano, aux));
				aux ++;
			}
		} else if (diaria) {
			for (int i = 0; i < periodo; i++) {
				periodos.put("PREVISTO" + aux, TimeUtils.getDay(ano,mes,aux));
				aux++;
			}
		} else {
			// Quarterly targets step 3, so i = 0, 3, 6 and 9 produce PREVISTO1 to PREVISTO4, each
			// built from TimeUtils.buildData(1, i, ano). Yearly targets step 12 and produce only
			// PREVISTO1.
			for (int i = 0; i < 12; i += periodo) {
				periodos.put("PREVISTO" + aux, TimeUtils.buildData(1, i, ano));
				aux++;
			}
		}	
		return periodos;
	}

	/**
	 * Returns the non-detail dimensions to show as grid filters. An existing selection from
	 * listaCampos is kept if it still covers every configured field; otherwise the list is rebuilt
	 * from the configuration.
	 */
	@Override
	protected ArrayList<FiltroEntidade> getFiltros( DynamicVO configMetaVO, String detalhe, JsonArray listaCampos) throws Exception {
		ArrayList<FiltroEntidade> filtros = new ArrayList<>();
		BigDecimal codMeta = configMetaVO.asBigDecimal("CODMETA");
		Map<Integer, String> campos = new HashMap<Integer, String>();
		int max = Integer.MIN_VALUE;
		Map<String, FiltroEntidade> entidades = getEntidades(codMeta); 
		for ( String field : entidades.keySet() ) {
			if (configMetaVO.asInt(field) > 0) {
				campos.put(configMetaVO.asInt(field), field);
				max = configMetaVO.asInt(field) > max ? configMetaVO.asInt(field) : max; 
			}
		}
		
		// With one configured field or none, that field is the detail, and the filter list stays
		// empty.
		if (campos.size() > 1) {
			boolean refazerFiltros = Boolean.TRUE;
			// listaCampos item 0 is the previous detail. Items from 1 onward are the previous
			// filters, each consumed from camposSelecionados as it is matched.
			if (listaCampos != null ) {
				Collection<String> camposSelecionados = new ArrayList<String>(campos.values());
				String oldDetalhe = JsonUtils.getString((JsonObject) listaCampos.get(0), "data");
				for(int i = 1 ; i < listaCampos.size(); i++) {
					String entidade = JsonUtils.getString((JsonObject) listaCampos.get(i), "data");
					// When a previous filter is now the detail, the previous detail takes its
					// place in the filter list, so the two swap positions.
					if ( detalhe.equals(entidade) && camposSelecionados.remove(oldDetalhe)) {
						filtros.add(entidades.get(oldDetalhe));
						camposSelecionados.remove(entidade);
					} else if(camposSelecionados.remove(entidade)) {
						filtros.add(entidades.get(entidade));
					}
				}
				// Any configured field not consumed by the previous selection forces a rebuild
				// from the configuration.
				refazerFiltros = (camposSelecionados.size() > 0 );
			}
			if( refazerFiltros ) {
				filtros.clear();
				FiltroEntidade entidadeDetalhe = null;
				// The requested detail is used only if it is a configured field. Otherwise the
				// field with the highest order number becomes the detail.
				if( detalhe != null && campos.values().contains(detalhe)) {
					entidadeDetalhe = entidades.get(detalhe);
				} else {
					entidadeDetalhe = entidades.get(campos.get(max));
				}
				// Every configured field except the detail becomes a filter, in the iteration
				// order of campos.
				for ( Integer key : campos.keySet()) {
					FiltroEntidade filtro = entidades.get(campos.get(key));
					if (entidadeDetalhe != null && !entidadeDetalhe.equals(filtro)) {
						filtros.add(filtro);
					}
				}
			}
		}
		return filtros;
	}

	/**
	 * Builds what the transfer screen needs: the target's configured dimensions, the codes each of
	 * them already has in target records, and the PERIODO code.
	 */
	@Override
	public JsonObject getFiltrosEntidadesParaTransferencia(JsonObject param) throws Exception {
		JsonObject json = new JsonObject();
		BigDecimal codMeta = JsonUtils.getBigDecimal(param,"codMeta");
		// The logged user is read from the session context and used to apply the central
		// certification rules to each dimension's code list.
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		DynamicVO configMetaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"ConfiguracaoMeta",new Object[] {codMeta});
		JsonArray filtrosArray = new JsonArray();
		JsonArray dataProvider = new JsonArray();
		Gson gson = new Gson();
		Map<String, FiltroEntidade> entidades = getEntidades(codMeta);
		// Only dimensions with a positive order in the configuration are sent. Each one adds its
		// codes to the shared dataProvider array.
		for (FiltroEntidade entidade : entidades.values()) {
			if (configMetaVO.asInt(entidade.field) > 0) {
				filtrosArray.add(JsonUtils.convertStringToJsonObject(gson.toJson(entidade)));
				dataProvider = getEntityDataProvider(codMeta, codUsuarioLogado, entidade, dataProvider);
			}
		}
		JsonObject periodo = new JsonObject();
		periodo.addProperty("periodo", configMetaVO.asInt("PERIODO"));
		json.add("filtros", filtrosArray);
		json.add("dataProvider", dataProvider);
		json.add("periodo", periodo);
		return json;
	}

	/**
	 * Appends to dataProviderJs the distinct codes of one dimension found in this target's
	 * records, limited by the user's central certification rule. Non-brand codes become checked
	 * checkbox objects; brand texts are grouped under one options object. The same array is
	 * returned.
	 */
	private JsonArray getEntityDataProvider(BigDecimal codMeta, BigDecimal codUsu, FiltroEntidade entidade, JsonArray dataProviderJs) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			// The central rule refers to the column through the alias M, which is the alias of
			// TGMMET in the query built below.
			CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(codUsu, entidade.label, "M", entidade.fieldMET);
			jdbc = dwfFacade.getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT DISTINCT M.");
			query.appendSql(entidade.fieldMET);
			query.appendSql(" FROM ");
			query.appendSql("   TGMMET M ");
			query.appendSql(" WHERE M.CODMETA = :CODMETA ");
			// Rows with an empty dimension value, zero or blank depending on the column type, are
			// excluded so they do not show up as selectable codes.
			String whereExclusao = getWhereExclusaoLinhasPadrao(dwfFacade, entidade.entity, entidade.fieldMET);			
			if(StringUtils.getEmptyAsNull(whereExclusao) != null) {
				query.appendSql(whereExclusao);
			}			
			query.setNamedParameter("CODMETA", codMeta);
			
			// The central rule's WHERE text is appended with its positional parameters in the
			// order the rule supplies them.
			if (filtro != null && StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				query.appendSql(" AND (").appendSql(filtro.getWhere()).appendSql(")");
				Object[] parameters = filtro.getParametros().toArray();

				if (!filtro.getParametros().isEmpty()) {
					for (int i = 0; i < parameters.length; i++) {
						query.addParameter(parameters[i]);
					}
				}
			}			
			ResultSet rs = query.executeQuery();
			JsonArray jsonArray = new JsonArray();
			while (rs.next()) {
				// Brand values go into a separate options list carrying the entity metadata. Every
				// other dimension adds one pre-checked, pre-selected checkbox per code.
				if ("MarcaProduto".equals(entidade.entity)) {
					JsonObject values = new JsonObject();
					values.addProperty("entity", entidade.entity);
					values.addProperty("label", entidade.label);
					values.addProperty("field", entidade.field);
					values.addProperty("fieldMET", entidade.fieldMET);
					values.addProperty("data", rs.getString(entidade.fieldMET));
					values.addProperty("value", rs.getString(entidade.fieldMET));
					
					jsonArray.add(values);
				} else {
					JsonObject checkBox = new JsonObject();
					checkBox.addProperty("checked", "S");
					checkBox.addProperty("selected", "S");
					checkBox.addProperty("entity", entidade.entity);
					checkBox.addProperty("field", entidade.field);
					checkBox.addProperty("fieldMET", entidade.fieldMET);
					checkBox.addProperty("data", rs.getString(entidade.fieldMET));

					dataProviderJs.add(checkBox);
				}
			}
			// At most one options object is appended per call, and only when at least one brand
			// row was found.
			if (jsonArray.size() > 0 ) {
				JsonObject options = new JsonObject();
				options.add("options", jsonArray);
				dataProviderJs.add(options);
			}
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
		return dataProviderJs;
	}

	/**
	 * Returns an extra WHERE clause that excludes empty values of one column of alias M. Numeric
	 * types give " AND M.col <> 0", and character types exclude both a single space and the empty
	 * string. With no DAO, no such field or any other SQL type, the result is empty.
	 */
	private String getWhereExclusaoLinhasPadrao( EntityFacade dwfFacade, String entityName, String entityField ) throws Exception {		
		StringBuffer where = new StringBuffer();
		EntityDAO dao = dwfFacade.getDAOInstance(entityName);
		if(dao != null) {
			Map<String, EntityPropertyDescriptor> fields = dao.getSQLProvider().getAllFieldsByName();
			EntityPropertyDescriptor epd = fields.get(entityField);
			if(epd != null ) {
				switch (epd.getColumnMetadata().getSqlDataType()){					
					case Types.DOUBLE:
					case Types.DECIMAL:					
					case Types.FLOAT:						
					case Types.INTEGER:					
					case Types.NUMERIC:						
					case Types.SMALLINT:						
					case Types.REAL:
						where.append(" AND M.").append(entityField).append(" <> 0");
						break;	
					case Types.CHAR:
					case Types.LONGNVARCHAR:						
					case Types.LONGVARCHAR:						
					case Types.NCHAR:						
					case Types.NVARCHAR:						
					case Types.VARCHAR:
						where.append(" AND M.").append(entityField).append(" <> ' '")
							  .append(" AND M.").append(entityField).append(" <> ''");
						break;						
				}
			}			
		}		
		return where.toString();		
	}

	/**
	 * Loads the target's records into mapDados with the shared connection. For users who need
	 * approval, it then overlays their pending proposals.
	 */
	@Override
	protected void carregarDadosMetas(EntityFacade entityFacade, Map<String,Row> mapDados, BigDecimal codMeta, String ano, String recDesp, FiltroEntidade entidade, int mes) throws Exception {
		JdbcWrapper jdbc = null;
		DynamicVO configMetaVO = getConfigMetaVO(codMeta);
		Periocidade periocidade = getPeriocidade(configMetaVO);		
		BigDecimal codUsuario = ConfiguracaoMetasUtils.getCodUsuarioLogado();		
		boolean exigeAprovacao = exigeAprovacaoOrcamento(configMetaVO, codUsuario);
		
		try {
			jdbc = entityFacade.getJdbcWrapper();
			// The order matters: the proposal pass overwrites PREVISTO1 to PREVISTO12 on rows
			// already loaded from the target table, and PREVISTOOFICIAL keeps the official value
			// for comparison.
			carregaDadosTGMMET(mapDados, codMeta, ano, recDesp, entidade, jdbc, periocidade, mes);
			if(exigeAprovacao) { 
				carregaDadosTGMAPO(entityFacade, mapDados, codMeta, ano, recDesp, entidade, codUsuario);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Overlays the logged user's pending proposals on mapDados. Proposals whose key is not in the
	 * map yet become new rows.
	 */
	private void carregaDadosTGMAPO(EntityFacade entityFacade, Map<String, Row> mapDados, BigDecimal codMeta,
			String ano, String recDesp, FiltroEntidade entidade, BigDecimal codUsuario ) throws Exception {
		
		ArrayList<Object> valoresFiltro = new ArrayList<Object>();
		
		valoresFiltro.add(codMeta);
		valoresFiltro.add(codUsuario);
		valoresFiltro.add(ano);
		
		StringBuffer where = new StringBuffer();
		
		where.append(" CODMETA = ? ");
		where.append(" AND CODSOLICITANTE = ? ");
		where.append(" AND (ANO = ? OR DHINTUNICO = (SELECT DTINIC FROM TGMCFGI WHERE CODMETA = this.CODMETA))");
		where.append(" AND EXISTS (SELECT 1 FROM TGMSLO SLO WHERE SLO.CODMETA = this.CODMETA ");
		where.append("    \t\t   AND SLO.CODSOLICITANTE = this.CODSOLICITANTE  ");
		where.append("    \t\t   AND SLO.NUSOLICITACAO = this.NUSOLICITACAO  ");
		where.append("    \t\t   AND ( SLO.STATUS <> 'A' or SLO.DHAPROVACAO IS NULL)) ");
		
		// A proposal matches if it belongs to the planning year or if its DHINTUNICO equals the
		// target's configured interval start in TGMCFGI, and if its request is not yet approved.
		Collection<PersistentLocalEntity> metasVO = entityFacade.findByDynamicFinder( 
				new FinderWrapper("AlteracaoMetaOrcamento", where.toString(),
						valoresFiltro.toArray()));
		
		if( !metasVO.isEmpty()) {
			for( PersistentLocalEntity persistentLocalEntity : metasVO ) {
				DynamicVO vo = (DynamicVO)persistentLocalEntity.getValueObject();
				// Proposal rows store dimensions under column names, and montarRowKeyTGFMET reads
				// them from the VO so the keys match those built from the target query.
				String key = montarRowKeyTGFMET( vo, ano);
				Row row = mapDados.get(key);
				if (row == null) {
					row = new Row();
					mapDados.put(key, row);
				}
				// Only the twelve PREVISTO fields are replaced. Realized and official values
				// loaded earlier stay as they were.
				row.PREVISTO1 = vo.asBigDecimal("PREVISTO1");
				row.PREVISTO2 = vo.asBigDecimal("PREVISTO2");
				row.PREVISTO3 = vo.asBigDecimal("PREVISTO3");
				row.PREVISTO4 = vo.asBigDecimal("PREVISTO4");
				row.PREVISTO5 = vo.asBigDecimal("PREVISTO5");
				row.PREVISTO6 = vo.asBigDecimal("PREVISTO6");
				row.PREVISTO7 = vo.asBigDecimal("PREVISTO7");
				row.PREVISTO8 = vo.asBigDecimal("PREVISTO8");
				row.PREVISTO9 = vo.asBigDecimal("PREVISTO9");
				row.PREVISTO10 = vo.asBigDecimal("PREVISTO10");
				row.PREVISTO11 = vo.asBigDecimal("PREVISTO11");
				row.PREVISTO12 = vo.asBigDecimal("PREVISTO12");
			}
		}		
	}

	/**
	 * Carrega dados da meta (TGFMET) conforme periodicidade.
	 */
	private void carregaDadosTGMMET(Map<String, Row> mapDados, BigDecimal codMeta, String ano, String recDesp,
			FiltroEntidade entidade, JdbcWrapper jdbc, Periocidade periocidade, int mes) throws Exception, SQLException {

		// Runs the target-data query that fits the periodicity and turns each result row into a
		// Row keyed by montarRowKeyTGFMET. Daily, weekly and single-interval targets have their
		// own SQL files; all other periodicities share queDadosTGFMET.sql.
		NativeSql queTGFMET = new NativeSql(jdbc);

		if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET_INT_UNICO.sql");
		} else if (Periocidade.SEMANAL.equals(periocidade)) {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET_SEMANAL.sql");
		} else if (Periocidade.DIARIA.equals(periocidade)) {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET_DIARIA.sql");
		} else {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET.sql");
		}

		// CODUSU is the logged user, read again here rather than taken from the caller.
		queTGFMET.setNamedParameter("CODMETA", codMeta);
		queTGFMET.setNamedParameter("CODUSU", ConfiguracaoMetasUtils.getCodUsuarioLogado());

		// Weekly queries get their week bounds from montaSemanas and have ${ANO_ANTERIOR} replaced
		// with one less than ano.
		if (Periocidade.SEMANAL.equals(periocidade)) {
			PlanejamentoOrcamentarioUtils.montaSemanas(ano, mes, queTGFMET);
			int anoAnteriror = Integer.parseInt(ano);
			StringUtils.replaceString("${ANO_ANTERIOR}", String.valueOf(anoAnteriror - 1), queTGFMET.getSqlBuf());
		}
		
		if (Periocidade.DIARIA.equals(periocidade)) {
			PlanejamentoOrcamentarioUtils.montaDias(ano, mes, queTGFMET);
		}

		// Single-interval queries have no ${ANO} placeholder to replace.
		if (!Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			StringUtils.replaceString("${ANO}", ano, queTGFMET.getSqlBuf());
		} 

		// Exactly one SQL section is switched on. A quantity target ("Q") enables QTD and comments
		// out the REALREC - REALDESP section. Otherwise a nature detail enables NATUREZA, "R"
		// enables RECEITA and anything else enables DESPESA. Q is tested first, so quantity wins
		// even for a nature detail.
		if ("Q".equals(recDesp)) {
			queTGFMET.removeSQLComment("QTD");
			queTGFMET.doSQLComment("REALREC - REALDESP");
		} else if ("Natureza".equals(entidade.entity)) {
			queTGFMET.removeSQLComment("NATUREZA");
		} else if ("R".equals(recDesp)) {
			queTGFMET.removeSQLComment("RECEITA");
		} else {
			queTGFMET.removeSQLComment("DESPESA");
		}

		ResultSet rsQueTGFMET = queTGFMET.executeQuery();

		// A new Row is built for each result row. A later result row with the same key replaces
		// the earlier one in mapDados.
		while (rsQueTGFMET.next()) {
			Row row = new Row();

			// Single-interval results have unnumbered PREVISTO and REALIZADO columns, which go
			// into slot 1. The official value is copied immediately because this branch skips the
			// common copy below.
			if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
				row.PREVISTO1 = rsQueTGFMET.getBigDecimal("PREVISTO");
				row.PREVISTOOFICIAL1 = row.PREVISTO1;
				row.REALIZADO1 = rsQueTGFMET.getBigDecimal("REALIZADO");
			} else {
				// For the other periodicities the query returns monthly columns, and slot 1 always
				// comes from month 1.
				row.PREVISTO1 = rsQueTGFMET.getBigDecimal("PREVISTO1");
				row.REALIZADO1 = rsQueTGFMET.getBigDecimal("REALIZADO1");

				if (Periocidade.MENSAL.equals(periocidade)) {
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
					row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
					row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
					row.PREVISTO7 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.PREVISTO8 = rsQueTGFMET.getBigDecimal("PREVISTO8");
					row.PREVISTO9 = rsQueTGFMET.getBigDecimal("PREVISTO9");
					row.PREVISTO10 = rsQueTGFMET.getBigDecimal("PREVISTO10");
					row.PREVISTO11 = rsQueTGFMET.getBigDecimal("PREVISTO11");
					row.PREVISTO12 = rsQueTGFMET.getBigDecimal("PREVISTO12");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
					row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
					row.REALIZADO7 = rsQueTGFMET.getBigDecimal("REALIZADO7");
					row.REALIZADO8 = rsQueTGFMET.getBigDecimal("REALIZADO8");
					row.REALIZADO9 = rsQueTGFMET.getBigDecimal("REALIZADO9");
					row.REALIZADO10 = rsQueTGFMET.getBigDecimal("REALIZADO10");
					row.REALIZADO11 = rsQueTGFMET.getBigDecimal("REALIZADO11");
					row.REALIZADO12 = rsQueTGFMET.getBigDecimal("REALIZADO12");
				} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO3");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO5");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO9");
					row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO11");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO3");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO7");
					row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO9");
					row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO11");
				} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO4");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO10");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO4");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO7");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO10");
				} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO5");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO9");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO9");
				} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO7");
				} else if (Periocidade.SEMANAL.equals(periocidade)) {
					int semanas = TimeUtils.getWeeksOfMonth(Integer.valueOf(ano), mes);
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
					
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
					
					if (semanas == 5) {
						row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
						row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					}
					if (semanas == 6) {
						row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
						row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
						
						row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
						row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
					}
				} else if (Periocidade.DIARIA.equals(periocidade)) {
					int days = TimeUtils.getDaysOfMonth(mes, Integer.valueOf(ano));
					if (mes == 1) {
						row = days > 28 ? montaRowFevereiro(row, rsQueTGFMET, true) : montaRowFevereiro(row, rsQueTGFMET, false);
					} else {
						row = days > 30 ? montaRowMes(row, rsQueTGFMET, true) : montaRowMes(row, rsQueTGFMET, false);
					}
				} 
				
				// The official copy captures the values as loaded from the target table, before
				// any proposal overlay replaces PREVISTO.
				row.PREVISTOOFICIAL1 = row.PREVISTO1;
				row.PREVISTOOFICIAL2 = row.PREVISTO2;
				row.PREVISTOOFICIAL3 = row.PREVISTO3;
				row.PREVISTOOFICIAL4 = row.PREVISTO4;
				row.PREVISTOOFICIAL5 = row.PREVISTO5;
				row.PREVISTOOFICIAL6 = row.PREVISTO6;
				row.PREVISTOOFICIAL7 = row.PREVISTO7;
				row.PREVISTOOFICIAL8 = row.PREVISTO8;
				row.PREVISTOOFICIAL9 = row.PREVISTO9;
				row.PREVISTOOFICIAL10 = row.PREVISTO10;
				row.PREVISTOOFICIAL11 = row.PREVISTO11;
				row.PREVISTOOFICIAL12 = row.PREVISTO12;
				row.PREVISTOOFICIAL13 = row.PREVISTO13;
				row.PREVISTOOFICIAL14 = row.PREVISTO14;
				row.PREVISTOOFICIAL15 = row.PREVISTO15;
				row.PREVISTOOFICIAL16 = row.PREVISTO16;
				row.PREVISTOOFICIAL17 = row.PREVISTO17;
				row.PREVISTOOFICIAL18 = row.PREVISTO18;
				row.PREVISTOOFICIAL19 = row.PREVISTO19;
				row.PREVISTOOFICIAL20 = row.PREVISTO20;
				row.PREVISTOOFICIAL21 = row.PREVISTO21;
				row.PREVISTOOFICIAL22 = row.PREVISTO22;
				row.PREVISTOOFICIAL23 = row.PREVISTO23;
				row.PREVISTOOFICIAL24 = row.PREVISTO24;
				row.PREVISTOOFICIAL25 = row.PREVISTO25;
				row.PREVISTOOFICIAL26 = row.PREVISTO26;
				row.PREVISTOOFICIAL27 = row.PREVISTO27;
				row.PREVISTOOFICIAL28 = row.PREVISTO28;
				row.PREVISTOOFICIAL29 = row.PREVISTO29;
				row.PREVISTOOFICIAL30 = row.PREVISTO30;
				row.PREVISTOOFICIAL31 = row.PREVISTO31;
			}

			mapDados.put(this.montarRowKeyTGFMET(rsQueTGFMET, ano), row);
		}
	}

	/** Preenche os dias 2 a 30 do mês, e o dia 31 quando lastDay. */
	private Row montaRowMes(Row row, ResultSet rsQueTGFMET, boolean lastDay) throws SQLException {
		// PREVISTO1 and REALIZADO1 have already been set by carregaDadosTGMMET before this method
		// runs, so it starts at day 2.
		row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
		row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
		row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
		row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
		row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
		row.PREVISTO7 = rsQueTGFMET.getBigDecimal("PREVISTO7");
		row.PREVISTO8 = rsQueTGFMET.getBigDecimal("PREVISTO8");
		row.PREVISTO9 = rsQueTGFMET.getBigDecimal("PREVISTO9");
		row.PREVISTO10 = rsQueTGFMET.getBigDecimal("PREVISTO10");
		row.PREVISTO11 = rsQueTGFMET.getBigDecimal("PREVISTO11");
		row.PREVISTO12 = rsQueTGFMET.getBigDecimal("PREVISTO12");
		row.PREVISTO13 = rsQueTGFMET.getBigDecimal("PREVISTO13");
		row.PREVISTO14 = rsQueTGFMET.getBigDecimal("PREVISTO14");
		row.PREVISTO15 = rsQueTGFMET.getBigDecimal("PREVISTO15");
		row.PREVISTO16 = rsQueTGFMET.getBigDecimal("PREVISTO16");
		row.PREVISTO17 = rsQueTGFMET.getBigDecimal("PREVISTO17");
		row.PREVISTO18 = rsQueTGFMET.getBigDecimal("PREVISTO18");
		row.PREVISTO19 = rsQueTGFMET.getBigDecimal("PREVISTO19");
		row.PREVISTO20 = rsQueTGFMET.getBigDecimal("PREVISTO20");
		row.PREVISTO21 = rsQueTGFMET.getBigDecimal("PREVISTO21");
		row.PREVISTO22 = rsQueTGFMET.getBigDecimal("PREVISTO22");
		row.PREVISTO23 = rsQueTGFMET.getBigDecimal("PREVISTO23");
		row.PREVISTO24 = rsQueTGFMET.getBigDecimal("PREVISTO24");
		row.PREVISTO25 = rsQueTGFMET.getBigDecimal("PREVISTO25");
		row.PREVISTO26 = rsQueTGFMET.getBigDecimal("PREVISTO26");
		row.PREVISTO27 = rsQueTGFMET.getBigDecimal("PREVISTO27");
		row.PREVISTO28 = rsQueTGFMET.getBigDecimal("PREVISTO28");
		row.PREVISTO29 = rsQueTGFMET.getBigDecimal("PREVISTO29");
		row.PREVISTO30 = rsQueTGFMET.getBigDecimal("PREVISTO30");
		if(lastDay) {
			row.PREVISTO31 = rsQueTGFMET.getBigDecimal("PREVISTO31");
		}
		row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
		row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
		row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
		row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
		row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
		row.REALIZADO7 = rsQueTGFMET.getBigDecimal("REALIZADO7");
		row.REALIZADO8 = rsQueTGFMET.getBigDecimal("REALIZADO8");
		row.REALIZADO9 = rsQueTGFMET.getBigDecimal("REALIZADO9");
		row.REALIZADO10 = rsQueTGFMET.getBigDecimal("REALIZADO10");
		row.REALIZADO11 = rsQueTGFMET.getBigDecimal("REALIZADO11");
		row.REALIZADO12 = rsQueTGFMET.getBigDecimal("REALIZADO12");
		row.REALIZADO13 = rsQueTGFMET.getBigDecimal("REALIZADO13");
		row.REALIZADO14 = rsQueTGFMET.getBigDecimal("REALIZADO14");
		row.REALIZADO15 = rsQueTGFMET.getBigDecimal("REALIZADO15");
		row.REALIZADO16 = rsQueTGFMET.getBigDecimal("REALIZADO16");
		row.REALIZADO17 = rsQueTGFMET.getBigDecimal("REALIZADO17");
		row.REALIZADO18 = rsQueTGFMET.getBigDecimal("REALIZADO18");
		row.REALIZADO19 = rsQueTGFMET.getBigDecimal("REALIZADO19");
		row.REALIZADO20 = rsQueTGFMET.getBigDecimal("REALIZADO20");
		row.REALIZADO21 = rsQueTGFMET.getBigDecimal("REALIZADO21");
		row.REALIZADO22 = rsQueTGFMET.getBigDecimal("REALIZADO22");
		row.REALIZADO23 = rsQueTGFMET.getBigDecimal("REALIZADO23");
		row.REALIZADO24 = rsQueTGFMET.getBigDecimal("REALIZADO24");
		row.REALIZADO25 = rsQueTGFMET.getBigDecimal("REALIZADO25");
		row.REALIZADO26 = rsQueTGFMET.getBigDecimal("REALIZADO26");
		row.REALIZADO27 = rsQueTGFMET.getBigDecimal("REALIZADO27");
		row.REALIZADO28 = rsQueTGFMET.getBigDecimal("REALIZADO28");
		row.REALIZADO29 = rsQueTGFMET.getBigDecimal("REALIZADO29");
		row.REALIZADO30 = rsQueTGFMET.getBigDecimal("REALIZADO30");
		if(lastDay) {
			row.REALIZADO31 = rsQueTGFMET.getBigDecimal("REALIZADO31");
		}	
		return row;
	}

	/**
	 * Reads days 2 to 28, plus day 29 when isBissexto is true. The caller passes true when the
	 * month has more than 28 days, and it has already set day 1.
	 */
	private Row montaRowFevereiro(Row row, ResultSet rsQueTGFMET, boolean isBissexto) throws Exception {

		row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
		row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
		row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
		row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
		row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
		row.PREVISTO7 = rsQueTGFMET.getBigDecimal("PREVISTO7");
		row.PREVISTO8 = rsQueTGFMET.getBigDecimal("PREVISTO8");
		row.PREVISTO9 = rsQueTGFMET.getBigDecimal("PREVISTO9");
		row.PREVISTO10 = rsQueTGFMET.getBigDecimal("PREVISTO10");
		row.PREVISTO11 = rsQueTGFMET.getBigDecimal("PREVISTO11");
		row.PREVISTO12 = rsQueTGFMET.getBigDecimal("PREVISTO12");
		row.PREVISTO13 = rsQueTGFMET.getBigDecimal("PREVISTO13");
		row.PREVISTO14 = rsQueTGFMET.getBigDecimal("PREVISTO14");
		row.PREVISTO15 = rsQueTGFMET.getBigDecimal("PREVISTO15");
		row.PREVISTO16 = rsQueTGFMET.getBigDecimal("PREVISTO16");
		row.PREVISTO17 = rsQueTGFMET.getBigDecimal("PREVISTO17");
		row.PREVISTO18 = rsQueTGFMET.getBigDecimal("PREVISTO18");
		row.PREVISTO19 = rsQueTGFMET.getBigDecimal("PREVISTO19");
		row.PREVISTO20 = rsQueTGFMET.getBigDecimal("PREVISTO20");
		row.PREVISTO21 = rsQueTGFMET.getBigDecimal("PREVISTO21");
		row.PREVISTO22 = rsQueTGFMET.getBigDecimal("PREVISTO22");
		row.PREVISTO23 = rsQueTGFMET.getBigDecimal("PREVISTO23");
		row.PREVISTO24 = rsQueTGFMET.getBigDecimal("PREVISTO24");
		row.PREVISTO25 = rsQueTGFMET.getBigDecimal("PREVISTO25");
		row.PREVISTO26 = rsQueTGFMET.getBigDecimal("PREVISTO26");
		row.PREVISTO27 = rsQueTGFMET.getBigDecimal("PREVISTO27");
		row.PREVISTO28 = rsQueTGFMET.getBigDecimal("PREVISTO28");
		if (isBissexto) {
			row.PREVISTO29 = rsQueTGFMET.getBigDecimal("PREVISTO29");
		}

		row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
		row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
		row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
		row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
		row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
		row.REALIZADO7 = rsQueTGFMET.getBigDecimal("REALIZADO7");
		row.REALIZADO8 = rsQueTGFMET.getBigDecimal("REALIZADO8");
		row.REALIZADO9 = rsQueTGFMET.getBigDecimal("REALIZADO9");
		row.REALIZADO10 = rsQueTGFMET.getBigDecimal("REALIZADO10");
		row.REALIZADO11 = rsQueTGFMET.getBigDecimal("REALIZADO11");
		row.REALIZADO12 = rsQueTGFMET.getBigDecimal("REALIZADO12");
		row.REALIZADO13 = rsQueTGFMET.getBigDecimal("REALIZADO13");
		row.REALIZADO14 = rsQueTGFMET.getBigDecimal("REALIZADO14");
		row.REALIZADO15 = rsQueTGFMET.getBigDecimal("REALIZADO15");
		row.REALIZADO16 = rsQueTGFMET.getBigDecimal("REALIZADO16");
		row.REALIZADO17 = rsQueTGFMET.getBigDecimal("REALIZADO17");
		row.REALIZADO18 = rsQueTGFMET.getBigDecimal("REALIZADO18");
		row.REALIZADO19 = rsQueTGFMET.getBigDecimal("REALIZADO19");
		row.REALIZADO20 = rsQueTGFMET.getBigDecimal("REALIZADO20");
		row.REALIZADO21 = rsQueTGFMET.getBigDecimal("REALIZADO21");
		row.REALIZADO22 = rsQueTGFMET.getBigDecimal("REALIZADO22");
		row.REALIZADO23 = rsQueTGFMET.getBigDecimal("REALIZADO23");
		row.REALIZADO24 = rsQueTGFMET.getBigDecimal("REALIZADO24");
		row.REALIZADO25 = rsQueTGFMET.getBigDecimal("REALIZADO25");
		row.REALIZADO26 = rsQueTGFMET.getBigDecimal("REALIZADO26");
		row.REALIZADO27 = rsQueTGFMET.getBigDecimal("REALIZADO27");
		row.REALIZADO28 = rsQueTGFMET.getBigDecimal("REALIZADO28");
		if (isBissexto) {
			row.REALIZADO29 = rsQueTGFMET.getBigDecimal("REALIZADO29");
		}

		return row;
	}

	/**
	 * Builds a row key either from a result row of the target queries or from a proposal VO. The
	 * two use different names for the same dimension, for example EMPRESA in the query and CODEMP
	 * on the VO. The year always enters the key, and every other dimension enters only when it is
	 * not zero.
	 */
	private String montarRowKeyTGFMET(Object obj, String ano) throws Exception {
		Map<String, String> mapFilter = new HashMap<String, String>();
		mapFilter.put("ANO", ano);

		ResultSet rsQueTGFMET = null;
		DynamicVO vo = null;
		if (obj instanceof ResultSet) {
			rsQueTGFMET = (ResultSet) obj;
		} else {
			vo = (DynamicVO) obj;
		}

		// RECDESP enters the key even when it is null.
		mapFilter.put("RECDESP", vo != null ? vo.asString("RECDESP") : rsQueTGFMET.getString("RECDESP"));
		BigDecimal empresa = vo != null ? vo.asBigDecimal("CODEMP") : rsQueTGFMET.getBigDecimal("EMPRESA");
		// Zero codes are left out of the key, so a dimension not used by the target does not
		// change it. compareTo needs each code to be non-null.
		if (BigDecimal.ZERO.compareTo(empresa) != 0)
			mapFilter.put("EMPRESA", empresa.toString());
		BigDecimal parceiro = vo != null ? vo.asBigDecimal("CODPARC") : rsQueTGFMET.getBigDecimal("CODPARC");
		if (BigDecimal.ZERO.compareTo(parceiro) != 0)
			mapFilter.put("CODPARC", parceiro.toString());
		BigDecimal local = vo != null ? vo.asBigDecimal("CODLOCAL") : rsQueTGFMET.getBigDecimal("LOCAL");
		if (BigDecimal.ZERO.compareTo(local) != 0)
			mapFilter.put("LOCAL", local.toString());
		BigDecimal regiao = vo != null ? vo.asBigDecimal("CODREG") : rsQueTGFMET.getBigDecimal("REGIAO");
		if (BigDecimal.ZERO.compareTo(regiao) != 0)
			mapFilter.put("REGIAO", regiao.toString());
		BigDecimal produto = vo != null ? vo.asBigDecimal("CODPROD") : rsQueTGFMET.getBigDecimal("PRODUTO");
		if (BigDecimal.ZERO.compareTo(produto) != 0)
			mapFilter.put("PRODUTO", produto.toString());
		BigDecimal grupo = vo != null ? vo.asBigDecimal("CODGRUPOPROD") : rsQueTGFMET.getBigDecimal("GRUPO");
		if (BigDecimal.ZERO.compareTo(grupo) != 0)
			mapFilter.put("GRUPO", grupo.toString());
		BigDecimal centroResultado = vo != null ? vo.asBigDecimal("CODCENCUS") : rsQueTGFMET.getBigDecimal("CENTRORESULTADO");
		if (BigDecimal.ZERO.compareTo(centroResultado) != 0)
			mapFilter.put("CENTRORESULTADO", centroResultado.toString());
		BigDecimal natureza = vo != null ? vo.asBigDecimal("CODNAT") : rsQueTGFMET.getBigDecimal("NATUREZA");
		if (BigDecimal.ZERO.compareTo(natureza) != 0)
			mapFilter.put("NATUREZA", natureza.toString());
		BigDecimal uf = vo != null ? vo.asBigDecimal("CODUF") : rsQueTGFMET.getBigDecimal("UF");
		if (BigDecimal.ZERO.compareTo(uf) != 0)
			mapFilter.put("UF", uf.toString());
		BigDecimal cidade = vo != null ? vo.asBigDecimal("CODCID") : rsQueTGFMET.getBigDecimal("CIDADE");
		if (BigDecimal.ZERO.compareTo(cidade) != 0)
			mapFilter.put("CIDADE", cidade.toString());
		BigDecimal pais = vo != null ? vo.asBigDecimal("CODPAIS") : rsQueTGFMET.getBigDecimal("PAIS");
		if (BigDecimal.ZERO.compareTo(pais) != 0)
			mapFilter.put("PAIS", pais.toString());
		BigDecimal gerente = vo != null ? vo.asBigDecimal("CODGER") : rsQueTGFMET.getBigDecimal("CODGER");
		if (BigDecimal.ZERO.compareTo(gerente) != 0)
			mapFilter.put("CODGER", gerente.toString());
		BigDecimal perfil = vo != null ? vo.asBigDecimal("CODTIPPARC") : rsQueTGFMET.getBigDecimal("PERFIL");
		if (BigDecimal.ZERO.compareTo(perfil) != 0)
			mapFilter.put("PERFIL", perfil.toString());
		BigDecimal vendItem = vo != null ? vo.asBigDecimal("VENDITEM") : rsQueTGFMET.getBigDecimal("VENDITEM");
		if (BigDecimal.ZERO.compareTo(vendItem) != 0)
			mapFilter.put("VENDITEM", vendItem.toString());
		BigDecimal vendedor = vo != null ? vo.asBigDecimal("VENDEDOR") : rsQueTGFMET.getBigDecimal("VENDEDOR");
		if (BigDecimal.ZERO.compareTo(vendedor) != 0)
			mapFilter.put("VENDEDOR", vendedor.toString());
		BigDecimal executante = vo != null ? vo.asBigDecimal("EXECUTANTE") : rsQueTGFMET.getBigDecimal("EXECUTANTE");
		if (BigDecimal.ZERO.compareTo(executante) != 0)
			mapFilter.put("EXECUTANTE", executante.toString());
		BigDecimal projeto = vo != null ? vo.asBigDecimal("CODPROJ") : rsQueTGFMET.getBigDecimal("PROJETO");
		if (BigDecimal.ZERO.compareTo(projeto) != 0)
			mapFilter.put("PROJETO", projeto.toString());
		// Brand enters the key trimmed, and only when it is not empty.
		String marca = vo != null ? vo.asString("MARCA") : rsQueTGFMET.getString("MARCA");
		if (StringUtils.getEmptyAsNull(marca) != null)
			mapFilter.put("MARCA", marca.trim());
		BigDecimal grupoNat = vo != null ? vo.asBigDecimal("CODGRUPONAT") : rsQueTGFMET.getBigDecimal("GRUPONAT");
		if (BigDecimal.ZERO.compareTo(grupoNat) != 0)
			mapFilter.put("GRUPONAT", grupoNat.toString());

		// The fixed field order of montarRowKey makes keys from this method match those built from
		// drafts, scenarios and imports.
		return montarRowKey(mapFilter);
	}

	/**
	 * The same resource ID is used to build the draft key in deletaPlanejamento.
	 */
	@Override
	protected String getResourceID() {
		return "br.com.meldaria.com.cfg.planejamentoOrcamentario";
	}

	/**
	 * A field counts as a detail candidate when the configuration gives it a positive order
	 * number.
	 */
	@Override
	protected boolean ehDetalhe(DynamicVO configMetaVO, String detalhe) {
		return (configMetaVO.asInt(detalhe) > 0);
	}

	/**
	 * Appends each filter through addFilterRowKey in a fixed order, so two maps holding the same
	 * entries always give the same key regardless of their insertion order. Adding or reordering a
	 * line changes every key and stops saved drafts from matching.
	 */
	@Override
	protected String montarRowKey(Map<String, String> mapFilter) {
		StringBuilder stbKey = new StringBuilder();

		addFilterRowKey("ANO", mapFilter, stbKey);
		addFilterRowKey("RECDESP", mapFilter, stbKey);
		addFilterRowKey("EMPRESA", mapFilter, stbKey);
		addFilterRowKey("CODPARC", mapFilter, stbKey);
		addFilterRowKey("LOCAL", mapFilter, stbKey);
		addFilterRowKey("REGIAO", mapFilter, stbKey);
		addFilterRowKey("PRODUTO", mapFilter, stbKey);
		addFilterRowKey("GRUPO", mapFilter, stbKey);
		addFilterRowKey("CENTRORESULTADO", mapFilter, stbKey);
		addFilterRowKey("NATUREZA", mapFilter, stbKey);
		addFilterRowKey("UF", mapFilter, stbKey);
		addFilterRowKey("CIDADE", mapFilter, stbKey);
		addFilterRowKey("PAIS", mapFilter, stbKey);
		addFilterRowKey("PERFIL", mapFilter, stbKey);
		addFilterRowKey("MARCA", mapFilter, stbKey);
		addFilterRowKey("VENDITEM", mapFilter, stbKey);
		addFilterRowKey("EXECUTANTE", mapFilter, stbKey);
		addFilterRowKey("VENDEDOR", mapFilter, stbKey);
		addFilterRowKey("PROJETO", mapFilter, stbKey);
		addFilterRowKey("GRUPONAT", mapFilter, stbKey);
		addFilterRowKey("CODGER", mapFilter, stbKey);

		return stbKey.toString();
	}

	/**
	 * This helper provides no column configuration.
	 */
	@Override
	public JsonObject getConfiguracoesColumns(JsonObject param, String resourceID, EntityFacade dwfEntityFacade) {
		return null;
	}

	/**
	 * Returning false makes imported rows use the planning year instead of a period in
	 * getRowsFromDadosImportados.
	 */
	@Override
	protected boolean ehMetaPorPeriodo() {
		return false;
	}

	/**
	 * Approves or rejects one pending request. Only a configured approver can do this. Approval
	 * first copies the proposals into the target records; then the request status is saved and the
	 * requester is notified with the resulting message.
	 */
	public void liberarReprovar(JsonObject params, EntityFacade entityFacade) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			BigDecimal codAprovador = ConfiguracaoMetasUtils.getCodUsuarioLogado();
			BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
			DynamicVO configMetaVO = getConfigMetaVO(codMeta);
			// A logged user code of zero cannot approve anything and fails with CORE_E01014.
			if (BigDecimal.ZERO.compareTo(codAprovador) == 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01014",
						new IllegalArgumentException(I18nServerSideBundle.getString("supAprovacaoNao", PlanejamentoOrcamentarioUtils.class)));
			}

			Collection<DynamicVO> liberadoresVO = configMetaVO.asCollection("UsuarioLiberadorMeta");
			// The approver check runs before any database work, so a non-approver fails with
			// CORE_E01015 and nothing is changed.
			if (!ehUsuarioAprovador(liberadoresVO, codAprovador)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01015",
						new IllegalArgumentException(I18nServerSideBundle.getString("naoaprovadorMeta", PlanejamentoOrcamentarioUtils.class, configMetaVO.asBigDecimal("CODMETA"), configMetaVO.asString("DESCRMETA"))));
			}

			jdbc = entityFacade.getJdbcWrapper();

			// The request is identified by requester and request number from the parameters. The
			// number is read under the key "nuSolitacao".
			BigDecimal codSolicitante = JsonUtils.getBigDecimal(params, "codSolicitante");
			BigDecimal nuSolitacao = JsonUtils.getBigDecimal(params, "nuSolitacao");
			String observacao = StringUtils.getNullAsEmpty(JsonUtils.getString(params, "observacao"));
			boolean isLiberar = JsonUtils.getBoolean(params, "liberar");

			Timestamp hoje = TimeUtils.getNow();
			List<Object> camposChave = new ArrayList<Object>();
			camposChave.add(codMeta);
			camposChave.add(codSolicitante);
			camposChave.add(nuSolitacao);

			StringBuffer where = new StringBuffer();
			where.append(" this.CODMETA = ? ");
			where.append(" AND this.CODSOLICITANTE = ? ");
			where.append(" AND this.NUSOLICITACAO = ? ");
			where.append(" AND (this.STATUS = 'P' OR this.DHAPROVACAO IS NULL) ");
			FinderWrapper finder = new FinderWrapper("SolicitacaoLiberacaoOrcamento", where.toString(), camposChave.toArray());
			Collection<PersistentLocalEntity> solicitacoesVO = entityFacade.findByDynamicFinder(finder);
			DynamicVO solicitacoVO = null;
			PersistentLocalEntity persistent = null;
			// Only a request that is still open (status P or no approval date) matches. An already
			// decided request ends in CORE_E01016.
			if (!solicitacoesVO.isEmpty()) {
				persistent = (PersistentLocalEntity) solicitacoesVO.iterator().next();
				solicitacoVO = (DynamicVO) persistent.getValueObject();
			}

			if (solicitacoVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01016",
						new Exception(I18nServerSideBundle.getString("naoexistesolictacoes", PlanejamentoOrcamentarioUtils.class)));
			}

			ArrayList<Object> campos = new ArrayList<Object>();
			campos.add(configMetaVO.asBigDecimal("CODMETA"));
			campos.add(configMetaVO.asString("DESCRMETA"));

			StringBuffer mensagem = new StringBuffer();
			// Proposals are applied before the request is marked approved, because
			// liberarPlanejamento only finds proposals whose request is still pending.
			if (isLiberar) {
				liberarPlanejamento(entityFacade, camposChave, getPeriocidade(configMetaVO), jdbc, hoje, configMetaVO);

				solicitacoVO.setProperty("DHAPROVACAO", hoje);
				solicitacoVO.setProperty("STATUS", "A");
				solicitacoVO.setProperty("CODAPROVADOR", codAprovador);
				campos.add(TimeUtils.formataDDMMYY(hoje));

				mensagem.append(I18nServerSideBundle.getString("suasolicitacaoAprovada", PlanejamentoOrcamentarioUtils.class, campos.toArray()));
			} else {
				mensagem.append(I18nServerSideBundle.getString("suasolicitacaoNegada", PlanejamentoOrcamentarioUtils.class, campos.toArray()));

				if (StringUtils.getEmptyAsNull(observacao) != null) {
					mensagem.append(", ");
					mensagem.append(I18nServerSideBundle.getString("obsAprovador", PlanejamentoOrcamentarioUtils.class));
					mensagem.append(": ").append(observacao);
				}

				solicitacoVO.setProperty("STATUS", "R");
				solicitacoVO.setProperty("OBSERVACAO", mensagem.toString());
			}

			// The request is saved in both cases, and the requester is notified with the same
			// message text.
			persistent.setValueObject((EntityVO) solicitacoVO);

			gerarAvisoSistema(codAprovador, codSolicitante, mensagem.toString());
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Copies each proposal of the approved request into the target records, one record per period.
	 * Periods with a value are upserted; empty periods are deleted in batches of 300 on the
	 * caller's connection.
	 */
	private void liberarPlanejamento(EntityFacade entityFacade, List<Object> camposChave, Periocidade periocidade, JdbcWrapper jdbc, Timestamp hoje, DynamicVO configMetaVO) throws Exception {

		NativeSql queryDelete = null;
		try {
			int periodo = Periocidade.getPeriodo(periocidade);
			// Dialect code 0 marks the connection as isOracle, which only changes how an empty
			// brand is matched below.
			boolean isOracle = entityFacade.getJdbcWrapper().getDialect() == 0;

			// Varre todos registros incluir/alterar alteraçãometaorçamento
			StringBuffer whereAltMeta = new StringBuffer();
			// The three positional parameters come from camposChave in the order target,
			// requester, request number.
			whereAltMeta.append(" CODMETA = ? ");
			whereAltMeta.append(" AND CODSOLICITANTE = ? ");
			whereAltMeta.append(" AND NUSOLICITACAO = ? ");
			whereAltMeta.append(" AND EXISTS (SELECT 1 FROM TGMSLO SLO WHERE SLO.CODMETA = this.CODMETA ");
			whereAltMeta.append("    \t\t   AND SLO.CODSOLICITANTE = this.CODSOLICITANTE AND SLO.NUSOLICITACAO = this.NUSOLICITACAO ");
			whereAltMeta.append("    \t\t   AND ( SLO.STATUS = 'P' OR SLO.DHAPROVACAO IS NULL)) ");
			FinderWrapper finder = new FinderWrapper("AlteracaoMetaOrcamento",whereAltMeta.toString(), camposChave.toArray());

			Collection<PersistentLocalEntity> alteracaoVOS = entityFacade.findByDynamicFinder(finder);

			StringBuffer where = null;
			for (PersistentLocalEntity persistentMeta : alteracaoVOS) {
				DynamicVO alteracaometaVO = (DynamicVO) persistentMeta.getValueObject();
				Map<String, Object> atributosFiltro = new HashMap<String, Object>();
				// Each non-null dimension column of the proposal becomes a filter column. CODVEND
				// appears three times among the map values but is stored once as a map key.
				for (String campo : camposMetasOrcamento.values()) {
					Object value = alteracaometaVO.getProperty(campo);
					if (value == null) {
						continue;
					}

					// On that dialect an empty brand is matched as a single space.
					if ("MARCA".equals(campo) && StringUtils.getEmptyAsNull(value) == null && isOracle) {
						value = " ";
					}

					atributosFiltro.put(campo, value);
				}

				// The WHERE text is built once, from the first proposal's columns, with DTREF
				// last, and reused for all proposals. This relies on every proposal having the
				// same non-null columns.
				if (where == null) {
					where = new StringBuffer();
					for (Iterator iterator = atributosFiltro.keySet().iterator(); iterator.hasNext();) {
						String name = (String) iterator.next();
						if (where.length() > 0) {
							where.append(" AND ");
						}
						where.append(name).append(" = ?");
					}

					where.append(" AND DTREF = ?");
				}

				int aux = 1;
				String campoPrevisto = "";
				// The loop walks the months with the periodicity's step, reading PREVISTO1,
				// PREVISTO2, ... in order. With a step of 3, months 0, 3, 6 and 9 take PREVISTO1
				// to PREVISTO4.
				for (int i = 0; i < 12; i = i + periodo) {
					BigDecimal previsto = (BigDecimal) alteracaometaVO.asBigDecimal("PREVISTO" + aux);
					aux++;

					// A single-interval proposal uses its interval start for every period. Other
					// proposals date each period on the first day of month i of their year, with a
					// zero year when ANO is null.
					Timestamp dtRef = alteracaometaVO.asTimestamp("DHINTUNICO");
					if (dtRef == null) {
						dtRef = TimeUtils.buildData(1, i, alteracaometaVO.asBigDecimalOrZero("ANO").intValue());
					}

					// The parameter order is the attribute values, in the same HashMap order as
					// the WHERE columns, followed by DTREF.
					ArrayList<Object> valoresFiltro = new ArrayList<Object>();
					valoresFiltro.addAll(atributosFiltro.values());
					valoresFiltro.add(dtRef);

					// The value column follows the same rule as direct saving: QTDPREV when
					// METAPORQTD is "S", otherwise PREVREC for "R" and PREVDESP for other types.
					if (previsto != null) {
						Map<String, Object> camposMap = new HashMap<String, Object>();
						if (configMetaVO != null) {
							if (configMetaVO.containsProperty("METAPORQTD") && "S".equalsIgnoreCase(configMetaVO.asString("METAPORQTD"))) {
								campoPrevisto = "QTDPREV";
							} else {
								campoPrevisto = "R".equals(alteracaometaVO.asString("RECDESP")) ? "PREVREC" : "PREVDESP";
							}
						}
						camposMap.put(campoPrevisto, previsto);
						camposMap.put("DTREF", dtRef);
						camposMap.put("DHALTER", hoje);
						incluirAlterarMeta(entityFacade, atributosFiltro, where.toString(), valoresFiltro, camposMap);
					} else {
						// The delete statement is created lazily, on the first empty period, so
						// approvals with every period filled never prepare it.
						if (queryDelete == null) {
							queryDelete = new NativeSql(jdbc);
							queryDelete.setReuseStatements(true);
							queryDelete.setBatchUpdateSize(300);
							queryDelete.appendSql(" DELETE FROM TGMMET WHERE ");
							queryDelete.appendSql(where.toString());
						}

						queryDelete.addParameter(valoresFiltro);
						queryDelete.addBatch();
						queryDelete.cleanParameters();
					}
				}
			}

			// Sends the last partial batch. Without this call, up to 299 queued deletes would not
			// run.
			if (queryDelete != null) {
				queryDelete.flushBatchTail();
			}

		} finally {
			// Only the statement is released here. The connection belongs to liberarReprovar,
			// which closes it.
			NativeSql.releaseResources(queryDelete);
		}
	}

	/**
	 * Sends one system notification from the approver to the given user, with the same title as
	 * the approval-request notice.
	 */
	private void gerarAvisoSistema(BigDecimal codUsuRemetente, BigDecimal codUsu, String mensagem) throws Exception {
		// Envia a mensagem ao usuário como notificação do sistema.
		PlatformService servicoNotification = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");
		servicoNotification.set("titulo", I18nServerSideBundle.getString("aprovacaoplanejamento", PlanejamentoOrcamentarioUtils.class));
		servicoNotification.set("descricao", mensagem);
		servicoNotification.set("codUsuRemetente", codUsuRemetente);
		servicoNotification.set("codUsu", codUsu);
		servicoNotification.execute();
	}

	/**
	 * Exposes three settings to the screen: whether the forecast value is validated, whether the
	 * current user needs approval, and the single-interval start date formatted as a
	 * day/month/year text when that limit exists.
	 */
	@Override
    protected Configuracaoes getConfig(DynamicVO configMetaVO) throws Exception {
        Configuracaoes config = new Configuracaoes();

        // Configuração que indica se é para validar o valor previsto
        // conforme a periodicidade deste
        config.addOption("validaPrevisto", configMetaVO.asBoolean("VALPREVIGOR"));

        // Configuração que indica se é requerida a aprovação
        // do plenajemento de acordo com as configurações do usuário
        config.addOption("exigeaprovacao", exigeAprovacaoOrcamento(configMetaVO, ConfiguracaoMetasUtils.getCodUsuarioLogado()));

        DynamicVO limitacoesIntervaloUnicoVO = configMetaVO.asDymamicVO("LimitacoesIntervaloUnico");
        if (limitacoesIntervaloUnicoVO != null) {
            config.addOption("intervalounico", TimeUtils.formataDDMMYYYY(limitacoesIntervaloUnicoVO.asTimestamp("DTINIC")));
        }

        return config;
    }

	/**
	 * Saves the grid as a forecast scenario: one ForecastMeta header carrying the filters, and one
	 * DetailMetaForecast per analytic row and period with a value. Fails with CORE_E01017 when no
	 * detail was created.
	 */
	@Override
	public void salvarCenario(JsonObject params, EntityFacade dwfEntityFacade) throws Exception {
		Gson gson = new Gson();
		Map<String, Object> dados = (Map<String, Object>) gson.fromJson(JsonUtils.getJsonObject(params, "dados"), Map.class);
		BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
		BigDecimal codUsu = ConfiguracaoMetasUtils.getCodUsuarioLogado();
		Boolean isSemanalOrDiaria = JsonUtils.getBoolean(params, "isSemanalOrDiaria");
		BigDecimal mes = JsonUtils.getBigDecimal(params, "mes");
		// Gson parses JSON numbers into Double by default, which is why the code is read as Double
		// and cast to int for the finder.
		Double codCenario = (Double) dados.get("CODCENARIO");
		if(codCenario != null){
			// Saving with an existing scenario code first deletes that scenario's rows for this
			// target and user, so a save overwrites the scenario.
			Object[] pkTgmfct = new Object[]{codCenario.intValue(), codMeta, codUsu};
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ForecastMeta", "this.CODCENARIO = ? AND this.CODMETA = ? AND this.CODUSU = ?", pkTgmfct));
		}
		
		// Dados da grade
		RowBox box = (RowBox) gson.fromJson(params, RowBox.class);

		// Dados adicionais
		BigDecimal ano = JsonUtils.getBigDecimal(params, "ano");
		BigDecimal qtdPeriodo = JsonUtils.getBigDecimalOrZero(params, "qtdPeriodo");
		String campoDetalhe = JsonUtils.getString(params, "detalhe");
		Timestamp intervalounico = JsonUtils.getTimestamp(params, "intervalounico");

		Map<String, Object> filter = gson.fromJson(JsonUtils.getJsonObject(params, "filter"), Map.class);
		String nomeCenario = (String) dados.get("NOMECENARIO");
		DynamicVO forecastVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ForecastMeta");
		forecastVO.setProperty("CODUSU", codUsu);
		forecastVO.setProperty("CODMETA", codMeta);
		forecastVO.setProperty("CAMPODETALHE", campoDetalhe);
		forecastVO.setProperty("NOMECENARIO", nomeCenario);
		forecastVO.setProperty("OBSERVACAO", dados.get("OBSERVACAO"));
		forecastVO.setProperty("MES", mes);
		
		// MARCA and CONTROLE are copied as given. Any other filter key is translated to its column
		// through camposMetasOrcamento and stored as a whole number, so EMPRESA 3.0 becomes CODEMP
		// 3.
		for (String campo : filter.keySet()) {
			if ("MARCA".equals(campo) || "CONTROLE".equals(campo)) {
				forecastVO.setProperty(campo, filter.get(campo));
			} else {
				forecastVO.setProperty(camposMetasOrcamento.get(campo), BigDecimalUtil.valueOf((double) filter.get(campo)).setScale(0));
			}
		}

		// For weekly and daily targets, the number of periods is recomputed from the year and
		// month with TimeUtils.getWeeksOfMonth in both branches, replacing the qtdPeriodo sent by
		// the screen.
		if (isSemanalOrDiaria) {
			DynamicVO configMetaVO = getConfigMetaVO(codMeta);
			Periocidade periocidade = getPeriocidade(configMetaVO);
			if (Periocidade.SEMANAL.equals(periocidade)) {
				qtdPeriodo = new BigDecimal(TimeUtils.getWeeksOfMonth(ano.intValue(), mes.intValue()));
			} else if (Periocidade.DIARIA.equals(periocidade)) {
				qtdPeriodo = new BigDecimal(TimeUtils.getWeeksOfMonth(ano.intValue(), mes.intValue()));
			}
		}

		// Cria o cabeçalho
		forecastVO = (DynamicVO) dwfEntityFacade.createEntity("ForecastMeta", (EntityVO) forecastVO).getValueObject();

		// Cria o detalhe
		DynamicVO detailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetailMetaForecast");
		// This VO is a template holding the user, target and scenario code. Each detail below is a
		// fresh copy of it, so values set for one period do not leak into the next.
		detailVO.setProperty("CODUSU", codUsu);
		detailVO.setProperty("CODMETA", codMeta);
		detailVO.setProperty("CODCENARIO", forecastVO.asBigDecimal("CODCENARIO"));

		// Indica se algum detalhe do cenário foi criado
		boolean isCreateDetalil = false;
		// Only analytic rows are stored, because synthetic rows hold totals that are computed
		// again when the scenario is shown.
		for (Row row : box.getRows()) {
			if ("S".equals(row.analitico)) {
				detailVO.setProperty("RECDESP", row.recDesp);
				// Period i reads the Row field named PREVISTOi by reflection. qtdPeriodo must not
				// exceed the PREVISTO fields Row declares.
				for (int i = 1; i <= qtdPeriodo.intValue(); i++) {
					Field field = row.getClass().getDeclaredField("PREVISTO" + i);
					BigDecimal previsto = (BigDecimal) field.get(row);

					if (previsto != null) {
						Timestamp dtRef = null;
						// A single-interval date covers every period. Otherwise period i is dated
						// with TimeUtils.buildData(1, i - 1, ano), so period 1 uses month offset
						// 0.
						if (intervalounico != null) {
							dtRef = intervalounico;
						} else {
							dtRef = TimeUtils.buildData(1,i - 1, ano.intValue());
						}

						DynamicVO newDetailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("DetailMetaForecast");
						// Clearing the primary key and references makes createEntity insert a new
						// detail instead of reusing the template's identity.
						ValueObjectManager.getSingleton().copyValueObject(detailVO, newDetailVO);

						newDetailVO.setPrimaryKey(null);
						newDetailVO.clearReferences();
						newDetailVO.setProperty("VALUEDETAIL", row.getPk());
						newDetailVO.setProperty("PREVISTO", BigDecimalUtil.getRounded(previsto, 2));
						newDetailVO.setProperty("DTREF", dtRef);
						dwfEntityFacade.createEntity("DetailMetaForecast", (EntityVO) newDetailVO);

						isCreateDetalil = true;
					}

				}
			}

		}

		// If no analytic row had any value, the save fails with CORE_E01017.
		if (!isCreateDetalil) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01017", new BusinessException("Não existe dados para salvar como cenários"));
		}
	}

	/**
	 * Prepares the screen for comparing saved scenarios side by side: filters, options, settings,
	 * one column group per period with one child column per scenario, the total fields and the
	 * filter values stored with the scenarios.
	 */
	@Override
	public JsonObject aplicarCenario(JsonObject params, EntityFacade dwfEntityFacade) throws Exception {
        Collection<BigDecimal> cenarios = JsonUtils.getChildrenAsBigDecimalCollection(params, "codCenarios");
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
        BigDecimal codUsuario = JsonUtils.getBigDecimal(params, "codUsuario");

        DynamicVO configMetaVO = getConfigMetaVO(codMeta);

        JsonObject json = new JsonObject();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            query = new NativeSql(jdbc);

            query.appendSql(" SELECT ");
            query.appendSql("     * ");
            query.appendSql(" FROM ");
            query.appendSql("     TGMFCT ");
            query.appendSql(" WHERE ");
            // The scenario codes are inlined as an IN list, while target and user are bound as
            // named parameters.
            query.appendSql(SQLUtils.buildINClauseByValues("CODCENARIO", cenarios));
            query.appendSql("     AND CODMETA = :CODMETA ");
            query.appendSql("     AND CODUSU = :CODUSU");

            query.setNamedParameter("CODMETA", codMeta);
            query.setNamedParameter("CODUSU", codUsuario);

            // One total field per scenario header, named without a period, for example C7PREVISTO
            // for scenario 7.
            String[] totalFields = new String[cenarios.size()];
            Map<BigDecimal, String> cenariosMap = new HashMap<BigDecimal, String>();
            Map<String, String> camposSignificativos = null;
            String detalhe = null;
            int i = 0;
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                // The detail field and the significant filter values come from the first header
                // row only. The scenarios are assumed to share them.
                if (detalhe == null) {
                    detalhe = StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE"));
                    camposSignificativos = getCamposSignificativos(rs);
                }

                BigDecimal codCenario = rs.getBigDecimal("CODCENARIO");
                cenariosMap.put(codCenario, StringUtils.getEmptyAsNull(rs.getString("NOMECENARIO")));
                totalFields[i] = getNameField(codCenario, null);
                i++;
            }

            // A null listaCampos makes getFiltros rebuild the filter list from the configuration,
            // using the scenario's detail field.
            ArrayList<FiltroEntidade> filtros = getFiltros(configMetaVO, detalhe, null);
            json.add("filtrosEntidades", getFiltrosEntidades(filtros));
            json.add("filtrosOpcoes", getFiltrosOpcoes(filtros));
            json.add("configuracoes", getConfiguracoes(configMetaVO, detalhe));
            json.add("columnDefs", getColumnDefsCenario(configMetaVO, cenariosMap));
            // The totals grid reuses exactly the same column definitions as the main grid.
            json.add("columnDefsTotalizador", getColumnDefsCenario(configMetaVO, cenariosMap));
            json.add("totalFields", JsonUtils.convertArrayStringToJsonArray(totalFields));
            json.add("configMeta", getConfigMetafiltros(camposSignificativos, detalhe, codMeta));

        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        return json;
	}

	/**
	 * Retorna, para cada campo de configuração, o valor preenchido no registro
	 * do cenário, ignorando CODMETA, marcas vazias e valores zerados.
	 */
	private Map<String, String> getCamposSignificativos(ResultSet rs) throws Exception {
		// Keys are configuration names and values are read from the mapped columns, so VENDITEM,
		// EXECUTANTE and VENDEDOR all read CODVEND and appear together whenever it is not zero.
		// Numeric columns must be non-null for compareTo.
		Map<String, String> camposSignificativos = new HashMap<String, String>();
		for (String fieldTGMCFG : camposMetasOrcamento.keySet()) {
			String fieldTGMMET = camposMetasOrcamento.get(fieldTGMCFG);
			if ("CODMETA".equals(fieldTGMMET)) {
				continue;
			} else if ("MARCA".equals(fieldTGMMET)) {
				if (StringUtils.getEmptyAsNull(rs.getString(fieldTGMMET)) != null) {
					camposSignificativos.put(fieldTGMCFG, rs.getString(fieldTGMMET));
				}
			} else {
				if (BigDecimal.ZERO.compareTo(rs.getBigDecimal(fieldTGMMET)) != 0) {
					camposSignificativos.put(fieldTGMCFG, rs.getBigDecimal(fieldTGMMET).toString());
				}
			}
		}
		return camposSignificativos;
	}

	/**
	 * Retorna a estrutura no seguinte formato para ser utilizado no init dos
	 * filtros
	 * 
	 * { filtros: { dataProvider: {}, valuesCombobox: {}, tipoMeta: 'R' },
	 * detalhe: campo, codMeta: codigo }
	 */
	private JsonObject getConfigMetafiltros(Map<String, String> camposSignificativos, String detalhe, BigDecimal codMeta) throws Exception {
		// Each key of camposSignificativos has a FiltroEntidade, because both come from the same
		// field names. Only the brand without a register has fixed options, so it goes to the
		// combobox values; every other field becomes a pre-checked checkbox keyed by entity name.
		JsonObject dataProviderJs = new JsonObject();
		JsonObject valuesComboboxJs = new JsonObject();
		Map<String, FiltroEntidade> filtro = getEntidades(codMeta);
		for (String campo : camposSignificativos.keySet()) {
			FiltroEntidade entidade = filtro.get(campo);
			if (entidade.opcoes != null) {
				valuesComboboxJs.addProperty(entidade.entity, camposSignificativos.get(campo));
			} else {
				JsonObject checkBox = new JsonObject();
				checkBox.addProperty("checked", "S");
				checkBox.addProperty("selected", "S");
				checkBox.addProperty("data", camposSignificativos.get(campo));
				dataProviderJs.add(entidade.entity, checkBox);
			}
		}

		JsonObject filtrosJs = new JsonObject();
		filtrosJs.add("dataProvider", dataProviderJs);
		filtrosJs.add("valuesCombobox", valuesComboboxJs);
		// The target type in this structure is always 'R', whatever the scenarios hold.
		filtrosJs.addProperty("tipoMeta", "R");

		JsonObject js = new JsonObject();
		js.add("filtros", filtrosJs);
		js.addProperty("detalhe", detalhe);
		js.addProperty("codMeta", codMeta);
		return js;
	}

	/**
	 * Retorna os columsDefs dos cenários
	 */
	private JsonElement getColumnDefsCenario(DynamicVO configMetaVO, Map<BigDecimal, String> campos) throws Exception {

		// Column group counts per periodicity are 12 monthly (named from the inherited MESES
		// list), 6 bimonthly, 4 quarterly, 3 four-monthly, 2 half-yearly, and 1 for yearly or
		// single interval. Daily and weekly targets fail with CORE_E01018.
		JsonArray jsonArray = new JsonArray();
		Periocidade periocidade = getPeriocidade(configMetaVO);

		if (Periocidade.MENSAL.equals(periocidade)) {
			for (int i = 0; i < MESES.length; i++) {
				ColumnDefs colunaMes = new ColumnDefs(I18nServerSideBundle.getString(MESES[i], PlanejamentoOrcamentarioUtils.class), MESES[i].toUpperCase());
				colunaMes.setChildren(getColumnDefsChildrensCenario(i + 1, campos));
				jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(colunaMes)));
			}

		} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(6, "bimestre", jsonArray, campos);
		} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(4, "trimestre", jsonArray, campos);
		} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(3, "quadrimestre", jsonArray, campos);
		} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
			gerarColumnsDefsCenario(2, "semestre", jsonArray, campos);
		} else if (Periocidade.ANUAL.equals(periocidade)) {
			gerarColumnsDefsCenario(1, "ano", jsonArray, campos);
		} else if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			gerarColumnsDefsCenario(1, "intervalo", jsonArray, campos);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01018",
					new Exception("Não é possível gerar um planejamento com esta periodicidade."));
		}

		return jsonArray;
	}

	/**
	 * Retorna as colunas conforme o número de childrnes esteja agrupado por
	 * mês,bimestre , trimestre etc
	 * 
	 * @param quantidade
	 * @param nome
	 * @param jsonArray
	 * @param campos
	 */
	protected void gerarColumnsDefsCenario(int quantidade, String nome, JsonArray jsonArray, Map<BigDecimal, String> campos) {
		// Builds quantidade column groups named nome1, nome2, and so on. Labels get an ordinal
		// prefix, such as "2º " plus the translated "trimestre", except when nome occurs inside
		// "intervalo-ano", which is the case for "ano" and "intervalo".
		String descricao;
		ColumnDefs columnDefs;
		for (int i = 1; i <= quantidade; i++) {
			descricao = I18nServerSideBundle.getString(nome, PlanejamentoOrcamentarioUtils.class);
			if(("intervalo-ano".indexOf(nome)) < 0){
				descricao = String.valueOf(i) + "º " + descricao;
			}
			columnDefs = new ColumnDefs(descricao, nome + String.valueOf(i));
			columnDefs.setChildren(getColumnDefsChildrensCenario(i, campos));
			jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(columnDefs)));
		}

	}

	/**
	 * Retorna a coluna de cada campo
	 * 
	 * @param order
	 * @param campos
	 */
	private List<ColumnDefs> getColumnDefsChildrensCenario(int order, Map<BigDecimal, String> campos) {
		// One child column per scenario, titled with the scenario name and named by getNameField
		// with the group number. Scenario 7 in group 3 gives C7PREVISTO3.
		List<ColumnDefs> childrens = new ArrayList<ColumnDefs>();
		int i = 1;
		for (BigDecimal codCenario : campos.keySet()) {
			ColumnDefs field = new ColumnDefs(campos.get(codCenario), getNameField(codCenario, BigDecimalUtil.valueOf(order)), false, false);
			field.setHeaderTooltip(campos.get(codCenario));
			childrens.add(field);
			i++;
		}
		return childrens;
	}

	/**
	 * Retorna o nome do campo
	 * 
	 * @param codCenario
	 * @param order
	 */
	private String getNameField(BigDecimal codCenario, BigDecimal order) {
		// A null order becomes an empty suffix, so scenario 7 gives C7PREVISTO, and with order 3
		// it gives C7PREVISTO3.
		return "C" + codCenario + "PREVISTO" + StringUtils.getNullAsEmpty(order);
	}

    /**
     * Builds the tree grid for scenario mode. It runs the detail entity query, attaches scenario
     * values to analytic rows with matching keys, links rows to their parents, sums values up the
     * tree and appends every row to jsonArray.
     */
    @Override
    public void carregarDadosEntidadeModoCenario(FiltroEntidade entidade, JsonObject filter, JsonArray jsonArray, BigDecimal codMeta, String expression, JsonObject params, String detalhe) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO configMetaVO = getConfigMetaVO(codMeta);
        boolean apresentarCodigo = configMetaVO.asBoolean("APRESCOD");
        // Rows are kept sorted by pk as text, so "10" comes before "9".
        Map<String, RowData> rows = new TreeMap<>(new Comparator() {
            @Override
            public int compare(Object c1, Object c2) {
                return ((String) c1).compareTo((String) c2);
            }
        });
        JdbcWrapper jdbc = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();
            // getMapDados reads the nested "params" object of params and keys scenario values with
            // year "0", matching the year used in montarRowKey below.
            Map<String, RowData> mapDados = getMapDados(jdbc, params);
            // apresentarCodigo is also passed as the ordering flag, so grids that show codes are
            // ordered by code and the others by description.
            NativeSql query = getQueryEntidade(entidade.entity, jdbc, expression, apresentarCodigo, null);
            query.setNamedParameter("CODMETA", codMeta);
            ResultSet rs = query.executeQuery();
            RowData rowPai = getRowPaiCustom(entidade.entity);
            rows.put(rowPai.asString("pk"), rowPai);
            // An empty detail query fails with CORE_E01019, because the grid would have no rows.
            if (!rs.next()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01019",new br.com.meldaria.ws.BusinessException("Não foi possivel montar estrutura da grade, verifique o campo detalhe"));
            }
            Map<String, RegistroPaiRowData> registrosGeral = new HashMap<>();
            Map<String, RegistroPaiRowData> registrosPais = new HashMap<>();
            Map<String, RegistroPaiRowData> lineWithOutFather = new HashMap<>();
            do {
                RowData row = new RowData();
                String pk = rs.getString("PK");
                boolean ehEntidadeComRecDesp = "Natureza".equals(entidade.entity);
                String recDesp = null;
                if (ehEntidadeComRecDesp) {
                    recDesp = rs.getString("RECDESP");
                }
                // Only analytic rows look up stored scenario values. Synthetic rows start empty
                // and receive totals later.
                if ("S".equals(rs.getString("ANALITICA")) && mapDados != null) {
                    String rowKey = montarRowKey(filter, detalhe, pk, "0", recDesp, null);
                    if (mapDados.containsKey(rowKey)) {
                        row = mapDados.get(rowKey);
                    }
                }
                row.setProperty("pk", pk);
                row.recDesp = ehEntidadeComRecDesp ? rs.getString("RECDESP") : recDesp;
                row.setProperty("descricao", montarDescricao(apresentarCodigo, rs.getString("PK"),  rs.getString("DESCRICAO"), entidade));
                row.setProperty("pkPai", rs.getString("PK_PAI"));
                row.setProperty("analitico", rs.getString("ANALITICA"));
                // The path is built from the parent's path, so the query must return each parent
                // before its children. Otherwise getRowPahCustom fails with CORE_E01021.
                row.setProperty("path", getRowPahCustom(rows, row, entidade.entity));
                row.setProperty("ano","0");
                // Expense natures show their values negative. Values that are already negative
                // stay as they are.
                if ("Natureza".equals(entidade.entity) && "D".equals(row.asString("recDesp"))) {
                    negativaValores(row);
                }
                rows.put(row.asString("pk"), row);
                RegistroPaiRowData regPai = new RegistroPaiRowData(row);
                registrosGeral.put(row.asString("pk"), regPai);
                // A pkPai starting with "-" marks a top-level row under the synthetic root. Rows
                // whose parent was already read are attached at once, and the rest are deferred.
                if (row.asString("pkPai").startsWith("-")){
                    registrosPais.put(row.asString("pk"), regPai);
                }else if (registrosGeral.containsKey(row.asString("pkPai"))) {
                    registrosGeral.get(row.asString("pkPai")).addFilhos(regPai, entidade.entity);
                } else {
                    lineWithOutFather.put(row.asString("pk"), regPai);
                }
            } while (rs.next());

            // Deferred rows are handled in a second pass over registrosGeral. A key not found
            // there fails with CORE_E01020.
            if (!lineWithOutFather.isEmpty()) {
                for (String key : lineWithOutFather.keySet()) {
                    RegistroPaiRowData rowCurrent = lineWithOutFather.get(key);
                    if (registrosGeral.containsKey(key)) {
                        registrosGeral.get(key).addFilhos(rowCurrent, entidade.entity);
                    }else {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E01020", new IllegalArgumentException("Não foi possível construir a hierarquia. " + key));
                    }
                }
            }
            // Totals are added into the synthetic root row that was put into rows before the loop.
            RegistroPaiRowData regPai = new RegistroPaiRowData(rowPai);
            totalizaValores(regPai,registrosPais);

            // The output holds every row in pk order, root included, and then the root row once
            // more at the end.
            for (String key : rows.keySet()) {
                RowData rowCurrent = rows.get(key);
                jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowCurrent.getFields())));
            }

            jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowPai.getFields())));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Totals each top-level subtree first, then adds every top-level row into the root, so the
     * root ends up with the grand total.
     */
    private void totalizaValores(RegistroPaiRowData registroPai, Map<String, RegistroPaiRowData> filhos) {
        for (String key : filhos.keySet()) {
            totalizaFilhos(filhos.get(key));
        }

        for (String key : filhos.keySet()) {
            RegistroPaiRowData filho = filhos.get(key);
            totalizarPrevisto(registroPai, filho);
        }
    }

    /**
     * Post-order: children are totalled first, so each child already holds its subtree's sum when
     * it is added into its parent.
     */
    private void totalizaFilhos(RegistroPaiRowData registroPai) {
        if (!registroPai.filhos.isEmpty()) {
            for (RegistroPaiRowData filho : registroPai.filhos) {
                totalizaFilhos(filho);
            }

            for (RegistroPaiRowData filho : registroPai.filhos) {
                totalizarPrevisto(registroPai, filho);
            }
        }
    }

    /**
     * Adds each nonzero PREVISTO-named value of the child onto the parent. The parent keeps its
     * own value and gains the child's: a parent with null PREVISTO1 and children with 10 and 5
     * ends with 15. Scenario fields such as C7PREVISTO3 are also summed, because their names
     * contain PREVISTO.
     */
    private void totalizarPrevisto(RegistroPaiRowData registroPai, RegistroPaiRowData registroFilho) {
        RowData rowFilho = registroFilho.row;
        RowData rowPai = registroPai.row;

        Map<String, Object> camposFilho = rowFilho.getFields();

        for (String campo : camposFilho.keySet()) {
            if (campo.indexOf("PREVISTO") > -1) {
                BigDecimal previstoFilho = rowFilho.asBigDecimalOrZero(campo);
                BigDecimal previstoPai = rowPai.asBigDecimalOrZero(campo);

                if (previstoFilho.compareTo(BigDecimal.ZERO) != 0) {
                    rowPai.setProperty(campo, previstoPai.add(previstoFilho));
                }

            }
        }
    }

    /**
     * Negates only positive PREVISTO-named values, so 5 becomes -5 and -5 stays -5. The change is
     * made on the row's field map in place.
     */
    private void negativaValores(RowData row) {
        Map<String, Object> campos = row.getFields();
        for (String campo : campos.keySet()) {
            if (campo.indexOf("PREVISTO") > -1) {
                BigDecimal previsto = row.asBigDecimalOrZero(campo);
                if (previsto.compareTo(BigDecimal.ZERO) > 0) {
                    campos.put(campo, previsto.negate());
                }
            }
        }
    }

    /**
     * Loads the chosen scenarios' details into rows keyed like the grid rows, with year "0". With
     * one scenario, values fill PREVISTO<month>. With several, each scenario gets its own field
     * C<code>PREVISTO<month>, so the values stand side by side in one row.
     */
    private Map<String, RowData> getMapDados(JdbcWrapper jdbc, JsonObject param) throws Exception {
        JsonObject params = param.getAsJsonObject("params");
        Collection<BigDecimal> cenarios = JsonUtils.getChildrenAsBigDecimalCollection(params, "codCenarios");
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
        BigDecimal codUsu = JsonUtils.getBigDecimal(params, "codUsuario");
        Map<String, RowData> mapDados = new HashMap<>();
        NativeSql queTGMFCT = null;
        try {
            queTGMFCT = new NativeSql(jdbc);
            queTGMFCT.loadSql(getClass(), "queDadosTGMFCT.sql");
            queTGMFCT.replaceSQLComment("${CODCENARIO}", SQLUtils.buildINClauseByValues("FCT.CODCENARIO", cenarios));
            queTGMFCT.setNamedParameter("CODMETA", codMeta);
            queTGMFCT.setNamedParameter("CODUSU", codUsu);
            ResultSet rs = queTGMFCT.executeQuery();
            while (rs.next()) {
                Map<String, String> campos = getCamposSignificativos(rs);
                campos.put("ANO", "0");
                // Only a nature detail contributes RECDESP to the key. Other details put a null
                // RECDESP.
                boolean ehEntidadeComRecDesp = "NATUREZA".equals(rs.getString("CAMPODETALHE").trim());
                String recDesp = null;
                if (ehEntidadeComRecDesp) {
                    recDesp = rs.getString("RECDESP");
                }
                campos.put("RECDESP", recDesp);
                // The detail field and its value are added under the configuration name, which
                // places this row where the grid row with the same pk will look for it.
                campos.put(StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE")), StringUtils.getEmptyAsNull(rs.getString("VALUEDETAIL")));
                String chave = montarRowKey(campos);
                RowData row = mapDados.get(chave);
                if (row == null) {
                    row = new RowData();
                    mapDados.put(chave, row);
                }
                String field = "";
                if (cenarios.size() > 1) {
                    field = getNameField(rs.getBigDecimal("CODCENARIO"), rs.getBigDecimal("MES"));
                } else {
                    field = "PREVISTO" + StringUtils.getNullAsEmpty(rs.getBigDecimal("MES"));
                }
                row.setProperty(field, rs.getBigDecimal("PREVISTO"));
            }
        } finally {
            NativeSql.releaseResources(queTGMFCT);
        }
        return mapDados;
    }

    /**
     * The synthetic root row of the tree. Its pk is the same constant the flat queries use as
     * PK_PAI, and it is synthetic ("N"). For natures its type is "S".
     */
    private RowData getRowPaiCustom(String entidadeDetalhe) {
        RowData row = new RowData();
        row.setProperty("descricao", entidadeDetalhe);
        row.setProperty("path", entidadeDetalhe);
        row.setProperty("pk", "-999999999");
        row.setProperty("analitico", "N");
        if ("Natureza".equals(entidadeDetalhe)) {
            row.setProperty("recDesp", "S");
        }
        return row;
    }

    /**
     * A row under the root gets the path "<entity>&!&<description>", for example "Produto&!&Item
     * A". A deeper row appends its own description to its parent's path with the same separator.
     */
    private String getRowPahCustom(Map<String, RowData> rows, RowData row, String entidadeDetalhe) throws Exception {
        StringBuilder stb = new StringBuilder();
        if ("-999999999".equals(row.asString("pkPai"))) {
            stb.append(entidadeDetalhe);
            stb.append("&!&");
            stb.append(row.asString("descricao"));
            return stb.toString();
        }

        RowData rowPai = rows.get(row.asString("pkPai"));
        if (rowPai == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("Não foi encontrado o elemento pai[" + row.asString("pkPai") + "] da linha ["+row.asString("pk")+"], verifique os filtros");
            throw SKError.registry(TSLevel.ERROR,"CORE_E01021", new br.com.meldaria.ws.BusinessException(sb.toString()));
        }
        stb.append(rowPai.asString("path"));
        stb.append("&!&");
        stb.append(row.asString("descricao"));
        return stb.toString();
    }

    /**
     * Restores one scenario into the saved draft. Each scenario row updates the draft's CONFIG
     * JSON and the draft is saved again. When a draft already exists and the client registered the
     * confirmation event, the call is cancelled once so the client can decide whether to
     * overwrite.
     */
    @Override
    public JsonObject resgatarCenario(JsonObject params, EntityFacade entityFacade, String resourceId) throws Exception {
        BigDecimal cenario = JsonUtils.getBigDecimal(params, "codCenarios");
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
        BigDecimal codUsu = JsonUtils.getBigDecimal(params, "codUsuario");
        ServiceContext ctx = ServiceContext.getCurrent();
        JsonObject request = ctx.getJsonRequestBody();
        // sobrescrever comes from the raw request body, not from params: "true" overwrites, null
        // asks the client, and any other value merges.
        String sobrescrever = JsonUtils.getString(request, "sobrescrever");
        String pkPlanejMetaOrcamento = montarPkPlanejamentoOrcamento(resourceId, codMeta);
        JsonObject json = new JsonObject();
        JdbcWrapper jdbc = null;
        NativeSql queTGMFCT = null;
        Map<String, Row> mapDados = new HashMap<>();
        Integer ano = null;
        Boolean isPrimeiraVez = true;
        try {
            jdbc = entityFacade.getJdbcWrapper();
            queTGMFCT = new NativeSql(jdbc);
            queTGMFCT.loadSql(getClass(), "queDadosTGMFCT.sql");
            queTGMFCT.replaceSQLComment("${CODCENARIO}", " FCT.CODCENARIO = :CODCENARIO ");
            queTGMFCT.setNamedParameter("CODCENARIO", cenario);
            queTGMFCT.setNamedParameter("CODMETA", codMeta);
            queTGMFCT.setNamedParameter("CODUSU", codUsu);
            String detalhe = null;
            Map<String, String> camposSignificativos = null;
            ResultSet rs = queTGMFCT.executeQuery();
            while (rs.next()) {
                if (detalhe == null) {
                    detalhe = StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE"));
                    camposSignificativos = getCamposSignificativos(rs);
                }
                // Each row keeps its own year, so scenario rows enter the draft under the year
                // they were saved with.
                ano = rs.getInt("ANO");
                Map<String, String> campos = getCamposSignificativos(rs);
                campos.put("ANO", String.valueOf(ano));
                campos.put("RECDESP", rs.getString("RECDESP"));
                campos.put(StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE")), StringUtils.getEmptyAsNull(rs.getString("VALUEDETAIL")));
                String chave = montarRowKey(campos);
                PersistentLocalEntity planejamentoPersistent = null;
                DynamicVO planejamentoVO = null;
                // The draft is read again for every scenario row, so the values saved by earlier
                // rows are kept when the next row is merged in.
                try {
                    planejamentoPersistent = entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento", new Object[] { pkPlanejMetaOrcamento });
                    planejamentoVO = (DynamicVO) planejamentoPersistent.getValueObject();
                    mapDados = getMapDados(planejamentoVO);
                    // Overwrite happens only on the first row: the draft is deleted and replaced
                    // by an empty one with the same key. isPrimeiraVez stops later rows from
                    // deleting what the earlier rows saved.
                    if ("true".equals(sobrescrever) && isPrimeiraVez){
                        mapDados = new HashMap<String, Row>();
                        planejamentoPersistent = null;
                        entityFacade.removeEntity("PlanejamentoMetaOrcamento", new Object[] { pkPlanejMetaOrcamento });
                        planejamentoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("PlanejamentoMetaOrcamento");
                        planejamentoVO.setProperty("CHAVE", pkPlanejMetaOrcamento);
                        isPrimeiraVez = false;
                    }

                    // With a draft present, a registered confirmation event and no answer yet, the
                    // event is returned to the client and the service is cancelled with
                    // CORE_E06266 before anything is written.
                    if (ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.mge.event.resgatar.cenario") && sobrescrever == null){
                        ctx.addClientEvent("br.com.meldaria.mge.event.resgatar.cenario", null);
                        throw SKError.registry(TSLevel.ERROR,"CORE_E06266",new ServiceCanceledException());
                    }
                } catch (FinderException e) {
                    // With no draft, a new one is prepared and sobrescrever becomes "false". Later
                    // rows then find the draft created here and neither prompt nor delete it.
                    mapDados = new HashMap<String, Row>();
                    planejamentoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("PlanejamentoMetaOrcamento");
                    planejamentoVO.setProperty("CHAVE", pkPlanejMetaOrcamento);
                    sobrescrever = "false";
                }

                Row row = mapDados.get(chave);
                if (row == null) {
                    row = new Row();
                    mapDados.put(chave, row);
                }
                // Month numbers 1 to 12 go to the matching PREVISTO field. Any other MES value is
                // ignored.
                String campo = "PREVISTO" + rs.getBigDecimal("MES");
                BigDecimal value = rs.getBigDecimal("PREVISTO");
                if ("PREVISTO1".equals(campo)) {
                    row.PREVISTO1 = value;
                } else if ("PREVISTO2".equals(campo)) {
                    row.PREVISTO2 = value;
                } else if ("PREVISTO3".equals(campo)) {
                    row.PREVISTO3 = value;
                } else if ("PREVISTO4".equals(campo)) {
                    row.PREVISTO4 = value;
                } else if ("PREVISTO5".equals(campo)) {
                    row.PREVISTO5 = value;
                } else if ("PREVISTO6".equals(campo)) {
                    row.PREVISTO6 = value;
                } else if ("PREVISTO7".equals(campo)) {
                    row.PREVISTO7 = value;
                } else if ("PREVISTO8".equals(campo)) {
                    row.PREVISTO8 = value;
                } else if ("PREVISTO9".equals(campo)) {
                    row.PREVISTO9 = value;
                } else if ("PREVISTO10".equals(campo)) {
                    row.PREVISTO10 = value;
                } else if ("PREVISTO11".equals(campo)) {
                    row.PREVISTO11 = value;
                } else if ("PREVISTO12".equals(campo)) {
                    row.PREVISTO12 = value;
                }

                // The whole map is serialized and saved after each row. The first save creates the
                // draft, and later ones update it.
                JsonObject jsonDados = new JsonObject();
                jsonDados.add("dados", JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados)));
                planejamentoVO.setProperty("CONFIG", jsonDados.toString().toCharArray());
                if (planejamentoPersistent == null){
                    planejamentoPersistent = entityFacade.createEntity("PlanejamentoMetaOrcamento", (EntityVO) planejamentoVO);
                }else{
                    planejamentoPersistent.setValueObject((EntityVO) planejamentoVO);
                }
            }
            // If the query returned no rows, the detail stays null and the call fails with
            // CORE_E01022.
            if (detalhe == null) {
                throw SKError.registry(TSLevel.ERROR,"CORE_E01022", new Exception("Não foi possivel resgatar cenário, os detalhes não foram encontrado."));

            }
            json.add("configMeta", getConfigMetafiltros(camposSignificativos, detalhe, codMeta));
        } finally {
            NativeSql.releaseResources(queTGMFCT);
        }
        return json;
    }

    /**
     * The target code is read from the "meta" key. The flag is true only for weekly and daily
     * periodicities.
     */
    @Override
    public JsonObject isSemanalOrDiaria(JsonObject params, EntityFacade dwfEntityFacade, String resourceId) throws Exception {
        JsonObject jsonDados = new JsonObject();
        BigDecimal codigo = JsonUtils.getBigDecimal(params, "meta");

        DynamicVO configMetaVO = getConfigMetaVO(codigo);
        Periocidade periocidade = getPeriocidade(configMetaVO);
        if (Periocidade.SEMANAL.equals(periocidade) || Periocidade.DIARIA.equals(periocidade)) {
            JsonUtils.addProperty(jsonDados, "isSemanalOrDiaria", true);
        } else {
            JsonUtils.addProperty(jsonDados, "isSemanalOrDiaria", false);
        }
        return jsonDados;
    }

    /**
     * Returns the number of days in the month for daily targets and the number of weeks for weekly
     * targets; every other periodicity gives 0.
     */
    @Override
    public int getDiaOrSemanasMes(String ano, int mes, BigDecimal codMeta) throws Exception {
        int qtd = 0;
        DynamicVO configMetaVO = getConfigMetaVO(codMeta);
        Periocidade periocidade = getPeriocidade(configMetaVO);
        if (Periocidade.DIARIA.equals(periocidade)) {
            qtd = TimeUtils.getDaysOfMonth(mes, Integer.valueOf(ano));
        }
        if (Periocidade.SEMANAL.equals(periocidade)) {
            qtd = TimeUtils.getWeeksOfMonth(Integer.valueOf(ano), mes);
        }
        return qtd;
    }

	/**
	 * this method is responsible for importing budget planning spreadsheets
	 * 
	 * 
	 * @param params
	 * @param dwfEntityFacade
	 * @param resourceID
	 * @return
	 * @throws Exception
	 */
	@Override
	public JsonObject importarPlanilhaOrcamentaria(JsonObject params, EntityFacade dwfEntityFacade, String resourceID)
			throws Exception {
		// Reads an uploaded spreadsheet and checks every dimension code against the database.
		// Lines with unknown codes are dropped and reported as notifications. The remaining lines
		// are returned for the screen to review; nothing is saved here. With a non-positive
		// configuration or target code, the response stays empty.
		JsonObject response = new JsonObject();
		String chaveArquivo = JsonUtils.getString(params, "chaveArquivo");
		// recupera o arquivo que foi feito o upload
		FileItem planilha = this.getArquivo(chaveArquivo);

		if (planilha != null) {
			// validarFormatoPlanilha runs before any parameter is read.
			ImportExportPlanilhaOrcamentariaHelper.validarFormatoPlanilha(planilha);
			BigDecimal codConfigEstPlanilha = JsonUtils.getBigDecimalOrZero(params, "codConfig");
			BigDecimal codMeta = JsonUtils.getBigDecimalOrZero(params, "codMeta");
			String ano = JsonUtils.getString(params, "ano");

			// verifica se os codigos foram enviados via parametro
			if (codConfigEstPlanilha.compareTo(BigDecimal.ZERO) > 0 && codMeta.compareTo(BigDecimal.ZERO) > 0) {
				// recupera a configuração de estrutura de planilha
				DynamicVO configEstruturaPlanejamentoVO = this.getConfEstrImportVO(codConfigEstPlanilha, codMeta);

				// recupera a meta para recuperar o periodo para planejar (mensal,
				// trimestral,...)
				DynamicVO configMetaVO = this.getConfigMetaVO(codMeta);
				// The raw PERIODO code is passed on, so the spreadsheet columns follow the same
				// codes as getPeriocidade.
				int periodo = configMetaVO.asBigDecimalOrZero("PERIODO").intValue();

				ImportExportConfig config = this.getConfigImportacaoExportacao(configEstruturaPlanejamentoVO, periodo);
				config.setArquivoImportacao(planilha);
				config.setDataInicialPlanejamento(configMetaVO.asInt("DTINICORC"));
				config.setAno(ano);

				// valida as configurações enviadas e se existe dados da config no bd
				// gera exceção se alguma informação for inválida ou estiver faltando
				ImportExportPlanilhaOrcamentariaHelper.validarConfiguracoesImportacaoPlanilha(config, resourceID);

				// realiza a importação da planilha
				ImportExportPlanilhaOrcamentariaHelper importador = new ImportExportPlanilhaOrcamentariaHelper();
				// A null or empty sheet list returns a message instead of data.
				List<Aba> abas = importador.importarPlanilha(config);
				if (abas != null && abas.size() > 0) {
					// recupera as entidades que foram configuradas como campo significativo
					List<CampoSignificativo> camposSignificativos = this.getCamposSignificativos(params,
							dwfEntityFacade);
					// Each sheet's lines first get their configuration names, and then their codes
					// are validated, because validation looks filters up by configuration name.
					for (Aba aba : abas) {
						this.adicionarCampoSignificativoNaEntidade(aba.getLinhas(), camposSignificativos);
						this.validarCodigosEntidades(importador, camposSignificativos, aba.getLinhas(), codMeta);
					}

					response.addProperty("codEstrImport", codConfigEstPlanilha.toString());
					response.add("dados", this.getDadosJson(abas));
					// Notifications are read from ImportExportPlanilhaOrcamentariaHelper's static
					// list, which the importer and validarCodigosEntidades fill.
					if (ImportExportPlanilhaOrcamentariaHelper.getNotificacoes().size() > 0) {
						ImportExportPlanilhaOrcamentariaHelper.ordenarNotificacoes();
						response.add("notificacoes", this
								.getNotificacoesJson(ImportExportPlanilhaOrcamentariaHelper.getNotificacoes()));
					}
				} else {
					response.addProperty("msgRetorno", "Não foram encontrados dados no arquivo.");
				}
			}
		} else {
			response.addProperty("msgRetorno", "Não foi possível encontrar o arquivo para realizar a importação.");
		}
		return response;
	}

	/**
	 * recupera a configuração de estrutura de planilha
	 * 
	 * @param codEstPlanilha
	 * @return
	 * @throws Exception
	 */
	private DynamicVO getConfEstrImportVO(BigDecimal codEstPlanilha, BigDecimal codMeta) throws Exception {
		// The primary key order is target code first, then the structure configuration code.
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoEstruturaPlanilha",
				new Object[] { codMeta, codEstPlanilha });
	}

	/**
	 * adiciona o nome da configuração na entidade para que possa ser enviado para a
	 * interface. Como no importador o nome vai ser buscado pela LABEL se faz
	 * necessário pegar o nome configurado pelo usuário
	 * 
	 * @param linhas
	 * @param camposSignificativo
	 */
	private void adicionarCampoSignificativoNaEntidade(List<LinhaImportada> linhas,
			List<CampoSignificativo> camposSignificativo) {
		// Matches labels case-insensitively and stops at the first matching significant field, so
		// each dimension gets at most one configuration name.
		for (LinhaImportada linha : linhas) {
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				for (CampoSignificativo campo : camposSignificativo) {
					if (dimensao.getFiltroEntidade().getLabel().toUpperCase()
							.equals(campo.getLabel().toUpperCase())) {
						dimensao.setNomeCfg(campo.getNomeCfg());
						break;
					}
				}
			}
		}
	}

	/**
	 * método resposável por validar se os códigos existem na base de dados
	 * 
	 * @param importador
	 * @param camposSignificativos
	 * @param linhas
	 * @param codMeta
	 * @throws Exception
	 */
	private void validarCodigosEntidades(ImportExportPlanilhaOrcamentariaHelper importador,
			List<CampoSignificativo> camposSignificativos, List<LinhaImportada> linhas, BigDecimal codMeta)
			throws Exception {
		// Checks the imported codes of each entity against its table. Every unknown code gets a
		// notification with its cell, and the lines using it are removed. Entities whose
		// configuration name has no filter are skipped.
		List<Map<String, Object>> mapsEntidade = this.getCodigosEntidades(linhas);
		if (mapsEntidade.size() > 0) {
			Map<String, FiltroEntidade> filtros = this.getEntidades(codMeta);
			List<Object> codigosParaRemover = null;
			List<Object> codigosEncontrados = null;
			Map<String, Object> codigosImportados = null;
			FiltroEntidade filtro = null;
			DTO_Dimensao dimensao = null;
			for (Map<String, Object> mapEntidade : mapsEntidade) {
				dimensao = (DTO_Dimensao) mapEntidade.get("ENTIDADE");

				codigosImportados = (Map<String, Object>) mapEntidade.get("CODIGOS");
				// The filter is found by configuration name, as set by
				// adicionarCampoSignificativoNaEntidade.
				filtro = filtros.get(dimensao.getNomeCfg());
				if (filtro != null) {
					codigosEncontrados = this.getCodigosEntidade(codigosImportados, filtro);
					codigosParaRemover = new ArrayList<Object>();

					for (Entry<String, Object> codigoImportado : codigosImportados.entrySet()) {
						boolean codigoExiste = false;
						for (Object codigoEncontrado : codigosEncontrados) {
							// Text codes must equal a found code exactly. For brands,
							// getCodigosEntidade returns upper-cased, trimmed text, so an imported
							// brand must match that form. Numeric codes are compared with
							// compareTo, so 5 equals 5.00.
							if (codigoImportado.getValue() != null
									&& (codigoEncontrado instanceof String
											&& codigoImportado.getValue().toString().equals(codigoEncontrado)
											|| (codigoEncontrado instanceof BigDecimal && ((BigDecimal) codigoImportado
													.getValue()).compareTo((BigDecimal) codigoEncontrado) == 0))) {
								codigoExiste = true;
								break;
							}
						}

						// Each missing code is reported once, at the first cell where
						// getCodigosEntidades recorded it.
						if (!codigoExiste) {
							codigosParaRemover.add(codigoImportado.getValue());
							ImportExportPlanilhaOrcamentariaHelper.criarNotificacao(dimensao.getNomeAba(),
									codigoImportado.getKey(),
									"Código não encontrado na base de dados. "
											+ "Verifique outras células que possam conter este código.");
						}
					}

					if (codigosParaRemover.size() > 0) {
						this.removerLinhasCodigosInvalidos(linhas, codigosParaRemover, dimensao.getNomeCfg());
					}
				}
			}
		}
	}

	/**
	 * método responsável por remover as linhas com o código inválido
	 * 
	 * @param linhas
	 * @param codigosParaRemover
	 * @param nomeCfg
	 */
	private void removerLinhasCodigosInvalidos(List<LinhaImportada> linhas, List<Object> codigosParaRemover,
			String nomeCfg) {
		// Removes every line whose dimension with this configuration name holds an invalid code,
		// has no code or has a blank text code. A line can be collected more than once; each
		// remove call takes out one occurrence.
		List<LinhaImportada> linhasRemover = new ArrayList<>();
		List<DTO_Dimensao> dimensoes = null;
		for (Object codigoRemover : codigosParaRemover) {
			for (LinhaImportada linha : linhas) {
				dimensoes = linha.getDimensoes();
				for (DTO_Dimensao dimensao : dimensoes) {
					if (dimensao.getNomeCfg().equals(nomeCfg) && (dimensao.getValorCodigoDimensao() == null
							|| (dimensao.getValorCodigoDimensao() instanceof BigDecimal && ((BigDecimal) dimensao
									.getValorCodigoDimensao()).compareTo((BigDecimal) codigoRemover) == 0)
							|| (dimensao.getValorCodigoDimensao() instanceof String && StringUtils
									.getEmptyAsNull((String) dimensao.getValorCodigoDimensao()) == null))) {
						linhasRemover.add(linha);
						break;
					}
				}
			}
		}

		for (LinhaImportada linhaRemover : linhasRemover) {
			linhas.remove(linhaRemover);
		}
	}

	/**
	 * método responsável por recuperar os códigos importados dentro de um map que
	 * vai ter o nome da entidade e os demais dados que serão utilizados para realizar
	 * a busca na base de dados se existem ou não
	 * 
	 * @param linhas
	 * @return
	 */
	private List<Map<String, Object>> getCodigosEntidades(List<LinhaImportada> linhas) {
		// Groups imported codes by entity name. Each group keeps its first dimension object (for
		// notifications) and a cell-id-to-code map without duplicate code values. The first cell
		// where a code appears is the one recorded.
		List<Map<String, Object>> mapsEntidade = new ArrayList<>();
		Map<String, Object> mapDimensao = null;
		for (LinhaImportada linha : linhas) {
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				// caso ja possua uma entidade adiciona os códigos
				if (mapsEntidade.size() > 0) {
					boolean entidadeJaAdicionada = false;
					for (Map<String, Object> mapEntidade : mapsEntidade) {
						if (mapEntidade.get("NOME_ENTIDADE").equals(dimensao.getFiltroEntidade().getEntity())) {
							entidadeJaAdicionada = true;
							Map<String, Object> codigosAdicionados = (Map<String, Object>) mapEntidade.get("CODIGOS");
							if (dimensao.getValorCodigoDimensao() != null) {
								boolean codigoJaAdicionado = false;
								for (Entry<String, Object> codigoAdicionado : codigosAdicionados.entrySet()) {
									if (dimensao.getValorCodigoDimensao() instanceof BigDecimal
											&& codigoAdicionado.getValue() instanceof BigDecimal) {
										if (((BigDecimal) codigoAdicionado.getValue())
												.compareTo((BigDecimal) dimensao.getValorCodigoDimensao()) == 0) {
											codigoJaAdicionado = true;
											break;
										}
									} else if (dimensao.getValorCodigoDimensao() instanceof String
											&& codigoAdicionado.getValue() instanceof String) {
										if (((String) codigoAdicionado.getValue())
												.equals(dimensao.getValorCodigoDimensao())) {
											codigoJaAdicionado = true;
											break;
										}
									}
								}

								if (!codigoJaAdicionado) {
									((Map<String, Object>) mapEntidade.get("CODIGOS")).put(dimensao.getIdCelula(),
											dimensao.getValorCodigoDimensao());
								}
							}
							break;
						}
					}

					// caso a entidade não tenha sido adicionada inclui mais uma
					// entidade no mapsEntidade
					if (!entidadeJaAdicionada) {
						mapDimensao = this.createMapEntidade(dimensao);
						if (mapDimensao != null) {
							mapsEntidade.add(mapDimensao);
						} else {
							// A dimension without a code that would start a new group stops the
							// scan of the remaining dimensions of that line.
							break;
						}
					}
				} else {
					mapDimensao = this.createMapEntidade(dimensao);
					if (mapDimensao != null) {
						mapsEntidade.add(mapDimensao);
					} else {
						break;
					}
				}
			}
		}
		return mapsEntidade;
	}

	/**
	 * método responsável por criar o map para ser usado em getCodigosEntidades
	 * 
	 * @param dimensao
	 * @return
	 */
	private Map<String, Object> createMapEntidade(DTO_Dimensao dimensao) {
		// A dimension without a code produces no group and returns null.
		Map<String, Object> mapEntidade = null;
		if (dimensao.getValorCodigoDimensao() != null) {
			mapEntidade = new HashMap<>();
			mapEntidade.put("NOME_ENTIDADE", dimensao.getFiltroEntidade().getEntity());
			// para não perder a referencia original para depois notificar o usuário
			mapEntidade.put("ENTIDADE", dimensao);
			Map<String, Object> codigos = new HashMap<>();
			codigos.put(dimensao.getIdCelula(), dimensao.getValorCodigoDimensao());
			mapEntidade.put("CODIGOS", codigos);
		}
		return mapEntidade;
	}

	/**
	 * método responsável por realizar o select no banco e recuperar os códigos
	 * existente
	 * 
	 * @param codigos
	 * @param filtro
	 * @return
	 * @throws Exception
	 */
	private List<Object> getCodigosEntidade(Map<String, Object> codigos, FiltroEntidade filtro) throws Exception {
		// Returns the codes, from the given set, that exist in the entity's table. Text codes are
		// quoted with single quotes doubled, and numbers are inlined as they are.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		List<Object> codigosEncontrados = new ArrayList<>();
		String codigosWhere = "";
		int count = 0;
		// A comma is added only after non-null values, but it is decided against the total count,
		// so a trailing null leaves one extra comma. Values 5, 7 and null give "5,7,", which the
		// endsWith check below trims to "5,7".
		for (Entry<String, Object> codigo : codigos.entrySet()) {
			if (codigo.getValue() != null) {
				if (codigo.getValue() instanceof String) {
					// aspas simples duplicadas para não quebrar o literal SQL
					codigosWhere += "'" + codigo.getValue().toString().replace("'", "''") + "'";
				} else {
					codigosWhere += codigo.getValue().toString();
				}

				if (count < codigos.size() - 1)
					codigosWhere += ",";
			}
			count++;
		}
		if (StringUtils.isNotEmpty(codigosWhere)) {
			if (codigosWhere.endsWith(","))
				codigosWhere = codigosWhere.substring(0, codigosWhere.length() - 1);
			try {
				String tableName = this.getTableName(dwfFacade, filtro.entity);
				boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");
				String nomeCampo = filtro.fieldMET;
				// Without the brand register, brands are checked against the product table's brand
				// column. With it, they are checked against TGFMAR's CODIGO column.
				if (tableName.equals("TGFMAR")) {
					if (!usaCadastroMarcas) {
						tableName = "TGFPRO";
					} else {
						nomeCampo = "CODIGO";
					}
				}

				if (!tableName.isEmpty()) {
					jdbc = dwfFacade.getJdbcWrapper();
					query = new NativeSql(jdbc);
					query.appendSql(" SELECT DISTINCT ");
					query.appendSql(nomeCampo);
					query.appendSql(" FROM ");
					query.appendSql(tableName);
					query.appendSql(" WHERE ");
					query.appendSql(nomeCampo + " IN (" + codigosWhere + ") ");
					ResultSet rs = query.executeQuery();
					while (rs.next()) {
						// Brand results are upper-cased and trimmed. Every other entity returns
						// its numeric code.
						if (filtro.entity.equals("MarcaProduto")) {
							codigosEncontrados.add(rs.getString(1).toUpperCase().trim());
						} else {
							codigosEncontrados.add(rs.getBigDecimal(1));
						}
					}
				}
			} finally {
				NativeSql.releaseResources(query);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return codigosEncontrados;
	}

	/**
	 * método responsável por recuperar o nome da tabela
	 * 
	 * @param dwfFacade
	 * @param entity
	 * @return
	 * @throws Exception
	 */
	private String getTableName(EntityFacade dwfFacade, String entity) throws Exception {
		// The table is the main object's table of the parent entity, as reported by
		// DataDictionaryUtils.getNomeEntidadePai.
		EntityDAO dao = dwfFacade.getDAOInstance(DataDictionaryUtils.getNomeEntidadePai(entity));
		EntityMetaData entityMetadata = dao.getEntity();
		String tableName = entityMetadata.getEntityObject(entityMetadata.getMainObject()).getTable();
		return tableName;
	}

	/**
	 * Atualiza o json para o formato esperado pela camada de tela, com as
	 * notificações geradas durante a importação.
	 * 
	 * @return JsonArray
	 */
	private JsonArray getNotificacoesJson(List<NotificacaoImportacao> notificacoes) {
		// Each notification becomes an object with its sheet name, cell id and description.
		JsonArray notificacoesJson = new JsonArray();
		for (NotificacaoImportacao notificacao : notificacoes) {
			JsonObject registroJson = new JsonObject();
			registroJson.addProperty("nomeAba", notificacao.getNomeAba());
			registroJson.addProperty("idCelula", notificacao.getIdCelula());
			registroJson.addProperty("descNotificacao", notificacao.getDescricao());

			notificacoesJson.add(registroJson);
		}
		return notificacoesJson;
	}

	/**
	 * Adapta os dados que foram importados para o formato esperado pela camada de
	 * tela.
	 * 
	 * @return JsonArray
	 */
	private JsonArray getDadosJson(List<Aba> abas) {
		// One JSON object per sheet, holding the sheet name and its lines in the format the screen
		// expects.
		JsonArray dadosJson = new JsonArray();
		for (Aba aba : abas) {
			JsonObject abaJson = new JsonObject();
			abaJson.addProperty("nomeAba", aba.getNomeAba());
			abaJson.add("linhas", this.getLinhasJson(aba.getLinhas()));
			dadosJson.add(abaJson);
		}
		return dadosJson;
	}

	/**
	 * método responsável por recuperar as linhas conforme espero pela camada de
	 * tela
	 * 
	 * @param linhas
	 * @return
	 */
	private JsonArray getLinhasJson(List<LinhaImportada> linhas) {
		// Each line becomes its dimensions (entity, code as text, description, detail flag,
		// configuration name) and its period values. incluirDadosImportacaoPlanilha sends this
		// same structure back to getLinhasImportadasFromJson.
		JsonArray linhasJson = new JsonArray();
		for (LinhaImportada linha : linhas) {
			JsonObject linhaJson = new JsonObject();
			JsonArray dimensoes = new JsonArray();
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				JsonObject dimensaoJson = new JsonObject();
				dimensaoJson.addProperty("entidade", dimensao.getFiltroEntidade().getEntity());
				dimensaoJson.addProperty("valorCodigo",
						dimensao.getValorCodigoDimensao() instanceof BigDecimal
								? dimensao.getValorCodigoDimensao().toString()
								: (String) dimensao.getValorCodigoDimensao());
				dimensaoJson.addProperty("valorDescricao", dimensao.getValorDescDimensao());
				dimensaoJson.addProperty("detalharPor", dimensao.isUsarComoDetalhe());
				dimensaoJson.addProperty("nomeCfg", dimensao.getNomeCfg());
				dimensoes.add(dimensaoJson);
			}
			linhaJson.add("dimensoes", dimensoes);

			JsonArray valores = new JsonArray();
			for (ValoresPeriodo valoresPeriodoImportados : linha.getValoresPeriodo()) {
				// Periods without a value are left out of the JSON.
				if (valoresPeriodoImportados.getValor() != null) {
					JsonObject valoresJson = new JsonObject();
					valoresJson.addProperty("periodo", valoresPeriodoImportados.getPeriodo());
					valoresJson.addProperty("periodoIndex", valoresPeriodoImportados.getPeridoIndex());
					valoresJson.addProperty("valor", valoresPeriodoImportados.getValor());
					valores.add(valoresJson);
				}
			}
			linhaJson.add("valores", valores);

			linhasJson.add(linhaJson);
		}

		return linhasJson;
	}

	/**
	 * exporta o arquivo
	 * 
	 * @param params
	 * @param dwfEntityFacade
	 * @param resourceId
	 * @param tempFolder
	 * @return
	 * @throws Exception
	 */
	@Override
	public File exportarPlanilhaOrcamentaria(JsonObject params, EntityFacade dwfEntityFacade, String resourceId,
			File tempFolder) throws Exception {
		// Builds a spreadsheet template: one code list for each dimension the user filtered, plus
		// the analytic codes of the detail entity last. Returns null when the configuration or
		// target code is not positive.
		BigDecimal codConfigEstPlanilha = JsonUtils.getBigDecimalOrZero(params, "codConfig");
		BigDecimal codMeta = JsonUtils.getBigDecimalOrZero(params, "codMeta");
		String expression = JsonUtils.getString(params, "expression");
		JsonObject filtros = JsonUtils.getJsonObject(params, "filtros");

		File xlsxFile = null;

		// verifica se os codigos foram enviados via parametro
		if (codConfigEstPlanilha.compareTo(BigDecimal.ZERO) > 0 && codMeta.compareTo(BigDecimal.ZERO) > 0) {
			// recupera a configuração de estrutura de planilha
			DynamicVO configEstPlanVO = this.getConfEstrImportVO(codConfigEstPlanilha, codMeta);
			DynamicVO configMetaVO = this.getConfigMetaVO(codMeta);

			String nomeArquivo = configEstPlanVO.asString("DESCRCSP");
			// The configuration description becomes the file name and must have at least 3
			// characters, otherwise CORE_E06265 is raised.
			if (nomeArquivo.length() < 3) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06265",
						new Exception("A descrição da configuração precisa ter pelo menos 3 caracteres."));
			}

			int periodo = configMetaVO.asBigDecimalOrZero("PERIODO").intValue();

			ImportExportConfig config = this.getConfigImportacaoExportacao(configEstPlanVO, periodo);
			config.setTempFolder(tempFolder);
			config.setNomeArquivo(nomeArquivo);
			config.setDataInicialPlanejamento(configMetaVO.asInt("DTINICORC"));
			// valida as configurações enviadas, gera exceção se alguma informação for
			// inválida
			// ou estiver faltando
			ImportExportPlanilhaOrcamentariaHelper.validarConfiguracoesExportacaoPlanilha(config, resourceId);

			List<DTO_DadosEntidade> dadosParaExportar = new ArrayList<DTO_DadosEntidade>();
			Map<String, Object> filtrosUsuario = JsonUtils.convertJsonObjectToMap(filtros);
			Map<String, FiltroEntidade> filtrosEntidade = this.getEntidades(codMeta);
			// getDadosFiltros runs only when filters were sent, and it adds one code list per
			// filtered entity.
			if (filtrosUsuario != null) {
				this.getDadosFiltros(filtrosUsuario, filtrosEntidade, dadosParaExportar, config.getTipoMeta());
			}

			// The detail entity is found by name among the target's dimensions and exported with
			// its analytic codes ordered by code.
			FiltroEntidade filtroEntidade = this.getEntidade(filtrosEntidade,
					config.getDimensaoDetalharPor().getFiltroEntidade().getEntity());

			List<DTO_Dimensao> dadosDaBase = this.getCodigosEntidadeDetalhe(filtroEntidade, codMeta, expression);
			DTO_DadosEntidade dadosEntidade = new DTO_DadosEntidade(filtroEntidade.getField());
			dadosEntidade.setDadosDaBase(dadosDaBase);
			dadosParaExportar.add(dadosEntidade);
			xlsxFile = ImportExportPlanilhaOrcamentariaHelper.exportarPlanilha(config, dadosParaExportar);
		}
		return xlsxFile;
	}

	/**
	 * método responsável por recuperar o filtro pelo nome
	 * @param filtros
	 * @param entidade
	 * @return
	 * @throws Exception
	 */
	private FiltroEntidade getEntidade(Map<String, FiltroEntidade> filtros, String entidade) throws Exception {
		// Tries four case-insensitive matches in turn: label, field, label with inner words
		// removed, and entity name. The regex turns "GRUPO DE PRODUTO" into "GRUPOPRODUTO", which
		// equals the entity name GrupoProduto. The first entry that matches wins, in HashMap
		// order, and null is returned when none matches.
		for (Entry<String, FiltroEntidade> entry : filtros.entrySet()) {
			if (entry.getValue().getLabel().toUpperCase().equals(entidade.toUpperCase())) {
				return entry.getValue();
			} else if (entry.getValue().getField().toUpperCase().equals(entidade.toUpperCase())) {
				return entry.getValue();
			} else if (entry.getValue().getLabel().toUpperCase().replaceAll(" [A-Z ]+ ", "")
					.equals(entidade.toUpperCase())) {
				return entry.getValue();
			} else if (entry.getValue().getEntity().toUpperCase().equals(entidade.toUpperCase())) {
				return entry.getValue();
			}
		}

		return null;
	}

    /**
     * Builds the shared import/export settings from a spreadsheet structure configuration. DETALHE
     * names the detail entity and its cells, ESTRUTURA lists the other dimensions (an empty array
     * when missing), and TIPOESTRUTURA "D" means one sheet per dimension.
     */
    private ImportExportConfig getConfigImportacaoExportacao(DynamicVO configEstPlanVO, int periodo) throws Exception {
        JsonObject detalharPor = JsonUtils.convertStringToJsonObject(configEstPlanVO.asString("DETALHE"));
        JsonArray estrutura = JsonUtils.convertStringToJsonArray(configEstPlanVO.asString("ESTRUTURA"));

        if (estrutura == null) {
            estrutura = new JsonArray();
        }

        ImportExportConfig config = new ImportExportConfig();
        config.setCodMeta(configEstPlanVO.asBigDecimal("CODMETA"));
        config.setDimensoes(getListaDimensoes(estrutura, detalharPor, config.getCodMeta()));
        config.setEstrutura(estrutura);
        config.setTipoPeriodo(periodo);
        config.setPeriodos(config.getColunasPeriodo(periodo));
        config.setUsaAbaPorDimensao("D".equals(configEstPlanVO.asString("TIPOESTRUTURA")));
        config.setTipoMeta(configEstPlanVO.asString("RECDESP"));

        return config;
    }

    /**
     * Builds the dimension list: every structure entry except the detail entity, then the detail
     * itself marked as detail. The list is sorted by cell code.
     */
    public List<DTO_Dimensao> getListaDimensoes(JsonArray estrutura, JsonObject detalharPor, BigDecimal codMeta) throws Exception {
        List<DTO_Dimensao> dimensoes = new LinkedList<DTO_Dimensao>();
        DTO_Dimensao dimensao = null;
        FiltroEntidade filtroEntidade = null;
        String entidadeDimensao = "";
        JsonObject elementEstrutura;

        String entidadeDetalharPor = JsonUtils.getString(detalharPor, "entidade");

        Map<String, FiltroEntidade> filtrosEntidade = getEntidades(codMeta);

        /* Obter as Dimensões */
        for (int index = 0; index < estrutura.size(); index++) {
            elementEstrutura = estrutura.get(index).getAsJsonObject();
            entidadeDimensao = JsonUtils.getString(elementEstrutura, "entidade");

            if (!entidadeDimensao.equals(entidadeDetalharPor)) {
                dimensao = new DTO_Dimensao();
                filtroEntidade = getEntidade(filtrosEntidade, entidadeDimensao);
                dimensao.setFiltroEntidade(filtroEntidade);
                dimensao.setCodigoDimensao(JsonUtils.getString(elementEstrutura, "celCodigo"));
                dimensoes.add(dimensao);
            }
        }

        /* Obter a entidade da coluna detalhar por */
        dimensao = new DTO_Dimensao();
        filtroEntidade = getEntidade(filtrosEntidade, entidadeDetalharPor);
        dimensao.setFiltroEntidade(filtroEntidade);
        dimensao.setCodigoDimensao(JsonUtils.getString(detalharPor, "celCodigo"));
        dimensao.setDescDimensao(JsonUtils.getString(detalharPor, "celDesc"));
        dimensao.setUsarComoDetalhe(true);
        dimensoes.add(dimensao);

        Comparator<DTO_Dimensao> cmp = new Comparator<DTO_Dimensao>() {
            @Override
            public int compare(DTO_Dimensao dim1, DTO_Dimensao dim2) {
                return (dim1.getCodigoDimensao()).compareTo(dim2.getCodigoDimensao());
            }
        };

        // Cell codes are compared as text, so "A1" comes before "B1", and "A10" before "A2".
        Collections.sort(dimensoes, cmp);

        return dimensoes;
    }

    /**
     * Faz a busca de todos os registro de acordo com as condições definidas para a
     * importação.
     */
    private List<DTO_Dimensao> getCodigosEntidade(FiltroEntidade filtro, String tipoMeta, String whereCodigos) throws Exception {
        // Lists an entity's codes and presentation text, optionally limited to given codes and
        // always limited by the filter's criteria. Each becomes a non-detail dimension for the
        // export.
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        List<DTO_Dimensao> codigosEntidade = new ArrayList<DTO_Dimensao>();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        try {
            String tableName = getTableName(dwfFacade, filtro.getEntity());
            String campoApresentacao = DataDictionaryUtils.getPresentationField(dwfFacade, filtro.getEntity());
            boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");
            String nomeCampo = filtro.getFieldMET(); 

            // Brands follow the same table rule as in the code validation: the product table
            // without the register, TGFMAR's CODIGO with it.
            if (tableName.equals("TGFMAR")) {
                if (!usaCadastroMarcas) {
                    tableName = "TGFPRO";
                } else {
                    nomeCampo = "CODIGO";
                }
            }

            if (!tableName.isEmpty()) {
                jdbc = dwfFacade.getJdbcWrapper();
                query = new NativeSql(jdbc);

                query.appendSql(" SELECT DISTINCT ");
                query.appendSql(nomeCampo);

                if (StringUtils.isNotEmpty(campoApresentacao)) {
                    query.appendSql(", " + campoApresentacao);
                }

                query.appendSql(" FROM "); // apenas as tabelas no from
                query.appendSql(tableName + " this ");

                query.appendSql(" WHERE 1 = 1 ");

                if (StringUtils.isNotEmpty(whereCodigos)) {
                    query.appendSql(" AND " + nomeCampo + " IN (" + whereCodigos + ") ");
                }

                // For natures, the #TIPNAT# placeholder of the criteria is replaced with the
                // target type before it is appended.
                if (StringUtils.isNotEmpty(filtro.getCriteria())) {
                    /* Obtem filtro da entidade */
                    if ("NATUREZA".equals(filtro.getEntity().toUpperCase())) {
                        query.appendSql(" AND " + filtro.getCriteria().replace("#TIPNAT#", tipoMeta));
                    } else {
                        query.appendSql(" AND " + filtro.getCriteria());
                    }
                }

                ResultSet rs = query.executeQuery();

                while (rs.next()) {
                    DTO_Dimensao entidade = new DTO_Dimensao();

                    String codigo = null;

                    // The brand column is read as text. Every other column is read as a number and
                    // written out as text.
                    if ("MARCA".equals(nomeCampo)) {
                        codigo = rs.getString(1);

                    } else {
                        codigo = rs.getBigDecimal(1).toString();
                    }

                    entidade.setCodigoDimensao(codigo);
                    // When the presentation column is empty, the code itself is used as the
                    // description.
                    entidade.setDescDimensao(StringUtils.isNotEmpty(rs.getString(2)) ? rs.getString(2).trim() : codigo);
                    entidade.setUsarComoDetalhe(false);
                    entidade.setFiltroEntidade(filtro);

                    codigosEntidade.add(entidade);
                }
            }

        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        return codigosEntidade;
    }

    /**
     * Lists the detail entity's analytic rows, using the same query the grid uses, ordered by
     * code, as detail dimensions for the export.
     */
    private List<DTO_Dimensao> getCodigosEntidadeDetalhe(FiltroEntidade filtro, BigDecimal codMeta, String expression) throws Exception {
        List<DTO_Dimensao> codigosEntidade = new ArrayList<DTO_Dimensao>();
        DTO_Dimensao entidade;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            jdbc = entityFacade.getJdbcWrapper();
            query = getQueryEntidade(filtro != null ? filtro.entity : null, jdbc, expression, true, null);

            // CODMETA is bound only when the generated SQL contains the placeholder, because most
            // entity queries do not.
            if (query.getSqlBuf().indexOf(":CODMETA") > 0) {
                query.setNamedParameter("CODMETA", codMeta);
            }

            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                // Synthetic rows are skipped, because only analytic rows receive values.
                if ("S".equals(rs.getString("ANALITICA"))) {
                    entidade = new DTO_Dimensao();
                    String codigo = null;

                    if ("MARCA".equals(filtro.getFieldMET())) {
                        codigo = rs.getString("PK");
                    } else {
                        codigo = rs.getBigDecimal("PK").toString();
                    }

                    entidade.setCodigoDimensao(codigo);
                    entidade.setDescDimensao(
                            StringUtils.isNotEmpty(rs.getString("DESCRICAO")) ? rs.getString("DESCRICAO").trim() : codigo);
                    entidade.setUsarComoDetalhe(true);
                    entidade.setFiltroEntidade(filtro);

                    codigosEntidade.add(entidade);
                }
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        return codigosEntidade;
    }

    /**
     * Responsável por preencher a lista com todos os códigos para as entidades
     * escolhidas no filtro.
     */
    private void getDadosFiltros(Map<String, Object> filtrosUsuario, Map<String, FiltroEntidade> filtrosEntidade, List<DTO_DadosEntidade> dadosParaExportar, String recDesp) throws Exception {
        // For each filtered entity, turns the selected codes into an inline list and loads those
        // rows as export dimensions. Brand codes are quoted with single quotes doubled; other
        // codes are read as numbers, and invalid ones are skipped.
        FiltroEntidade filtroEntidade = null;
        List<DTO_Dimensao> dadosDaBase = null;
        DTO_DadosEntidade dadosEntidade = null;

        // Para cada entidade filtrada realiza a busca dos códigos que serão
        // tratados como dimensões
        for (Map.Entry<String, Object> entry : filtrosUsuario.entrySet()) {
            filtroEntidade = getEntidade(filtrosEntidade, entry.getKey());
            String whereCodigos = "";
            List filtro = (List) entry.getValue();

            if (filtro != null) {
                int count = 0;

                for (Object dimensao : filtro) {
                    Map<String, Object> filtrosSelecionados = (Map) dimensao;
                    if (filtrosSelecionados.containsKey("data")) {
                        if ("Marca".equals(entry.getKey())) {
                            whereCodigos += "'"+(String.valueOf(filtrosSelecionados.get("data")).replace("'", "''")+"'");
                        }else {
                            BigDecimal codigo = BigDecimalUtil.getBigDecimal(filtrosSelecionados.get("data"));
                            if (codigo != null) {
                                whereCodigos += codigo.toString();
                            }
                        }
                        // Commas are counted against the whole list size, so an invalid number can
                        // leave an empty spot between commas.
                        if (count < filtro.size() - 1) {
                            whereCodigos += ",";
                        }
                        count++;
                    }
                }
            }

            dadosDaBase = getCodigosEntidade(filtroEntidade, recDesp, whereCodigos);
            dadosEntidade = new DTO_DadosEntidade(filtroEntidade.getField());
            dadosEntidade.setDadosDaBase(dadosDaBase);
            dadosParaExportar.add(dadosEntidade);
        }
    }

    /**
     * Returns the uploaded file stored in the HTTP session under the given key, or null for an
     * empty key or a missing attribute.
     */
    private FileItem getArquivo(final String chaveArquivo) throws Exception {
        if (StringUtils.getEmptyAsNull(chaveArquivo) == null) {
            return null;
        }

        HttpSession session = ServiceContext.getCurrent().getHttpRequest().getSession();

        FileItem arquivo = (FileItem) session.getAttribute(chaveArquivo);

        // The session attribute is removed only through the transaction-success listener, so a
        // failed import leaves the file in the session.
        TXManagerUtil.addOnSucessListener(new Runnable() {
            @Override
            public void run() {
                ServiceContext.getCurrent().removeRequestSessionAttribute(chaveArquivo);
            }
        });

        return arquivo;
    }

    /**
     * Lists the spreadsheet structure configurations of a target as a JSON object keyed "0", "1",
     * ..., with each row's code and description.
     */
    @Override
    public JsonObject buscarConfiguracoes(JsonObject params, EntityFacade entityFacade) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        JsonObject response = new JsonObject();
        try {
            BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");

            jdbc = entityFacade.getJdbcWrapper();
            query = new NativeSql(jdbc);

            query.appendSql("SELECT CODIGO, DESCRCSP FROM TGFCSP WHERE CODMETA = :CODMETA");
            query.setNamedParameter("CODMETA", codMeta);

            ResultSet rs = query.executeQuery();

            int i = 0;
            while (rs.next()) {
                response.add(Integer.toString(i), JsonUtils.buildJsonObjectFromResultSet(rs));
                i++;
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves the reviewed import into the draft. The lines are rebuilt from the JSON sent back by
     * the screen, and the structure and target settings are loaded again before merging.
     */
    @Override
    public JsonObject incluirDadosImportacaoPlanilha(JsonObject params, EntityFacade entityFacade, String resourceID)
            throws Exception {
        JsonObject response = new JsonObject();

        // inclui os dados do importador
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
        BigDecimal codEstrImport = JsonUtils.getBigDecimal(params, "codEstrImport");
        String ano = JsonUtils.getString(params, "ano");
        String expression = JsonUtils.getString(params, "expression");
        JsonArray dados = JsonUtils.getJsonArray(params, "dados");

        List<LinhaImportada> linhas = getLinhasImportadasFromJson(dados, codMeta);

        DynamicVO configEstPlanVO = getConfEstrImportVO(codEstrImport, codMeta);

        DynamicVO configMetaVO = getConfigMetaVO(codMeta);

        ImportExportConfig config = getConfigImportacaoExportacao(configEstPlanVO,
                configMetaVO.asBigDecimalOrZero("PERIODO").intValue());

        config.setAno(ano);
        config.setExpression(expression);


        inserirDadosNoPlanejamento(entityFacade, config, configMetaVO, linhas, resourceID);

        response.addProperty("msg", "Importação realizada com sucesso.");

        return response;
    }

    /**
     * Rebuilds imported lines from the JSON made by getLinhasJson, resolving each dimension's
     * entity through getEntidade.
     */
    private List<LinhaImportada> getLinhasImportadasFromJson(JsonArray dados, BigDecimal codMeta) throws Exception {
        List<LinhaImportada> linhas = new ArrayList<LinhaImportada>();
        Map<String, FiltroEntidade> filtrosEntidade = getEntidades(codMeta);
        FiltroEntidade filtroEntidade = null;

        for (JsonElement abaElem : dados) {
            JsonObject aba = abaElem.getAsJsonObject();
            JsonArray linhasArray = aba.getAsJsonArray("linhas");

            for (JsonElement linhaElem : linhasArray) {
                JsonObject linhaJson = linhaElem.getAsJsonObject();
                LinhaImportada linha = new LinhaImportada();

                if (linhaJson.has("dimensoes")) {
                    List<DTO_Dimensao> listaDtoDimensao = new ArrayList<DTO_Dimensao>();
                    JsonArray dimensoes = linhaJson.getAsJsonArray("dimensoes");

                    for (JsonElement dimensoesElem : dimensoes) {
                        JsonObject dimensao = dimensoesElem.getAsJsonObject();
                        DTO_Dimensao dto = new DTO_Dimensao();

                        filtroEntidade = getEntidade(filtrosEntidade, JsonUtils.getString(dimensao, "entidade"));
                        dto.setFiltroEntidade(filtroEntidade);

                        dto.setValorDescDimensao(JsonUtils.getString(dimensao, "valorDescricao"));
                        dto.setUsarComoDetalhe(JsonUtils.getBoolean(dimensao, "detalharPor"));
                        dto.setNomeCfg(JsonUtils.getString(dimensao, "nomeCfg"));

                        // A code that parses as a number is stored as BigDecimal. Otherwise
                        // NumberFormatException leaves it as text, such as a brand name.
                        try {
                            dto.setValorCodigoDimensao(JsonUtils.getBigDecimal(dimensao, "valorCodigo"));
                        } catch (NumberFormatException e) {
                            dto.setValorCodigoDimensao(JsonUtils.getString(dimensao, "valorCodigo"));
                        }

                        listaDtoDimensao.add(dto);
                    }

                    linha.setDimensoes(listaDtoDimensao);
                }

                if (linhaJson.has("valores")) {
                    JsonArray valores = linhaJson.getAsJsonArray("valores");
                    List<ValoresPeriodo> valoresPeriodoImportados = new ArrayList<ValoresPeriodo>();

                    for (JsonElement valoresElem : valores) {
                        JsonObject valoresJson = valoresElem.getAsJsonObject();
                        ValoresPeriodo valoresPeriodo = new ValoresPeriodo();

                        valoresPeriodo.setPeriodo(JsonUtils.getString(valoresJson, "periodo"));
                        valoresPeriodo.setPeridoIndex(JsonUtils.getInt(valoresJson, "periodoIndex"));

                        // A value is set only when present, so empty periods stay null in
                        // ValoresPeriodo.
                        if (JsonUtils.getBigDecimal(valoresJson, "valor") != null) {
                            valoresPeriodo.setValor(JsonUtils.getBigDecimal(valoresJson, "valor"));
                        }

                        valoresPeriodoImportados.add(valoresPeriodo);
                    }

                    linha.setValoresPeriodo(valoresPeriodoImportados);
                }

                linhas.add(linha);
            }
        }

        return linhas;
    }

    /**
     * Loads or creates the saved draft, merges the imported rows into it and saves it as CONFIG
     * JSON.
     */
    private void inserirDadosNoPlanejamento(EntityFacade entityFacade, ImportExportConfig config, DynamicVO configMetaVO, List<LinhaImportada> linhas, String resourceID) throws Exception {
        String pkPlanejMetaOrcamento = montarPkPlanejamentoOrcamento(resourceID, configMetaVO.asBigDecimal("CODMETA"));
        PersistentLocalEntity planejamentoPersistent = null;

        DynamicVO planejamentoVO = null;

        Map<String, Row> mapDados = new HashMap<String, Row>();

        // A draft that does not exist yet surfaces as FinderException and starts an empty map with
        // a new draft VO.
        try {
            planejamentoPersistent = entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento",
                    new Object[]{pkPlanejMetaOrcamento});
            planejamentoVO = (DynamicVO) planejamentoPersistent.getValueObject();

            mapDados = getMapDados(planejamentoVO);
        } catch (FinderException e) {
            mapDados = new HashMap<String, Row>();
            planejamentoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("PlanejamentoMetaOrcamento");
            planejamentoVO.setProperty("CHAVE", pkPlanejMetaOrcamento);
        }

        Map<String, FiltroEntidade> filtrosEntidade = getEntidades(configMetaVO.asBigDecimal("CODMETA"));
        FiltroEntidade entidadeDetalhe = getEntidade(filtrosEntidade, config.getDimensaoDetalharPor().getFiltroEntidade().getEntity());
        Map<String, Row> mapDadosImportados = getRowsFromDadosImportados(entityFacade, linhas, config, configMetaVO);
        
        // Se o planejamento ainda não possui dados, monta as linhas da entidade detalhe
        if (mapDados.size() == 0 ) {
        	// For a new draft, criarNovasLinhas fills path, parent, description, type, analytic
        	// flag and expense sign directly on the imported Row objects. The merge below stores
        	// those same objects.
        	criarNovasLinhas(entityFacade, entidadeDetalhe, config, configMetaVO, mapDadosImportados);
        }

        /** mesclar dados importados */
        preencherRowComDadosImportados(mapDadosImportados, mapDados, configMetaVO);

        // CONFIG is written as a char array of the JSON text {"dados": {...}}.
        JsonObject jsonDados = new JsonObject();
        jsonDados.add("dados", JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados)));
        planejamentoVO.setProperty("CONFIG", jsonDados.toString().toCharArray());

        if (planejamentoPersistent == null) {
            planejamentoPersistent = entityFacade.createEntity("PlanejamentoMetaOrcamento", (EntityVO) planejamentoVO);
        } else {
            planejamentoPersistent.setValueObject((EntityVO) planejamentoVO);
        }
    }

    /**
     * Runs the detail entity's grid query to learn each code's parent, path, description, type and
     * analytic flag, and copies them onto the imported row with that pk. Imported rows whose pk is
     * not returned by the query are left unchanged.
     */
    private Map<String, Row> criarNovasLinhas(EntityFacade entityFacade, FiltroEntidade entidadeDetalhe, ImportExportConfig config, DynamicVO configMetaVO, Map<String, Row> mapDadosImportados ) throws Exception {
    	JdbcWrapper jdbc = null;
        boolean apresentarCodigo = configMetaVO.asBoolean("APRESCOD");
        Map<String, Row> mapDados = new HashMap<String, Row>();
        
        try {
            jdbc = entityFacade.getJdbcWrapper();

            NativeSql query = getQueryEntidade(entidadeDetalhe.entity, jdbc, config.getExpression(), apresentarCodigo, null);

            if (query.getSqlBuf().indexOf(":CODMETA") > 0) {
                query.setNamedParameter("CODMETA", configMetaVO.asBigDecimal("CODMETA"));
            }

            ResultSet rs = query.executeQuery();
            if (!rs.next()) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02491", new BusinessException("Não foi possivel montar estrutura da grade, verifique o campo detalhe"));
            }
            
            // Sorted by pk so that rows.get finds parents while paths are being built.
            Map<String, RowData> rows = new TreeMap<String, RowData>(new Comparator<String>() {
                @Override
                public int compare(String c1, String c2) {
                    return c1.compareTo(c2);
                }
            });

            // Adiciona a linha pai para que as demais linhas tenham um path pai
            RowData rowPai = getRowPaiCustom(entidadeDetalhe.entity);

            rows.put(rowPai.asString("pk"), rowPai);
            boolean ehEntidadeComRecDesp = "Natureza".equals(entidadeDetalhe.entity);

            // Monta as linhas da entidade detalhe com o path de cada uma
            do {
                RowData row = new RowData();
                String pk = rs.getString("PK");
                row.setProperty("pk", pk);
                // For natures, the row type comes from the query's RECDESP. Other entities use the
                // structure's target type.
                row.recDesp = ehEntidadeComRecDesp ? rs.getString("RECDESP") : config.getTipoMeta();
                row.setProperty("descricao", montarDescricao(apresentarCodigo, pk, rs.getString("DESCRICAO"), entidadeDetalhe));
                row.setProperty("pkPai", rs.getString("PK_PAI"));
                row.setProperty("analitico", rs.getString("ANALITICA"));
                row.setProperty("path", getRowPahCustom(rows, row, entidadeDetalhe.entity));
                rows.put(pk, row);
            } while (rs.next());
            
			// Preenche recDesp, pkPai, descricao, analitico, path
			for (Map.Entry<String, Row> entry : mapDadosImportados.entrySet()) {
				// Imported rows are matched by pk, which getRowsFromDadosImportados set from the
				// detail dimension's code.
				Row rowImportada = entry.getValue();
				RowData rowNova = rows.get(rowImportada.getPk());

				if (rowNova != null) {
					rowImportada.setPkPai(rowNova.asString("pkPai"));
					rowImportada.descricao = rowNova.asString("descricao");
					rowImportada.recDesp = rowNova.recDesp;
					rowImportada.analitico = rowNova.asString("analitico");
					rowImportada.path = rowNova.asString("path");
					
					// Expense rows get their imported values negated, in line with how expense
					// natures are displayed.
					if ("D".equals(rowNova.recDesp)) {
						negativarValores(rowImportada);
					}
					
					mapDados.put(entry.getKey(), rowImportada);
				}
			}
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        
        return mapDados;
    }

	/**
	 * Flips the sign of every non-null PREVISTO and PREVISTOOFICIAL value from 1 to 12, so 5
	 * becomes -5 and -5 becomes 5.
	 */
	public void negativarValores(Row rowImportada) {
		rowImportada.PREVISTO1 = rowImportada.PREVISTO1 != null ? rowImportada.PREVISTO1.negate() : rowImportada.PREVISTO1;
		rowImportada.PREVISTO2 = rowImportada.PREVISTO2 != null ? rowImportada.PREVISTO2.negate() : rowImportada.PREVISTO2;
		rowImportada.PREVISTO3 = rowImportada.PREVISTO3 != null ? rowImportada.PREVISTO3.negate() : rowImportada.PREVISTO3;
		rowImportada.PREVISTO4 = rowImportada.PREVISTO4 != null ? rowImportada.PREVISTO4.negate() : rowImportada.PREVISTO4;
		rowImportada.PREVISTO5 = rowImportada.PREVISTO5 != null ? rowImportada.PREVISTO5.negate() : rowImportada.PREVISTO5;
		rowImportada.PREVISTO6 = rowImportada.PREVISTO6 != null ? rowImportada.PREVISTO6.negate() : rowImportada.PREVISTO6;
		rowImportada.PREVISTO7 = rowImportada.PREVISTO7 != null ? rowImportada.PREVISTO7.negate() : rowImportada.PREVISTO7;
		rowImportada.PREVISTO8 = rowImportada.PREVISTO8 != null ? rowImportada.PREVISTO8.negate() : rowImportada.PREVISTO8;
		rowImportada.PREVISTO9 = rowImportada.PREVISTO9 != null ? rowImportada.PREVISTO9.negate() : rowImportada.PREVISTO9;
		rowImportada.PREVISTO10 = rowImportada.PREVISTO10 != null ? rowImportada.PREVISTO10.negate() : rowImportada.PREVISTO10;
		rowImportada.PREVISTO11 = rowImportada.PREVISTO11 != null ? rowImportada.PREVISTO11.negate() : rowImportada.PREVISTO11;
		rowImportada.PREVISTO12 = rowImportada.PREVISTO12 != null ? rowImportada.PREVISTO12.negate() : rowImportada.PREVISTO12;

		rowImportada.PREVISTOOFICIAL1 = rowImportada.PREVISTOOFICIAL1 != null ? rowImportada.PREVISTOOFICIAL1.negate() : rowImportada.PREVISTOOFICIAL1;
		rowImportada.PREVISTOOFICIAL2 = rowImportada.PREVISTOOFICIAL2 != null ? rowImportada.PREVISTOOFICIAL2.negate() : rowImportada.PREVISTOOFICIAL2;
		rowImportada.PREVISTOOFICIAL3 = rowImportada.PREVISTOOFICIAL3 != null ? rowImportada.PREVISTOOFICIAL3.negate() : rowImportada.PREVISTOOFICIAL3;
		rowImportada.PREVISTOOFICIAL4 = rowImportada.PREVISTOOFICIAL4 != null ? rowImportada.PREVISTOOFICIAL4.negate() : rowImportada.PREVISTOOFICIAL4;
		rowImportada.PREVISTOOFICIAL5 = rowImportada.PREVISTOOFICIAL5 != null ? rowImportada.PREVISTOOFICIAL5.negate() : rowImportada.PREVISTOOFICIAL5;
		rowImportada.PREVISTOOFICIAL6 = rowImportada.PREVISTOOFICIAL6 != null ? rowImportada.PREVISTOOFICIAL6.negate() : rowImportada.PREVISTOOFICIAL6;
		rowImportada.PREVISTOOFICIAL7 = rowImportada.PREVISTOOFICIAL7 != null ? rowImportada.PREVISTOOFICIAL7.negate() : rowImportada.PREVISTOOFICIAL7;
		rowImportada.PREVISTOOFICIAL8 = rowImportada.PREVISTOOFICIAL8 != null ? rowImportada.PREVISTOOFICIAL8.negate() : rowImportada.PREVISTOOFICIAL8;
		rowImportada.PREVISTOOFICIAL9 = rowImportada.PREVISTOOFICIAL9 != null ? rowImportada.PREVISTOOFICIAL9.negate() : rowImportada.PREVISTOOFICIAL9;
		rowImportada.PREVISTOOFICIAL10 = rowImportada.PREVISTOOFICIAL10 != null ? rowImportada.PREVISTOOFICIAL10.negate() : rowImportada.PREVISTOOFICIAL10;
		rowImportada.PREVISTOOFICIAL11 = rowImportada.PREVISTOOFICIAL11 != null ? rowImportada.PREVISTOOFICIAL11.negate() : rowImportada.PREVISTOOFICIAL11;
		rowImportada.PREVISTOOFICIAL12 = rowImportada.PREVISTOOFICIAL12 != null ? rowImportada.PREVISTOOFICIAL12.negate() : rowImportada.PREVISTOOFICIAL12;
	}

	/**
	 * Turns imported lines into Rows keyed like grid rows. Lines with no usable key are dropped,
	 * and a later line with the same key replaces an earlier one.
	 */
	private Map<String, Row> getRowsFromDadosImportados(final EntityFacade entityFacade, List<LinhaImportada> linhas, ImportExportConfig config, DynamicVO configMetaVO) throws Exception {
		final BigDecimal codUsuario = ConfiguracaoMetasUtils.getCodUsuarioLogado();
		boolean exigeAprovacao = exigeAprovacaoOrcamento(configMetaVO, codUsuario);
		Map<String, Row> rowsImportados = new TreeMap<String, Row>(new Comparator() {
			public int compare(Object c1, Object c2) {
				return ((String) c1).compareTo((String) c2);
			}
		});
		Periocidade periodicidade = getPeriocidade(configMetaVO);
		Map<BigDecimal, String> recDespNaturezas = new HashMap<>();

		for (LinhaImportada linha : linhas) {
			Row row = new Row();

			// Since ehMetaPorPeriodo is false here, rows take the planning year from the config.
			row.ano = ehMetaPorPeriodo() ? config.getPeriodo() : config.getAno();
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				// The type is set on each dimension until the detail is found. A nature dimension
				// looks up its TIPNAT, with a cache per call; any other dimension uses the
				// structure's target type.
				row.recDesp = "NATUREZA".equals((dimensao.getFiltroEntidade().field).toUpperCase()) ? getTipoNatureza(recDespNaturezas, (BigDecimal) dimensao.getValorCodigoDimensao()) : config.getTipoMeta();
				if (dimensao.isUsarComoDetalhe() && dimensao.getValorCodigoDimensao() != null) {
					row.setPk(dimensao.getValorCodigoDimensao().toString());
					break;
				}
			}

			// exigeAprovacao decides whether the official values are filled from the imported
			// ones.
			preencherValoresImportados(row, linha.getValoresPeriodo(), periodicidade, exigeAprovacao);
			String rowKey = montarRowKeyLinhaImportada(linha, row);
			if (rowKey != null) {
				rowsImportados.put(rowKey, row);
			}
		}

		return rowsImportados;
	}

	/**
	 * Copies imported period values into PREVISTO slots, as many as the periodicity has, for
	 * example 4 for quarterly. The official values are filled only when the user does not need
	 * approval.
	 */
	private void preencherValoresImportados(Row row, List<ValoresPeriodo> valores, Periocidade periodicidade, boolean exigeAprovacao) {
		if (Periocidade.INTERVALO_UNICO.equals(periodicidade)) {
			row.PREVISTO1 = getValorPeriodo(valores, 1);
		} else {
			row.PREVISTO1 = getValorPeriodo(valores, 1);
			if (Periocidade.MENSAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
				row.PREVISTO4 = getValorPeriodo(valores, 4);
				row.PREVISTO5 = getValorPeriodo(valores, 5);
				row.PREVISTO6 = getValorPeriodo(valores, 6);
				row.PREVISTO7 = getValorPeriodo(valores, 7);
				row.PREVISTO8 = getValorPeriodo(valores, 8);
				row.PREVISTO9 = getValorPeriodo(valores, 9);
				row.PREVISTO10 = getValorPeriodo(valores, 10);
				row.PREVISTO11 = getValorPeriodo(valores, 11);
				row.PREVISTO12 = getValorPeriodo(valores, 12);
			} else if (Periocidade.BIMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
				row.PREVISTO4 = getValorPeriodo(valores, 4);
				row.PREVISTO5 = getValorPeriodo(valores, 5);
				row.PREVISTO6 = getValorPeriodo(valores, 6);
			} else if (Periocidade.TRIMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
				row.PREVISTO4 = getValorPeriodo(valores, 4);
			} else if (Periocidade.QUADRIMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
			} else if (Periocidade.SEMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
			}
			if (!exigeAprovacao) {
				row.PREVISTOOFICIAL1 = row.PREVISTO1;
				row.PREVISTOOFICIAL2 = row.PREVISTO2;
				row.PREVISTOOFICIAL3 = row.PREVISTO3;
				row.PREVISTOOFICIAL4 = row.PREVISTO4;
				row.PREVISTOOFICIAL5 = row.PREVISTO5;
				row.PREVISTOOFICIAL6 = row.PREVISTO6;
				row.PREVISTOOFICIAL7 = row.PREVISTO7;
				row.PREVISTOOFICIAL8 = row.PREVISTO8;
				row.PREVISTOOFICIAL9 = row.PREVISTO9;
				row.PREVISTOOFICIAL10 = row.PREVISTO10;
				row.PREVISTOOFICIAL11 = row.PREVISTO11;
				row.PREVISTOOFICIAL12 = row.PREVISTO12;
			}
		}
	}

	/**
	 * Spreadsheet period indexes start at 0, so periodo 3 takes the value whose index is 2.
	 * Returns null when no value has that index.
	 */
	private BigDecimal getValorPeriodo(List<ValoresPeriodo> valores, int periodo) {
		BigDecimal valor = null;
		Integer periodoImportado;

		for (ValoresPeriodo valorPeriodo : valores) {
			periodoImportado = valorPeriodo.getPeridoIndex();
			if (periodoImportado != null && ((periodoImportado.intValue() + 1) == periodo)) {
				valor = valorPeriodo.getValor();
				break;
			}
		}

		return valor;
	}

	/**
	 * Builds a Row's key from its year, type and dimension codes. Returns null when a dimension
	 * matched by configuration name has no usable code.
	 */
	private String montarRowKeyLinhaImportada(LinhaImportada linha, Row row) throws JsonParseException, JsonMappingException, IOException {
		Map<String, String> mapFilter = new HashMap<>();
		mapFilter.put("ANO", row.ano);
		mapFilter.put("RECDESP", row.recDesp);
		List<String> listaCampos = getNomeCampos();
		for (DTO_Dimensao dimensao : linha.getDimensoes()) {
			for (String campo : listaCampos) {
				// Product and nature groups use the row's pk as their value, when the dimension's
				// field is GRUPO or GRUPONAT.
				if (campo.equals(dimensao.getFiltroEntidade().field) && StringUtils.isNotEmpty(row.getPk()) && (campo.equals("GRUPO") || campo.equals("GRUPONAT"))) {
					mapFilter.put(campo, row.getPk());
				}
				// A dimension contributes its code under its configuration name. A brand needs
				// non-empty text, a number must not be null or zero, and a text code must not be
				// blank.
				if (campo.equals(dimensao.getNomeCfg())) {
					if (campo.equals("MARCA") && StringUtils.isNotEmpty(dimensao.getValorCodigoDimensao())) {
						mapFilter.put(campo, dimensao.getValorCodigoDimensao().toString());
						break;
					} else if ((dimensao.getValorCodigoDimensao() instanceof BigDecimal) && !BigDecimalUtil.isNullOrZero((BigDecimal) dimensao.getValorCodigoDimensao())) {
						mapFilter.put(campo, dimensao.getValorCodigoDimensao().toString());
						break;
					} else if ((dimensao.getValorCodigoDimensao() instanceof String) && StringUtils.getEmptyAsNull((String) dimensao.getValorCodigoDimensao()) != null) {
						mapFilter.put(campo, dimensao.getValorCodigoDimensao().toString());
						break;
					} else {
						return null;
					}
				}

			}
		}

		// The key is built with montarRowKey, so it matches the keys of rows already held in the
		// draft.
		String rowKey = montarRowKey(mapFilter);
		return rowKey;
	}

	/**
	 * Nomes dos campos usados para reconhecer as dimensões recebidas em
	 * List<DTO_Dimensao>.
	 */
	private List<String> getNomeCampos() {
		// The field names recognised in imported dimensions, using the same names montarRowKey
		// expects.
		List<String> campos = new ArrayList<>();
		campos.add("EMPRESA");
		campos.add("CODPARC");
		campos.add("LOCAL");
		campos.add("REGIAO");
		campos.add("PRODUTO");
		campos.add("GRUPO");
		campos.add("CENTRORESULTADO");
		campos.add("NATUREZA");
		campos.add("UF");
		campos.add("CIDADE");
		campos.add("UF");
		campos.add("PAIS");
		campos.add("CODGER");
		campos.add("PERFIL");
		campos.add("VENDITEM");
		campos.add("VENDEDOR");
		campos.add("EXECUTANTE");
		campos.add("PROJETO");
		campos.add("MARCA");
		campos.add("GRUPONAT");
		return campos;
	}

	/**
	 * Looks up each nature's type once per import call and keeps the answer in recDespNaturezas.
	 */
	private static String getTipoNatureza(Map<BigDecimal, String> recDespNaturezas, BigDecimal codNat) throws Exception {
		if (recDespNaturezas.containsKey(codNat)) {
			return recDespNaturezas.get(codNat);
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String recDesp = getRecDespNatureza(dwfFacade, codNat);
		recDespNaturezas.put(codNat, recDesp);

		return recDesp;
	}

	/**
	 * Returns TIPNAT for the nature. An empty string means no row was found or the query failed; a
	 * failure only prints its stack trace.
	 */
	public static String getRecDespNatureza(EntityFacade entityFacade, BigDecimal codNat) {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		String recDesp = "";
		try {
			jdbc = entityFacade.getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql("SELECT TIPNAT FROM TGFNAT WHERE TIPNAT IS NOT NULL AND CODNAT = :CODNAT");
			query.setNamedParameter("CODNAT", codNat);

			ResultSet rs = query.executeQuery();

			while (rs.next()) {
				recDesp = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recDesp;
	}

	/**
	 * Merges imported rows into the draft's rows. A key already in the draft keeps its Row and
	 * receives the imported values; a new key takes the imported Row itself.
	 */
	private void preencherRowComDadosImportados(Map<String, Row> mapDadosImportados, Map<String, Row> rows, DynamicVO configMetaVO) {
		// Se as rows já estao montadas faz um merge com o map de importados
		boolean rowsJaMontado = (rows.size() > 0);
		// Validation applies only to monthly targets (PERIODO 4) with VALPREVIGOR set. In month 5,
		// for example, PREVISTO1 to PREVISTO5 are cleared and only 6 to 12 keep imported values.
		boolean validarPeriodo = configMetaVO.asBoolean("VALPREVIGOR") && configMetaVO.asBigDecimal("PERIODO").intValue() == 4;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int mes = cal.get(Calendar.MONTH) + 1;
		for (Map.Entry<String, Row> entryImportado : mapDadosImportados.entrySet()) {
			Row rowImportado = entryImportado.getValue();
			boolean incluir = false;
			if (rowsJaMontado) {
				Row rowParaAdicionar = rows.get(entryImportado.getKey());
				if (rowParaAdicionar != null) {
					incluir = true;
				} else {
					rows.put(entryImportado.getKey(), entryImportado.getValue());
					incluir = true;
				}
			} else if (!rows.containsKey(entryImportado.getKey())) {
				rows.put(entryImportado.getKey(), entryImportado.getValue());
				incluir = true;
			}

			// All twelve periods are assigned, so a period the spreadsheet leaves empty becomes
			// null on an existing row.
			if (incluir) {
				setValorPeriodo(rows, entryImportado.getKey(), 1, mes, rowImportado.PREVISTO1, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 2, mes, rowImportado.PREVISTO2, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 3, mes, rowImportado.PREVISTO3, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 4, mes, rowImportado.PREVISTO4, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 5, mes, rowImportado.PREVISTO5, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 6, mes, rowImportado.PREVISTO6, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 7, mes, rowImportado.PREVISTO7, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 8, mes, rowImportado.PREVISTO8, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 9, mes, rowImportado.PREVISTO9, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 10, mes, rowImportado.PREVISTO10, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 11, mes, rowImportado.PREVISTO11, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 12, mes, rowImportado.PREVISTO12, validarPeriodo);

			}
		}
	}

	/**
	 * Sets PREVISTO<periodo> of the row under chave, or null when limpaValor holds. The row must
	 * already be in the map; periods outside 1 to 12 are ignored.
	 */
	private void setValorPeriodo(Map<String, Row> rows, String chave, int periodo, int mes, BigDecimal valor, boolean validarPeriodo) {
		boolean limpaValor = validarPeriodo && periodo <= mes;
		switch (periodo) {
		case 1:
			rows.get(chave).PREVISTO1 = limpaValor ? null : valor;
			break;
		case 2:
			rows.get(chave).PREVISTO2 = limpaValor ? null : valor;
			break;
		case 3:
			rows.get(chave).PREVISTO3 = limpaValor ? null : valor;
			break;
		case 4:
			rows.get(chave).PREVISTO4 = limpaValor ? null : valor;
			break;
		case 5:
			rows.get(chave).PREVISTO5 = limpaValor ? null : valor;
			break;
		case 6:
			rows.get(chave).PREVISTO6 = limpaValor ? null : valor;
			break;
		case 7:
			rows.get(chave).PREVISTO7 = limpaValor ? null : valor;
			break;
		case 8:
			rows.get(chave).PREVISTO8 = limpaValor ? null : valor;
			break;
		case 9:
			rows.get(chave).PREVISTO9 = limpaValor ? null : valor;
			break;
		case 10:
			rows.get(chave).PREVISTO10 = limpaValor ? null : valor;
			break;
		case 11:
			rows.get(chave).PREVISTO11 = limpaValor ? null : valor;
			break;
		case 12:
			rows.get(chave).PREVISTO12 = limpaValor ? null : valor;
			break;
		}
	}
}
