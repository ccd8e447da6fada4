package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

public class ProcessamentoRetornoHelper {

    private Collection<Ocorrencia> listaDeOcorrencias;
    private Map<String, String> mapDeCampos;
    private EntityFacade dwfEntityFacade;
    private NativeSql queLayout;
    private boolean ehConciliacaoExtratoBancario;
    private int qtdLinhasCarregadas;    

    private void atualizaListaDeCampos() {
    	processaCamposConta();    	
        // Missing or empty BANCO and VALORMULTA default to "0".
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
            mapDeCampos.put("BANCO", "0");
        }
        // Trimmed so that padding from fixed-width columns does not reach the later processing.
        mapDeCampos.put("NOSSONUMERO", StringUtils.getNullAsEmpty(mapDeCampos.get("NOSSONUMERO")).trim());
        mapDeCampos.put("NUFIN", StringUtils.getNullAsEmpty(mapDeCampos.get("NUFIN")).trim());
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORMULTA")) == null) {
            mapDeCampos.put("VALORMULTA", "0");
        }
        // Each derived date is filled only while still empty. An explicit DATABAIXA wins, then
        // DDMMYYYY, then YYYYMMDD, then YYMMDD. Reordering these blocks changes which source is
        // used.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXADDMMYYYY")) != null) {
            String dtBaixa = mapDeCampos.get("DATABAIXADDMMYYYY");
            mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 1, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 7, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYYYMMDD")) != null) {
            String dtBaixa = mapDeCampos.get("DATABAIXAYYYYMMDD");
            mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 7, 2) + StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXAYYMMDD")) != null) {
            String dtBaixa = mapDeCampos.get("DATABAIXAYYMMDD");
            mapDeCampos.put("DATABAIXA", StringUtils.copy(dtBaixa, 5, 2) + StringUtils.copy(dtBaixa, 3, 2) + StringUtils.copy(dtBaixa, 1, 2));
        }
        // Same precedence for DATACREDITO, with DDMMYY tried first.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYY")) != null) {
            String dtCredito = mapDeCampos.get("DATACREDITODDMMYY");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 5, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITODDMMYYYY")) != null) {
            String dtCredito = mapDeCampos.get("DATACREDITODDMMYYYY");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 1, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 7, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYYYMMDD")) != null) {
            String dtCredito = mapDeCampos.get("DATACREDITOYYYYMMDD");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 7, 2) + StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITOYYMMDD")) != null) {
            String dtCredito = mapDeCampos.get("DATACREDITOYYMMDD");
            mapDeCampos.put("DATACREDITO", StringUtils.copy(dtCredito, 5, 2) + StringUtils.copy(dtCredito, 3, 2) + StringUtils.copy(dtCredito, 1, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTODDMMYYYY")) != null) {
            String dtVencimento = mapDeCampos.get("DATAVENCIMENTODDMMYYYY");
            mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 1, 2) + StringUtils.copy(dtVencimento, 3, 2) + StringUtils.copy(dtVencimento, 7, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYYYMMDD")) != null) {
            String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYYYMMDD");
            mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 7, 2) + StringUtils.copy(dtVencimento, 5, 2) + StringUtils.copy(dtVencimento, 3, 2));
        }
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTO")) == null
            && StringUtils.getEmptyAsNull(mapDeCampos.get("DATAVENCIMENTOYYMMDD")) != null) {
            String dtVencimento = mapDeCampos.get("DATAVENCIMENTOYYMMDD");
            mapDeCampos.put("DATAVENCIMENTO", StringUtils.copy(dtVencimento, 5, 2) + StringUtils.copy(dtVencimento, 3, 2) + StringUtils.copy(dtVencimento, 1, 2));
        }
        // Prepends the date and value to whatever TEXTOCOMPLEMENTO holds, so the map must carry
        // the current line's text when this runs.
        mapDeCampos.put("TEXTOCOMPLEMENTO",
            ((StringUtils.getNullAsEmpty(mapDeCampos.get("DATACOMPLEMENTO")) + " " + StringUtils.getNullAsEmpty(mapDeCampos.get("VALORCOMPLEMENTO")) + " " + StringUtils.getNullAsEmpty(mapDeCampos.get(
                "TEXTOCOMPLEMENTO"))).trim()));
    }

    /**
     * Derived dates are computed only when empty. A value left from a previous line would block
     * derivation and be reused, so these keys are reset to null.
     */
    private void limpaVariaveis() {
        if (ehConciliacaoExtratoBancario) {
            mapDeCampos.put("DTLANC", null);
            mapDeCampos.put("VALOR", null);
        } else {
            mapDeCampos.put("DATABAIXA", null);
            mapDeCampos.put("DATABAIXADDMMYYYY", null);
            mapDeCampos.put("DATACREDITO", null);
            mapDeCampos.put("DATACREDITODDMMYYYY", null);
            mapDeCampos.put("DATAVENCIMENTO", null);
            mapDeCampos.put("DATAVENCIMENTODDMMYYYY", null);
            mapDeCampos.put("NOSSONUMERO", null);
            mapDeCampos.put("NUFIN", null);
        }
    }

    /**
     * Processa cada linha, carregando conteudo do arquivo para estrutura de mapeamento de colunas.
     * Gera as ocorencias para a listagem de linhas do processamento OU linhas para conciliacao bancaria.
     *
     * @param linha conteudo da linha do arquivo
     * @param nroLinha numero da linha no arquivo
     * @param codLayout codigo do layout usado para ler os campos
     * @param tipoIdentificador tipo da linha; 1 gera ocorrencias de retorno
     * @return a ocorrencia gerada, ou null se nenhuma foi gerada
     * @throws Exception
     */
    private Ocorrencia processaLinha(String linha, int nroLinha, BigDecimal codLayout, int tipoIdentificador) throws Exception {
        DynamicVO ocorrenciaVO = null;
        Ocorrencia ocorrencia = null;
        queLayout.setNamedParameter("CODIGO", codLayout);
        ResultSet rs = queLayout.executeQuery();
        if (rs.next()) {
            // Counts lines that matched at least one layout field, not fields.
            qtdLinhasCarregadas++;
            do {

                // POSINI is 1-based and inclusive, and POSFIM is used as the exclusive end. POSINI
                // 5 with POSFIM 10 gives substring(4, 10), which is the six characters in columns
                // 5 to 10.
                int posicaoInicial = Math.max(rs.getInt("POSINI") - 1, 0);
                int posicaoFinal = Math.max(rs.getInt("POSFIM"), 0);
                String valor = "";
                try {
                    // The end is clamped to the line length. If the start lies past the end of the
                    // line, or POSFIM is before POSINI, the exception is swallowed and the field
                    // stays "".
                    valor = linha.substring(posicaoInicial, Math.min(posicaoFinal, linha.length())).trim();
                } catch (IndexOutOfBoundsException e) {}
                // A layout row without NOME stops the whole line. Fields read before it are
                // already in the map.
                if (rs.getString("NOME") == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07612", new Exception("Problema na configuração do arquivo de retorno. O campo NOME está vazio nas posições " + posicaoInicial + " a " + posicaoFinal
                        + "."));
                } else {
                    // Keys are uppercased and trimmed. If two layout rows share a name, the later
                    // row overwrites the earlier value.
                    mapDeCampos.put(rs.getString("NOME").toUpperCase().trim(), valor);
                }
                if (!ehConciliacaoExtratoBancario) {
                    // Only the first field with CODOCORRENCIA that resolves is used. The key is
                    // layout, SEQUENCIA and the text read. A failed lookup is ignored and the next
                    // field is tried.
                    if (ocorrenciaVO == null && rs.getString("CODOCORRENCIA") != null) {
                        try {
                            Object[] keyValues = {codLayout, rs.getBigDecimal("SEQUENCIA"), valor};
                            ocorrenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OcorrenciaBancariaRetorno", keyValues);
                        } catch (Exception e) {}
                    }
                }
            } while (rs.next());
        }
        // Derived fields are computed only after every layout field of the line is in the map.
        if (ehConciliacaoExtratoBancario) {
            atualizaListaDeCamposExtratoBancario();
        } else {
            atualizaListaDeCampos();
            if (tipoIdentificador == 1) { // usados somente pro retorno
            	// Se achou uma ocorrência cadastrada OU a lista de ocorrências ainda está vazia
                if ((ocorrenciaVO != null) || (listaDeOcorrencias.size() == 0)) {
                    ocorrencia = gerarOcorrencia(ocorrenciaVO, nroLinha);
                    listaDeOcorrencias.add(ocorrencia);
                }
            }
        }
        rs.close();
        return ocorrencia;
    }

}
