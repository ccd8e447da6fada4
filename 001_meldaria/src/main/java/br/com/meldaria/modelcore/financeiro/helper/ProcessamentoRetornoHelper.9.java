package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ProcessamentoRetornoHelper {

    //Parâmetros
    private String paramStrCodEntConf;
    private String paramStrCodEntRej;
    private String paramStrCodsOcoBaixa;

    private boolean isFebraban;
    private String nomeArquivo;
    private Map<String, String> mapDeCampos;
    private Collection<LogEntry> logEntryList;
    private Collection<Identificador> identificadores;
    private NativeSql deleteLog;

    private EntityFacade dwfEntityFacade;
    private Timestamp dataHoraAlteracao;

    private class CampoIdentificador {
        private String nome;
        private int inicio;
        private int fim;
        private String conteudo;

        public CampoIdentificador(String nome, int inicio, int fim, String conteudo) {
            this.nome = nome;
            this.inicio = inicio;
            this.fim = fim;
            this.conteudo = conteudo;
        }

        public String getNome() {
            return nome;
        }

        public int getInicio() {
            return inicio;
        }

        public int getFim() {
            return fim;
        }

        public String getConteudo() {
            return conteudo;
        }

        public boolean estaContido(String linha) {
            // inicio and fim are 1-based and inclusive, so inicio 3, fim 5 on "ABCDEFG" compares
            // "CDE". Both ends are clamped to the line length, so a short line is compared against
            // a shorter or empty slice instead of throwing.
            return conteudo != null && linha != null && conteudo.equals(linha.substring(Math.min(Math.max(0, inicio - 1), linha.length()), Math.min(fim, linha.length())));
        }
    }

    /**
     * Missing fields are only logged, and validation goes on so that every problem on the line is
     * recorded. The one exception is an oversized NOSSONUMERO, which throws and stops processing.
     */
    private void validarCampos(Ocorrencia ocorrencia) throws Exception {
        if (StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) {
            String msg = String.format("Ocorrência inválida. Linha: %d.", ocorrencia.getNroLinha());
            logEntryList.add(new LogEntry(25).oco(ocorrencia).msg(msg));
        }
        // A title can be located by any one of three sources: nosso número, NUFIN from the file,
        // or the layout's SQL. This check fails only when all three are empty.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null
                && StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) == null
                && StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
            gravarErroCampo("Nosso Número/Número no Financeiro", "NossoNumero", ocorrencia);
        }
        // This runs after the presence check, so a missing value is logged there and skipped here.
        verificarTamanhoCampo("Financeiro", "NOSSONUM", "Nosso Número/Número no Financeiro", "NossoNumero", mapDeCampos.get("NOSSONUMERO"), ocorrencia);
        if (ocorrencia.isRegistrarNossonum() && StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null) {
            gravarErroCampo("Nosso Número", "NossoNumero", ocorrencia);
        }
        if (ocorrencia.isBaixar()) {
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
                gravarErroCampo("Banco", "Banco", ocorrencia);
            }
            boolean temAgencia = StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) != null;
            // This is an exact string match, so a bank field of "0748" does not count.
            boolean ehSicredi = String.valueOf(748).equals(mapDeCampos.get("BANCO"));
            boolean temNumcliente = StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null;
            // Agency is required unless the bank is "748" or a client number is present.
            if(!temAgencia && !ehSicredi && !temNumcliente){
                gravarErroCampo("Agência", "Agencia", ocorrencia);
            }
            // Febraban layouts accept either account-with-digit or convênio; other layouts skip
            // this check.
            if (isFebraban && StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null
                    && StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null) {
                gravarErroCampo("Conta", "Conta", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORTITULO")) == null) {
                gravarErroCampo("Valor do Título", "ValorTitulo", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORJUROS")) == null) {
                gravarErroCampo("Valor dos Juros", "ValorJuros", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORDESCONTOS")) == null) {
                gravarErroCampo("Valor dos Descontos", "ValorDescontos", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORMULTA")) == null) {
                gravarErroCampo("Valor da Multa", "ValorMulta", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORBAIXA")) == null) {
                gravarErroCampo("Valor da Baixa", "ValorBaixa", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) {
                gravarErroCampo("Data da Baixa", "DataBaixa", ocorrencia);
            }
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) {
                gravarErroCampo("Data do Crédito", "DataCredito", ocorrencia);
            }
            // Only non-Febraban layouts take the occurrence code from OCORRENCIA, so only they
            // require it.
            if (!isFebraban && StringUtils.getEmptyAsNull(mapDeCampos.get("OCORRENCIA")) == null) {
                gravarErroCampo("Ocorrência", "Ocorrencia", ocorrencia);
            }
        }
    }

    /**
     * A configured occurrence row takes priority. Without one, the flags come from the file
     * itself: CODMOV for Febraban, or the parameter codes otherwise.
     */
    private Ocorrencia gerarOcorrencia(DynamicVO ocorrenciaVO, int nroLinha) throws Exception {
        Ocorrencia ocorrencia = new Ocorrencia();
        if (ocorrenciaVO != null) {
            ocorrencia.setCodigo(ocorrenciaVO.asString("CODOCORRENCIA"));
            ocorrencia.setDescricao(ocorrenciaVO.asString("DESCRICAO"));
            ocorrencia.setReportar("S".equals(ocorrenciaVO.asString("REPORTAR")));
            ocorrencia.setInterromper("S".equals(ocorrenciaVO.asString("INTERROMPER")));
            // A partial settlement also counts as a settlement, so isBaixar() is true for both.
            ocorrencia.setBaixar("S".equals(ocorrenciaVO.asString("BAIXAR")) || "S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
            ocorrencia.setBaixaParcial("S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
            ocorrencia.setConciliar("S".equals(ocorrenciaVO.asString("CONCILIAR")));
            ocorrencia.setRegistrarNossonum("S".equals(ocorrenciaVO.asString("REGISTRARNOSSONUM")));
            ocorrencia.setEntradaRejeitada("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
            ocorrencia.setTratarOcorrencia("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
            ocorrencia.setOcorrenciaConfigurada(true);
            ocorrencia.setAlterar("S".equals(ocorrenciaVO.asString("ALTERAR")));
            ocorrencia.setInserir("S".equals(ocorrenciaVO.asString("INSERIR")));
            ocorrencia.setCodEmp(ocorrenciaVO.asBigDecimal("CODEMP"));
            ocorrencia.setCodTipTit(ocorrenciaVO.asBigDecimal("CODTIPTIT"));
            ocorrencia.setCodCenCus(ocorrenciaVO.asBigDecimal("CODCENCUS"));
            ocorrencia.setCodNat(ocorrenciaVO.asBigDecimal("CODNAT"));
            ocorrencia.setCodTipOper(ocorrenciaVO.asBigDecimal("CODTIPOPER"));
            ocorrencia.setCodParc(ocorrenciaVO.asBigDecimal("CODPARC"));
            ocorrencia.setNroLinha(nroLinha);
            ocorrencia.setRegistraLog("S".equals(ocorrenciaVO.asString("REGISTRARLOG")));
            // This runs one query per occurrence, and the result is null unless the layout has
            // USASQLNUFIN = 'S'.
            ocorrencia.setSqlNuFin(getSqlNufin(ocorrenciaVO.asBigDecimal("CODIGO")));
            ocorrencia.setCodigoLayout(ocorrenciaVO.asBigDecimal("CODIGO"));
            ocorrencia.setSequenciaLayout(ocorrenciaVO.asBigDecimal("SEQUENCIA"));
            ocorrencia.setCodOcoRemessa(ocorrenciaVO.asString("CODOCOREMESSA"));
            ocorrencia.setAtualizaoRemessa(ocorrenciaVO.asString("ATUALIZACAOREMESSA"));
            ocorrencia.setCodContaBancaria(ocorrenciaVO.asBigDecimal("CODCTABCOINT"));
            ocorrencia.setCodBanco(ocorrenciaVO.asBigDecimal("CODBCO"));
            ocorrencia.setRemoverMonitoramentoCobranca("S".equals(ocorrenciaVO.asString("REMOVERMONCOB")));
        } else {

            ocorrencia.setReportar(false);
            ocorrencia.setInterromper(false);
            int codMov = 0;
            if (isFebraban) {

                // Integer.valueOf also throws NumberFormatException on a null CODMOV. In that case
                // the error is logged and codMov stays 0, which matches none of the codes below,
                // so every flag ends up false.
                try {
                    codMov = Integer.valueOf(mapDeCampos.get("CODMOV"));
                } catch (NumberFormatException e) {
                    gravaErroConversao("Código do Movimento", "CodMov", ocorrencia);
                }

                ocorrencia.setCodigo(mapDeCampos.get("CODMOV"));
                ocorrencia.setBaixar(codMov == 6 || codMov == 9 || codMov == 17);
                ocorrencia.setRegistrarNossonum(codMov == 2);
                ocorrencia.setEntradaRejeitada(codMov == 3 || codMov == 26 || codMov == 30);

            } else {

                ocorrencia.setCodigo(mapDeCampos.get("OCORRENCIA"));
                ocorrencia.setBaixar(StringUtils.getNullAsEmpty(paramStrCodsOcoBaixa).indexOf(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))) > 0);
                ocorrencia.setRegistrarNossonum(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA")).equals(paramStrCodEntConf));
                ocorrencia.setEntradaRejeitada(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA")).equals(paramStrCodEntRej));
            }

            ocorrencia.setTratarOcorrencia(false);
            // When more than one flag is set, the first match in this order wins.
            if (ocorrencia.isBaixar()) {
                ocorrencia.setDescricao("BAIXA");
            } else if (ocorrencia.isRegistrarNossonum()) {
                ocorrencia.setDescricao("ENTRADA CONFIRMADA");
            } else if (ocorrencia.isEntradaRejeitada()) {
                ocorrencia.setDescricao("ENTRADA REJEITADA");
            } else {
                ocorrencia.setDescricao("LINHA NÃO PROCESSADA");
            }

            ocorrencia.setConciliar(false);
            ocorrencia.setOcorrenciaConfigurada(ocorrencia.isBaixar() && ocorrencia.isRegistrarNossonum() && ocorrencia.isEntradaRejeitada());
            ocorrencia.setAlterar(false);
            ocorrencia.setInserir(false);
            // Lines without a configured occurrence are always logged.
            ocorrencia.setRegistraLog(true);
            ocorrencia.setSqlNuFin(null);
            // Zero layout code and sequence mark an occurrence that has no configured layout row.
            ocorrencia.setCodigoLayout(BigDecimal.ZERO);
            ocorrencia.setSequenciaLayout(BigDecimal.ZERO);
            ocorrencia.setNroLinha(nroLinha);
        }
        return ocorrencia;
    }

    /**
     * Only the first matching layout is used. A layout whose USASQLNUFIN is not 'S' yields null.
     */
    private String getSqlNufin(BigDecimal codLayout) throws Exception {
        String result = null;
        Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.USASQLNUFIN = 'S' AND this.CODIGO = ?", new Object[]{codLayout}));
        if (!retornos.isEmpty()) {
            DynamicVO retornoVO = (DynamicVO) retornos.iterator().next();
            result = retornoVO.asString("SP_CHAMADA");
        }
        return result;
    }

    /**
     * Blank values pass this check. An oversized value is logged first and then thrown, so the log
     * keeps the reason even though processing is cancelled.
     */
    private void verificarTamanhoCampo(String entidade, String campo, String descricaoCampo, String nomeCampo, String valor, Ocorrencia ocorrencia) throws Exception {
        if (StringUtils.getEmptyAsNull(valor) != null) {
            int tamanho = valor.length();
            int tamanhoMaximo = DataDictionaryUtils.getFieldMetadata(entidade, campo).getSize();
            if (tamanho > tamanhoMaximo) {
                String msg = String.format("Verifique a configuração do arquivo de retorno:\n%s valor muito grande para a coluna. Nome do Campo: %s. (Tamanho: %d, Máximo: %d).", descricaoCampo, nomeCampo, tamanho, tamanhoMaximo);
                logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
                throw (CancelException) SKError.registry(TSLevel.ERROR, "CORE_E04114", new CancelException(msg));
            }
        }
    }

    private void gravarErroCampo(String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
        String msg = String.format("%s inexistente ou sem informação. Nome do Campo: %s. Linha: %d.", descricaoCampo, campo, ocorrencia.getNroLinha());
        logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
    }

    private void gravaErroConversao(String campo, String nomeCampo, Ocorrencia ocorrencia) throws Exception {
        String msg = String.format("%s com erro de conversão. Nome do Campo: %s", campo, nomeCampo);
        logEntryList.add(new LogEntry(27).oco(ocorrencia).msg(msg));
    }

    /**
     * The file carries amounts without a decimal point, so they are divided by 100 and rounded to
     * 2 places: "12345" becomes 123.45. A missing key returns null. A value that fails to convert
     * logs a conversion error and also returns null.
     */
    private BigDecimal getValueMapBigDecimalFloat(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;
        if (map != null && map.get(campo) != null) {
            try {
                return BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(map.get(campo)).divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
            } catch (Exception e) {
                gravaErroConversao(campo, campo, ocorrencia);
            }
        }
        return result;
    }

    /**
     * This trims only and does not turn an empty string into null.
     */
    private String getValueMapString(Map<String, String> map, String campo) {
        String result = null;
        if (map != null) {
            if (map.get(campo) != null) {
                return map.get(campo).trim();
            }
        }
        return result;
    }

    /**
     * Dates use the "ddMMyy" format, so "150324" reads as day 15, month 03. A missing value, a
     * blank, or "0" means no date and returns null without logging anything. A value that fails to
     * parse is logged and returns null.
     */
    private Timestamp getValueMapTimeStamp(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        Timestamp result = null;
        if (map != null) {
            if (map.get(campo) == null) {
                return result;
            }
            String sdata = map.get(campo).trim();
            if (StringUtils.getEmptyAsNull(sdata) == null || "0".equals(sdata)) {
                return result;
            }
            try {
                result = TimeUtils.toTimestamp(sdata, "ddMMyy");
            } catch (Exception e) {
                gravaErroConversao(campo, campo, ocorrencia);
            }
        }
        return result;
    }

    /**
     * Each call sets all seven named parameters on the shared statement, so no value carries over
     * from an earlier call. Without an occurrence, NUFIN 0, a single-space code and a placeholder
     * description are used.
     */
    private void deleteLog(String msg, Ocorrencia ocorrencia, BigDecimal nufinLog) throws Exception {
        BigDecimal nuFin = BigDecimal.ZERO;
        String codOcorrencia = " ";
        String descricaoOco = "<ocorrência sem descr.>";
        BigDecimal nroLinha = BigDecimal.ZERO;
        if (ocorrencia != null) {
            nuFin = BigDecimalUtil.getValueOrZero(ocorrencia.getNuFin());
            codOcorrencia = StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null ? " " : ocorrencia.getCodigo();
            descricaoOco = StringUtils.getEmptyAsNull(ocorrencia.getDescricao()) == null ? "<ocorrência sem descr.>" : ocorrencia.getDescricao();
            nroLinha = BigDecimal.valueOf(ocorrencia.getNroLinha());
        }
        // An explicit nufinLog overrides the occurrence's own NUFIN, even when the occurrence has
        // one.
        if (nufinLog != null) {
            nuFin = nufinLog;
        }
        deleteLog.setNamedParameter("NUFIN", nuFin);
        deleteLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
        deleteLog.setNamedParameter("DATOCORRENCIA", dataHoraAlteracao);
        deleteLog.setNamedParameter("DESCRICAO", descricaoOco);
        deleteLog.setNamedParameter("NOMEARQ", nomeArquivo);
        deleteLog.setNamedParameter("NROLINHA", nroLinha);
        deleteLog.setNamedParameter("OBSERVACAO", msg);
        deleteLog.executeUpdate();
    }

    private boolean temIdentificadores() {
        return identificadores.size() > 0;
    }

    private Identificador getIdentificador(String linha) {
        for (Identificador identificador : identificadores) {
            Iterator iteratorCampos = identificador.camposIdentificadores.iterator();
            while (iteratorCampos.hasNext()) {
                CampoIdentificador campo = (CampoIdentificador) iteratorCampos.next();
            }
            if (identificador.equals(linha)) {
                return identificador;
            }
        }
        return null;
    }

    /**
     * This is thrown when a value is too large for its column; it cancels processing instead of
     * only logging the error.
     */
    private class CancelException extends Exception {
        public CancelException(String msg) {
            super(msg);
        }
    }
}
