package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.impoexpoplanilha.DTO_DadosEntidade;
import br.com.meldaria.modelcore.util.impoexpoplanilha.DTO_Dimensao;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ImportExportConfig;
import br.com.meldaria.modelcore.util.impoexpoplanilha.LinhaImportada;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ValoresPeriodo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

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

        Collections.sort(dimensoes, cmp);

        return dimensoes;
    }

    /**
     * Faz a busca de todos os registro de acordo com as condições definidas para a
     * importação.
     */
    private List<DTO_Dimensao> getCodigosEntidade(FiltroEntidade filtro, String tipoMeta, String whereCodigos) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql query = null;
        List<DTO_Dimensao> codigosEntidade = new ArrayList<DTO_Dimensao>();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        try {
            String tableName = getTableName(dwfFacade, filtro.getEntity());
            String campoApresentacao = DataDictionaryUtils.getPresentationField(dwfFacade, filtro.getEntity());
            boolean usaCadastroMarcas = MGECoreParameter.getParameterAsBoolean("mge.core.usa.cadastro.marcas");
            String nomeCampo = filtro.getFieldMET(); 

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

                    if ("MARCA".equals(nomeCampo)) {
                        codigo = rs.getString(1);

                    } else {
                        codigo = rs.getBigDecimal(1).toString();
                    }

                    entidade.setCodigoDimensao(codigo);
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

    private List<DTO_Dimensao> getCodigosEntidadeDetalhe(FiltroEntidade filtro, BigDecimal codMeta, String expression) throws Exception {
        List<DTO_Dimensao> codigosEntidade = new ArrayList<DTO_Dimensao>();
        DTO_Dimensao entidade;
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            jdbc = entityFacade.getJdbcWrapper();
            query = getQueryEntidade(filtro != null ? filtro.entity : null, jdbc, expression, true, null);

            if (query.getSqlBuf().indexOf(":CODMETA") > 0) {
                query.setNamedParameter("CODMETA", codMeta);
            }

            ResultSet rs = query.executeQuery();

            while (rs.next()) {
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

    private FileItem getArquivo(final String chaveArquivo) throws Exception {
        if (StringUtils.getEmptyAsNull(chaveArquivo) == null) {
            return null;
        }

        HttpSession session = ServiceContext.getCurrent().getHttpRequest().getSession();

        FileItem arquivo = (FileItem) session.getAttribute(chaveArquivo);

        TXManagerUtil.addOnSucessListener(new Runnable() {
            @Override
            public void run() {
                ServiceContext.getCurrent().removeRequestSessionAttribute(chaveArquivo);
            }
        });

        return arquivo;
    }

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

    private void inserirDadosNoPlanejamento(EntityFacade entityFacade, ImportExportConfig config, DynamicVO configMetaVO, List<LinhaImportada> linhas, String resourceID) throws Exception {
        String pkPlanejMetaOrcamento = montarPkPlanejamentoOrcamento(resourceID, configMetaVO.asBigDecimal("CODMETA"));
        PersistentLocalEntity planejamentoPersistent = null;

        DynamicVO planejamentoVO = null;

        Map<String, Row> mapDados = new HashMap<String, Row>();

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
        	criarNovasLinhas(entityFacade, entidadeDetalhe, config, configMetaVO, mapDadosImportados);
        }

        /** mesclar dados importados */
        preencherRowComDadosImportados(mapDadosImportados, mapDados, configMetaVO);

        JsonObject jsonDados = new JsonObject();
        jsonDados.add("dados", JsonUtils.convertStringToJsonObject(new Gson().toJson(mapDados)));
        planejamentoVO.setProperty("CONFIG", jsonDados.toString().toCharArray());

        if (planejamentoPersistent == null) {
            planejamentoPersistent = entityFacade.createEntity("PlanejamentoMetaOrcamento", (EntityVO) planejamentoVO);
        } else {
            planejamentoPersistent.setValueObject((EntityVO) planejamentoVO);
        }
    }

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
                row.recDesp = ehEntidadeComRecDesp ? rs.getString("RECDESP") : config.getTipoMeta();
                row.setProperty("descricao", montarDescricao(apresentarCodigo, pk, rs.getString("DESCRICAO"), entidadeDetalhe));
                row.setProperty("pkPai", rs.getString("PK_PAI"));
                row.setProperty("analitico", rs.getString("ANALITICA"));
                row.setProperty("path", getRowPahCustom(rows, row, entidadeDetalhe.entity));
                rows.put(pk, row);
            } while (rs.next());
            
			// Preenche recDesp, pkPai, descricao, analitico, path
			for (Map.Entry<String, Row> entry : mapDadosImportados.entrySet()) {
				Row rowImportada = entry.getValue();
				RowData rowNova = rows.get(rowImportada.getPk());

				if (rowNova != null) {
					rowImportada.setPkPai(rowNova.asString("pkPai"));
					rowImportada.descricao = rowNova.asString("descricao");
					rowImportada.recDesp = rowNova.recDesp;
					rowImportada.analitico = rowNova.asString("analitico");
					rowImportada.path = rowNova.asString("path");
					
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
}
