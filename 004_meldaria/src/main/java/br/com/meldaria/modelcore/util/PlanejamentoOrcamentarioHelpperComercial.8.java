package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;

/**
 * Commercial variant of the budget planning helper. It builds scenario grids with totals per
 * hierarchy level and restores a scenario into PlanejamentoMetaOrcamento.
 */
public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {



    @Override
    public void carregarDadosEntidadeModoCenario(FiltroEntidade entidade, JsonObject filter, JsonArray jsonArray, BigDecimal codMeta, String expression, JsonObject params, String detalhe) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO configMetaVO = getConfigMetaVO(codMeta);
        boolean apresentarCodigo = configMetaVO.asBoolean("APRESCOD");
        // Keys sort as plain strings, not numbers. "10" comes before "2", and the root key
        // "-999999999" comes before any key that starts with a digit, so the root row is emitted
        // first.
        Map<String, RowData> rows = new TreeMap<>(new Comparator() {
            @Override
            public int compare(Object c1, Object c2) {
                return ((String) c1).compareTo((String) c2);
            }
        });
        JdbcWrapper jdbc = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();
            Map<String, RowData> mapDados = getMapDados(jdbc, params);
            NativeSql query = getQueryEntidade(entidade.entity, jdbc, expression, apresentarCodigo, null);
            query.setNamedParameter("CODMETA", codMeta);
            ResultSet rs = query.executeQuery();
            RowData rowPai = getRowPaiCustom(entidade.entity);
            rows.put(rowPai.asString("pk"), rowPai);
            // An empty result set means the grid structure cannot be built. CORE_E01019 is raised
            // before any row is processed.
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
                if ("S".equals(rs.getString("ANALITICA")) && mapDados != null) {
                    // The key uses year "0", which is the same year getMapDados stores, so stored
                    // values only attach to analytic rows.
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
                // A parent's path must already be in rows, so the query has to return every parent
                // before its children. Otherwise getRowPahCustom throws CORE_E01021.
                row.setProperty("path", getRowPahCustom(rows, row, entidade.entity));
                row.setProperty("ano","0");
                if ("Natureza".equals(entidade.entity) && "D".equals(row.asString("recDesp"))) {
                    negativaValores(row);
                }
                rows.put(row.asString("pk"), row);
                RegistroPaiRowData regPai = new RegistroPaiRowData(row);
                registrosGeral.put(row.asString("pk"), regPai);
                // A parent key starting with "-" marks a top-level row, which is totalled straight
                // into the root. Otherwise the row is attached to its parent if that parent was
                // already read, or held back until after the loop.
                if (row.asString("pkPai").startsWith("-")){
                    registrosPais.put(row.asString("pk"), regPai);
                }else if (registrosGeral.containsKey(row.asString("pkPai"))) {
                    registrosGeral.get(row.asString("pkPai")).addFilhos(regPai, entidade.entity);
                } else {
                    lineWithOutFather.put(row.asString("pk"), regPai);
                }
            } while (rs.next());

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
            RegistroPaiRowData regPai = new RegistroPaiRowData(rowPai);
            // Totals are added bottom-up, and natureza expense rows were already negated in the
            // loop. A root with a revenue child of 100 and an expense child of 40 therefore ends
            // at 60.
            totalizaValores(regPai,registrosPais);

            for (String key : rows.keySet()) {
                RowData rowCurrent = rows.get(key);
                jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowCurrent.getFields())));
            }

            jsonArray.add(JsonUtils.convertStringToJsonObject(new Gson().toJson(rowPai.getFields())));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void totalizaValores(RegistroPaiRowData registroPai, Map<String, RegistroPaiRowData> filhos) {
        // Every subtree has to be fully totalled before its top-level node is added into the root.
        // Otherwise the root would miss the deeper levels.
        for (String key : filhos.keySet()) {
            totalizaFilhos(filhos.get(key));
        }

        for (String key : filhos.keySet()) {
            RegistroPaiRowData filho = filhos.get(key);
            totalizarPrevisto(registroPai, filho);
        }
    }

    private void totalizaFilhos(RegistroPaiRowData registroPai) {
        if (!registroPai.filhos.isEmpty()) {
            // Children are totalled before their values are added here, so a grandchild's amount
            // reaches every ancestor exactly once.
            for (RegistroPaiRowData filho : registroPai.filhos) {
                totalizaFilhos(filho);
            }

            for (RegistroPaiRowData filho : registroPai.filhos) {
                totalizarPrevisto(registroPai, filho);
            }
        }
    }

    private void totalizarPrevisto(RegistroPaiRowData registroPai, RegistroPaiRowData registroFilho) {
        RowData rowFilho = registroFilho.row;
        RowData rowPai = registroPai.row;

        Map<String, Object> camposFilho = rowFilho.getFields();

        // Only the child's fields are walked. A PREVISTO field the parent lacks is created on it,
        // and the parent's own value, if any, is kept and added to. Zero child values are skipped,
        // so an absent month never shows up on the parent as an explicit zero.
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

    private void negativaValores(RowData row) {
        Map<String, Object> campos = row.getFields();
        for (String campo : campos.keySet()) {
            if (campo.indexOf("PREVISTO") > -1) {
                BigDecimal previsto = row.asBigDecimalOrZero(campo);
                // Only positive values are negated, so an expense already stored as negative keeps
                // its sign instead of flipping back to positive.
                if (previsto.compareTo(BigDecimal.ZERO) > 0) {
                    campos.put(campo, previsto.negate());
                }
            }
        }
    }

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
            // The scenario list becomes an IN clause on FCT.CODCENARIO in place of the
            // ${CODCENARIO} marker in the SQL.
            queTGMFCT.replaceSQLComment("${CODCENARIO}", SQLUtils.buildINClauseByValues("FCT.CODCENARIO", cenarios));
            queTGMFCT.setNamedParameter("CODMETA", codMeta);
            queTGMFCT.setNamedParameter("CODUSU", codUsu);
            ResultSet rs = queTGMFCT.executeQuery();
            while (rs.next()) {
                Map<String, String> campos = getCamposSignificativos(rs);
                // ANO is fixed at "0" so these keys match the ones built for analytic rows in
                // carregarDadosEntidadeModoCenario.
                campos.put("ANO", "0");
                boolean ehEntidadeComRecDesp = "NATUREZA".equals(rs.getString("CAMPODETALHE").trim());
                String recDesp = null;
                if (ehEntidadeComRecDesp) {
                    recDesp = rs.getString("RECDESP");
                }
                campos.put("RECDESP", recDesp);
                campos.put(StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE")), StringUtils.getEmptyAsNull(rs.getString("VALUEDETAIL")));
                String chave = montarRowKey(campos);
                RowData row = mapDados.get(chave);
                if (row == null) {
                    row = new RowData();
                    mapDados.put(chave, row);
                }
                String field = "";
                // With several scenarios, each value is named by scenario and month, so different
                // scenarios do not overwrite each other in one row. With a single scenario the
                // name is just the month, e.g. MES 3 gives "PREVISTO3".
                if (cenarios.size() > 1) {
                    field = getNameField(rs.getBigDecimal("CODCENARIO"), rs.getBigDecimal("MES"));
                } else {
                    field = "PREVISTO" + StringUtils.getNullAsEmpty(rs.getBigDecimal("MES"));
                }
                // Rows that share a key and a field name keep the last value read.
                row.setProperty(field, rs.getBigDecimal("PREVISTO"));
            }
        } finally {
            NativeSql.releaseResources(queTGMFCT);
        }
        return mapDados;
    }

    private RowData getRowPaiCustom(String entidadeDetalhe) {
        RowData row = new RowData();
        row.setProperty("descricao", entidadeDetalhe);
        row.setProperty("path", entidadeDetalhe);
        // This fixed key marks the synthetic root row. Its children's paths start with the entity
        // name instead of a parent path.
        row.setProperty("pk", "-999999999");
        row.setProperty("analitico", "N");
        if ("Natureza".equals(entidadeDetalhe)) {
            row.setProperty("recDesp", "S");
        }
        return row;
    }

    private String getRowPahCustom(Map<String, RowData> rows, RowData row, String entidadeDetalhe) throws Exception {
        StringBuilder stb = new StringBuilder();
        // Path segments are joined with "&!&". A top-level row with description "A" under entity
        // "Natureza" gets "Natureza&!&A".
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

    @Override
    public JsonObject resgatarCenario(JsonObject params, EntityFacade entityFacade, String resourceId) throws Exception {
        BigDecimal cenario = JsonUtils.getBigDecimal(params, "codCenarios");
        BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
        BigDecimal codUsu = JsonUtils.getBigDecimal(params, "codUsuario");
        ServiceContext ctx = ServiceContext.getCurrent();
        JsonObject request = ctx.getJsonRequestBody();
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
                // The detail column and significant fields are taken from the first row only and
                // drive the returned filter configuration.
                if (detalhe == null) {
                    detalhe = StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE"));
                    camposSignificativos = getCamposSignificativos(rs);
                }
                ano = rs.getInt("ANO");
                Map<String, String> campos = getCamposSignificativos(rs);
                campos.put("ANO", String.valueOf(ano));
                campos.put("RECDESP", rs.getString("RECDESP"));
                campos.put(StringUtils.getEmptyAsNull(rs.getString("CAMPODETALHE")), StringUtils.getEmptyAsNull(rs.getString("VALUEDETAIL")));
                // Unlike the grid load, this key uses the real ANO from the row rather than "0".
                String chave = montarRowKey(campos);
                PersistentLocalEntity planejamentoPersistent = null;
                DynamicVO planejamentoVO = null;
                try {
                    planejamentoPersistent = entityFacade.findEntityByPrimaryKey("PlanejamentoMetaOrcamento", new Object[] { pkPlanejMetaOrcamento });
                    planejamentoVO = (DynamicVO) planejamentoPersistent.getValueObject();
                    mapDados = getMapDados(planejamentoVO);
                    // The stored record is dropped and rebuilt only on the first result row. Later
                    // rows find the record created by that first pass and merge into it.
                    if ("true".equals(sobrescrever) && isPrimeiraVez){
                        mapDados = new HashMap<String, Row>();
                        planejamentoPersistent = null;
                        entityFacade.removeEntity("PlanejamentoMetaOrcamento", new Object[] { pkPlanejMetaOrcamento });
                        planejamentoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("PlanejamentoMetaOrcamento");
                        planejamentoVO.setProperty("CHAVE", pkPlanejMetaOrcamento);
                        isPrimeiraVez = false;
                    }

                    // When a stored plan exists and the client has not chosen whether to
                    // overwrite, the client event is raised and the service is cancelled so the
                    // user can decide.
                    if (ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.mge.event.resgatar.cenario") && sobrescrever == null){
                        ctx.addClientEvent("br.com.meldaria.mge.event.resgatar.cenario", null);
                        throw SKError.registry(TSLevel.ERROR,"CORE_E06266",new ServiceCanceledException());
                    }
                } catch (FinderException e) {
                    mapDados = new HashMap<String, Row>();
                    planejamentoVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("PlanejamentoMetaOrcamento");
                    planejamentoVO.setProperty("CHAVE", pkPlanejMetaOrcamento);
                    // Setting "false" stops the overwrite prompt from firing on later rows. Those
                    // rows will find the record this pass creates.
                    sobrescrever = "false";
                }

                Row row = mapDados.get(chave);
                if (row == null) {
                    row = new Row();
                    mapDados.put(chave, row);
                }
                String campo = "PREVISTO" + rs.getBigDecimal("MES");
                BigDecimal value = rs.getBigDecimal("PREVISTO");
                // Only months 1 to 12 land in a field; any other MES value is read but not stored.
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

                // The whole map is serialized under "dados" and persisted after every result row,
                // not once at the end.
                JsonObject jsonDados = new JsonObject();
                jsonDados.add("dados", JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados)));
                planejamentoVO.setProperty("CONFIG", jsonDados.toString().toCharArray());
                if (planejamentoPersistent == null){
                    planejamentoPersistent = entityFacade.createEntity("PlanejamentoMetaOrcamento", (EntityVO) planejamentoVO);
                }else{
                    planejamentoPersistent.setValueObject((EntityVO) planejamentoVO);
                }
            }
            // Reached with no detail only when the query returned no rows, in which case nothing
            // was persisted.
            if (detalhe == null) {
                throw SKError.registry(TSLevel.ERROR,"CORE_E01022", new Exception("Não foi possivel resgatar cenário, os detalhes não foram encontrado."));

            }
            json.add("configMeta", getConfigMetafiltros(camposSignificativos, detalhe, codMeta));
        } finally {
            NativeSql.releaseResources(queTGMFCT);
        }
        return json;
    }

    @Override
    public JsonObject isSemanalOrDiaria(JsonObject params, EntityFacade dwfEntityFacade, String resourceId) throws Exception {
        JsonObject jsonDados = new JsonObject();
        BigDecimal codigo = JsonUtils.getBigDecimal(params, "meta");

        DynamicVO configMetaVO = getConfigMetaVO(codigo);
        Periocidade periocidade = getPeriocidade(configMetaVO);
        // Only weekly and daily periodicities report true.
        if (Periocidade.SEMANAL.equals(periocidade) || Periocidade.DIARIA.equals(periocidade)) {
            JsonUtils.addProperty(jsonDados, "isSemanalOrDiaria", true);
        } else {
            JsonUtils.addProperty(jsonDados, "isSemanalOrDiaria", false);
        }
        return jsonDados;
    }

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

}
