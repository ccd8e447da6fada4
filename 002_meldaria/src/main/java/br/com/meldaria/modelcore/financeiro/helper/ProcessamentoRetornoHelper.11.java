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

/**
 * Holds the state of one return-file run: the parsed field values, the parameters used when an
 * occurrence is not configured, and the log entries collected for each line.
 */
public class ProcessamentoRetornoHelper {

    // ----- campos privados
    private Collection<LogEntry> logEntryList;
    private Collection<Identificador> identificadores;
    private Map<String, String> mapDeCampos;
    private String paramStrCodEntConf;
    private String paramStrCodEntRej;
    private String paramStrCodsOcoBaixa;
    private String nomeArquivo;
    private boolean isFebraban;
    private EntityFacade dwfEntityFacade;
    private Timestamp dataHoraAlteracao;
    private NativeSql deleteLog;

    private void validarCampos(Ocorrencia ocorrencia) throws Exception {
        String msg;
        // An empty code is logged as level 25 and validation goes on, so the field checks below
        // still run for this line.
        if (StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) {
            msg = String.format("Ocorrência inválida. Linha: %d.", ocorrencia.getNroLinha());
            logEntryList.add(new LogEntry(25).oco(ocorrencia).msg(msg));
        }

        // Não tem nada que identifique um financeiro
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null &&
                StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) == null &&
                StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null &&
                StringUtils.isEmpty(mapDeCampos.get("TXID"))) {

            // Any one of the four sources is enough to identify the title. getSqlNuFin is null
            // when the layout has no USASQLNUFIN = 'S' row, so it counts as absent then.
            gravarErroCampo("Nosso Número/Número no Financeiro/TXID", "NossoNumero", ocorrencia);
        }

        // This is the only check here that stops processing. Every other check only adds a log
        // entry, so all missing fields of a line get reported together.
        verificarTamanhoCampo("Financeiro", "NOSSONUM", "Nosso Número/Número no Financeiro", "NossoNumero",
                mapDeCampos.get("NOSSONUMERO"), ocorrencia);

        if (ocorrencia.isRegistrarNossonum() && StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null) {
            gravarErroCampo("Nosso Número", "NossoNumero", ocorrencia);
        }

        // Settlement needs the full set of values. Each missing one adds its own level 26 entry
        // instead of stopping at the first.
        if (ocorrencia.isBaixar()) {
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
                gravarErroCampo("Banco", "Banco", ocorrencia);
            }
            boolean temAgencia = StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) != null;
            // Bank 748 (the ehSicredi case) is accepted without agency or client number. Other
            // banks need at least one of AGENCIA or NUMCLIENTE.
            boolean ehSicredi = String.valueOf(748).equals(mapDeCampos.get("BANCO"));
            boolean temNumcliente = StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null;

            /*
                É Sicredi? Não, verifica agencia: se usa usa agencia.
                Se não usa agencia tem num cliente?
                exceção: Sim é sicredi, então não verifica nada de agencia
             */
            if (!temAgencia && !ehSicredi && !temNumcliente) {
                gravarErroCampo("Agência", "Agencia", ocorrencia);
            }

            // Under Febraban, either CONTADIGITO or CONVENIO is enough to identify the account.
            if (isFebraban) {
                if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null
                        && StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null) {
                    gravarErroCampo("Conta", "Conta", ocorrencia);
                }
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

            // Outside Febraban the occurrence code is read from OCORRENCIA, so a settling line
            // must carry it.
            if (!isFebraban && StringUtils.getEmptyAsNull(mapDeCampos.get("OCORRENCIA")) == null) {
                gravarErroCampo("Ocorrência", "Ocorrencia", ocorrencia);
            }
        }
    }


    /**
     * With a configured row, every flag comes from its 'S'/other columns. With null, the flags are
     * derived from the code in the file, using fixed CODMOV values for Febraban and the paramStr*
     * parameters otherwise.
     */
    private Ocorrencia gerarOcorrencia(DynamicVO ocorrenciaVO, int nroLinha) throws Exception {
        Ocorrencia ocorrencia = new Ocorrencia();
        int codMov;
        if (ocorrenciaVO != null) {
            ocorrencia.setCodigo(ocorrenciaVO.asString("CODOCORRENCIA"));
            ocorrencia.setDescricao(ocorrenciaVO.asString("DESCRICAO"));
            ocorrencia.setReportar("S".equals(ocorrenciaVO.asString("REPORTAR")));
            ocorrencia.setInterromper("S".equals(ocorrenciaVO.asString("INTERROMPER")));
            // A partial settlement also counts as a settlement, so isBaixar is true whenever
            // BAIXAPARCIAL is 'S'.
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
            ocorrencia.setSqlNuFin(getSqlNufin(ocorrenciaVO.asBigDecimal("CODIGO")));
            ocorrencia.setCodigoLayout(ocorrenciaVO.asBigDecimal("CODIGO"));
            ocorrencia.setSequenciaLayout(ocorrenciaVO.asBigDecimal("SEQUENCIA"));
            ocorrencia.setCodOcoRemessa(ocorrenciaVO.asString("CODOCOREMESSA"));
            ocorrencia.setAtualizaoRemessa(ocorrenciaVO.asString("ATUALIZACAOREMESSA"));
            ocorrencia.setCodContaBancaria(ocorrenciaVO.asBigDecimal("CODCTABCOINT"));
            ocorrencia.setCodBanco(ocorrenciaVO.asBigDecimal("CODBCO"));
            ocorrencia.setRemoverMonitoramentoCobranca("S".equals(ocorrenciaVO.asString("REMOVERMONCOB")));
            ocorrencia.setGravaQRCodePix("S".equals(ocorrenciaVO.asString("REGISTRARQRCODE")));
            ocorrencia.setEnviarEmailPix("S".equals(ocorrenciaVO.asString("ENVPIXEMAIL")));
            ocorrencia.setCodModeloEmailPix(ocorrenciaVO.asInt("CODMODELO"));
            ocorrencia.setRelatFormPix(ocorrenciaVO.asBigDecimal("NURFE"));

            // CAMPOSAJUSTAR is read only when ALTERAR is 'S'.
            if (ocorrencia.isAlterar() && StringUtils.isNotEmpty(ocorrenciaVO.asString("CAMPOSAJUSTAR"))) {
                ocorrencia.setCamposAjustarByString(ocorrenciaVO.asString("CAMPOSAJUSTAR"));
            }
        } else {
            // como não achei a ocorrencia, só seto os campos importantes
            ocorrencia.setReportar(false);
            ocorrencia.setInterromper(false);
            // codMov stays 0 when CODMOV is missing or not numeric. Integer.valueOf throws
            // NumberFormatException for null as well. 0 matches none of the codes below, so the
            // line ends up as "LINHA NÃO PROCESSADA".
            codMov = 0;
            if (this.isFebraban) {
                try {
                    codMov = Integer.valueOf(mapDeCampos.get("CODMOV"));
                } catch (NumberFormatException e) {
                    this.gravaErroConversao("Código do Movimento", "CodMov", ocorrencia);
                }
                // The raw CODMOV text is kept as the code even if conversion failed.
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
            // When several flags are set, the description follows this order: settlement, then
            // confirmed entry, then rejected entry.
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
            // Occurrences without configuration are always logged.
            ocorrencia.setRegistraLog(true);
            ocorrencia.setSqlNuFin(null);
            ocorrencia.setCodigoLayout(BigDecimal.ZERO);
            ocorrencia.setSequenciaLayout(BigDecimal.ZERO);
            ocorrencia.setNroLinha(nroLinha);
            ocorrencia.setGravaQRCodePix(true);
        }
        return ocorrencia;
    }

    /**
     * Returns SP_CHAMADA from the first matching layout row, or null when no row has USASQLNUFIN =
     * 'S' for this code.
     */
    private String getSqlNufin(BigDecimal codLayout) throws Exception {
        String result = null;

        Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario", "this.USASQLNUFIN = 'S' AND this.CODIGO = ?", new Object[]{codLayout})
        );

        if (!retornos.isEmpty()) {
            DynamicVO retornoVO = (DynamicVO) retornos.iterator().next();
            result = retornoVO.asString("SP_CHAMADA");
        }

        return result;
    }

    /**
     * The limit comes from the data dictionary. For example, a 20-character value against a column
     * size of 15 logs a level 26 entry and cancels with CORE_E04114.
     */
    private void verificarTamanhoCampo(String entidade, String campo, String descricaoCampo, String nomeCampo, String valor, Ocorrencia ocorrencia) throws Exception {
        int tamanho;
        int tamanhoMaximo;

        if (StringUtils.getEmptyAsNull(valor) != null) {
            tamanho = valor.length();
            tamanhoMaximo = DataDictionaryUtils.getFieldMetadata(entidade, campo).getSize();
            if (tamanho > tamanhoMaximo) {
                String msg = String.format("Verifique a configuração do arquivo de retorno:\n" + "%s valor muito grande para a coluna. Nome do Campo: %s. (Tamanho: %d, Máximo: %d).",
                        descricaoCampo,
                        nomeCampo,
                        tamanho,
                        tamanhoMaximo);
                logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
                throw (CancelException) SKError.registry(TSLevel.ERROR, "CORE_E04114", new CancelException(msg));
            }
        }
    }

    /**
     * Only logs at level 26 and returns. The caller decides whether to go on.
     */
    private void gravarErroCampo(String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
        String msg;
        //Campo com problema. O processamento continua pois esse erro apenas grava no log
        msg = String.format("%s inexistente ou sem informação. Nome do Campo: %s. Linha: %d.", descricaoCampo, campo, ocorrencia.getNroLinha());
        logEntryList.add(new LogEntry(26).oco(ocorrencia).msg(msg));
    }

    private class CancelException extends Exception {
        public CancelException(String msg) {
            super(msg);
        }
    }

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

        /**
         * inicio is 1-based and fim is inclusive. For example, inicio 3 and fim 5 on "ABCDEFG"
         * compare against "CDE". Both bounds are clamped to the line length, so a short line
         * compares against a shorter or empty slice instead of throwing.
         */
        public boolean estaContido(String linha) {
            return this.conteudo != null && linha != null &&
                    this.conteudo.equals(linha.substring(
                            Math.min(Math.max(0, this.inicio - 1), linha.length()),
                            Math.min(this.fim, linha.length())));
        }
    }

    private void gravaErroConversao(String campo, String nomeCampo, Ocorrencia ocorrencia) throws Exception {
        String msg = String.format("%s com erro de conversão. Nome do Campo: %s", campo, nomeCampo);
        logEntryList.add(new LogEntry(27).oco(ocorrencia).msg(msg));
    }

    /**
     * The text is an integer amount in hundredths. For example, "12345" becomes 123.45: it is
     * divided by 100 with 64-digit precision and then rounded to 2 places. If parsing fails, a
     * level 27 entry is logged and null is returned.
     */
    private BigDecimal getValueMapBigDecimalFloat(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;

        if (map != null && map.get(campo) != null) {

            try {
                return BigDecimalUtil.getRounded(
                        BigDecimalUtil.valueOf(map.get(campo)).divide(
                                BigDecimalUtil.valueOf(100L),
                                new MathContext(64, RoundingMode.HALF_UP)
                        ),
                        2);
            } catch (Exception e) {
                this.gravaErroConversao(campo, campo, ocorrencia);
            }

        }

        return result;
    }

    /**
     * Returns the trimmed value, or null when the map or the key is missing. An empty value stays
     * empty.
     */
    private String getValueMapString(Map<String, String> map, String campo) {
        String result = null;

        if (map == null) {
            return result;
        }

        if (map.get(campo) != null) {
            return map.get(campo).trim();
        }

        return result;
    }

    private Timestamp getValueMapTimeStamp(Map<String, String> map, String campo, Ocorrencia ocorrencia) throws Exception {
        Timestamp result = null;

        if (map == null) {
            return result;
        }

        if (map.get(campo) == null) {
            return result;
        }

        String sdata = map.get(campo).trim();

        if (StringUtils.getEmptyAsNull(sdata) == null) {
            return result;
        }

        // An all-zero date means no date. It returns null without logging a conversion error.
        if (StringUtils.containsOnlyZeros(sdata)) {
            return result;
        }

        try {
            // Expects six digits: day, month and a two-digit year.
            result = TimeUtils.toTimestamp(sdata, "ddMMyy");
        } catch (Exception e) {
            this.gravaErroConversao(campo, campo, ocorrencia);
        }

        return result;
    }

    /**
     * When ocorrencia is null, the parameters fall back to NUFIN 0, a single-space code, a
     * placeholder description and line 0.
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
        // An explicit nufinLog overrides the NUFIN taken from the occurrence.
        if (nufinLog != null) {
            nuFin = nufinLog;
        }


        deleteLog.setNamedParameter("NUFIN", nuFin);
        deleteLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
        // Every row written in this run shares the same dataHoraAlteracao timestamp.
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

    /**
     * Returns the first Identificador for which equals(linha) holds, or null.
     */
    private Identificador getIdentificador(String linha) {
        Iterator<Identificador> iterator = identificadores.iterator();
        while (iterator.hasNext()) {
            Identificador identificador = iterator.next();
            Iterator campos = identificador.camposIdentificadores.iterator();
            while (campos.hasNext()) {
                CampoIdentificador identificador1 = (CampoIdentificador) campos.next();
            }
            if (identificador.equals(linha)) {
                return identificador;
            }
        }
        return null;
    }
}
