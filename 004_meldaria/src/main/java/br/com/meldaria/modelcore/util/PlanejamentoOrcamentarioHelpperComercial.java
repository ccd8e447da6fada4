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

public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

    /**
     * Maps filter keys to their column names. VENDITEM, EXECUTANTE and VENDEDOR all map to
     * CODVEND, so the mapping cannot be reversed to a unique key.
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

    @Override
    protected Map<String, FiltroEntidade> getEntidades(BigDecimal codMeta) throws Exception {

        // Results are cached per codMeta in the inherited entidadesFiltro map, so the SQL
        // fragments and the brand query below run once per goal code. Later edits to the returned
        // map are visible to every later caller for the same goal.
        if (entidadesFiltro != null && entidadesFiltro.containsKey(codMeta)
                && entidadesFiltro.get(codMeta) != null) {
            return entidadesFiltro.get(codMeta);
        }

        // intValue() drops any fraction, so the goal code is spliced into the SQL as a plain
        // integer.
        String strCodMeta = String.valueOf(codMeta.intValue());
        // Depth-limit template with two %s slots, both filled with the same field name. If TGMSUB
        // has a positive GRAU for this field and goal, that GRAU is the limit; otherwise 999
        // stands in as the limit. For example, GRAU 2 keeps rows with this.GRAU <= 2.
        String grauNumber = " CASE WHEN EXISTS(SELECT 1 FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('%s') AND CODMETA = "
                .concat(strCodMeta)
                .concat(" AND nullValue(GRAU,0) > 0) THEN (SELECT GRAU FROM TGMSUB WHERE UPPER(CODCAMPO) = UPPER('%s') AND CODMETA = ")
                .concat(strCodMeta)
                .concat(") ELSE 999 END ");

        // True only when no positive depth is configured for the field. Analytic rows are offered
        // only in that case; once a depth is set, only the GRAU comparison admits rows.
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
        // Code 0 is always excluded. A row passes if it is analytic and no depth limit exists, or
        // if its GRAU is within the configured (or 999) limit. The parentheses opened here are
        // closed by the appended OR branch, so both lines must change together.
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
        // '#TIPNAT#' and ${user.name} stay as literal tokens here; this method does not fill them
        // in. When TIPNAT is null, the OR branch takes the nature type from
        // SNK_GET_NAT_FILHA_REC_DESP.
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
        // Vendedor Item, Executante and Vendedor/Comprador all write to CODVEND and differ only by
        // TIPVEND. Executante admits only 'E', and only Vendedor/Comprador admits 'C'.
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
        // A seller qualifies as manager only with type 'G' and at least one TGFVEN row naming it
        // as CODGER.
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

        // With the brand register enabled, brands come from the MarcaProduto entity. Otherwise a
        // fixed option list is built from the distinct non-null MARCA texts in TGFPRO, with data
        // and value both set to the brand text.
        boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");

        if (usaCadastroMarcas) {
            FiltroEntidade marca = new FiltroEntidade();

            marca.label = "Marca";
            marca.entity = "MarcaProduto";
            marca.field = "MARCA";
            marca.fieldMET = "MARCA";
            entidadesFiltroMap.put("MARCA", marca);
        } else {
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
                while (rs.next()) {

                    Option option = new Option();

                    option.data = rs.getString("MARCA");
                    option.value = rs.getString("MARCA");

                    opcoes.add(option);
                }

                marca.opcoes = opcoes;

                entidadesFiltroMap.put("MARCA", marca);

            } finally {
                // Runs even when the query throws, so the session opened for the brand list never
                // outlives this block.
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

        if (entidadesFiltro == null) {
            entidadesFiltro = new HashMap<BigDecimal, Map<String, FiltroEntidade>>();
        }

        entidadesFiltro.put(codMeta, entidadesFiltroMap);

        return entidadesFiltroMap;
    }

    @Override
    protected void validarConfiguracaoMeta(DynamicVO configMetaVO) throws BusinessException {
        // Only negative PERIODO is rejected here; codes with no periodicity (2, 3, above 10) are
        // rejected later by getPeriocidade.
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
        int dtInicio = configMetaVO.asInt("DTINICORC");

        // DTINICORC of 0 means no start is configured and yields BigDecimal.ZERO.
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

        // Codes 2 and 3 have no case. Any value without a case leaves periocidade null and ends in
        // the CORE_E01008 error.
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
        Map<Integer, String> campos = new HashMap<Integer, String>();

        int max = 0;

        Map<String, FiltroEntidade> entidades = getEntidades(configMetaVO.asBigDecimal("CODMETA"));

        // Each filter key is also read as an integer column of the configuration, and a positive
        // value is that field's rank. The highest rank picks the detail entity. For example,
        // EMPRESA=1 and PRODUTO=3 select the Produto filter. Equal ranks overwrite each other in
        // HashMap iteration order, so which field wins a tie is not fixed.
        for (String field : entidades.keySet()) {
            if (configMetaVO.asInt(field) > 0) {
                campos.put(configMetaVO.asInt(field), field);

                max = configMetaVO.asInt(field) > max ? configMetaVO.asInt(field) : max;
            }
        }

        // No field with a positive rank means nothing can be detailed, so the configuration is
        // rejected.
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
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");

        DynamicVO configMetaVO = getConfigMetaVO(codMeta);

        BigDecimal codUsuario = ConfiguracaoMetasUtils.getCodUsuarioLogado();

        boolean exigeAprovacao = exigeAprovacaoOrcamento(configMetaVO, codUsuario);

        // A missing "ano" becomes 0 rather than failing.
        BigDecimal ano = JsonUtils.getBigDecimalOrZero(params, "ano");

        // Entities are loaded before the JDBC session is opened, so their own connection use for
        // brands does not overlap this one.
        Map<String, FiltroEntidade> entidadeMap = getEntidades(codMeta);

        JdbcWrapper jdbc = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();

            // Goals needing approval go to TGMAPO and the approvers are notified. Otherwise values
            // are written straight to TGMMET using the reference dates for the year.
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
     * Sends one notification per approver listed in UsuarioLiberadorMeta, and none when the list
     * is empty.
     */
    private void gerarAvisoSolicitacao(BigDecimal codUsuRemetente, DynamicVO configMetaVO) throws Exception {
        Collection<DynamicVO> liberadoresVO = configMetaVO.asCollection("UsuarioLiberadorMeta");

        if (!liberadoresVO.isEmpty()) {
            // A single service instance is reused. Title, text and sender are set once, and only
            // codUsu changes before each execute.
            PlatformService servicoNotification = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");
            servicoNotification.set("titulo", I18nServerSideBundle.getString("aprovacaoplanejamento", PlanejamentoOrcamentarioUtils.class));
            servicoNotification.set("descricao", I18nServerSideBundle.getString("existenovasolicitacao", PlanejamentoOrcamentarioUtils.class, configMetaVO.asBigDecimal("CODMETA"), configMetaVO.asString("DESCRMETA")));
            servicoNotification.set("codUsuRemetente", codUsuRemetente);
            for (DynamicVO vo : liberadoresVO) {
                servicoNotification.set("codUsu", vo.asBigDecimal("CODUSU"));
                servicoNotification.execute();
            }

        }
    }
}
