package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Turns the fields of a bank return record in mapDeCampos into financial title changes: account
 * lookup, history code, partial settlement split and title creation. processaCamposConta must run
 * before getCodCtaBcoInt, because the latter reads CONTA2 and CONTADIGITO.
 */
public class ProcessamentoRetornoHelper {

    private Map<String, String> mapDeCampos;
    private boolean isFebraban;
    private BigDecimal paramCodTipTitBaixa;
    private BigDecimal paramCodTipTitPendBaixa;
    private BigDecimal paramCodLancBaixaRec;
    private BigDecimal paramCodLancBaixaPag;
    private EntityFacade dwfEntityFacade;
    private Timestamp dataHoraAlteracao;

    private String getRejeicao(String strCodRej, String texto, Ocorrencia ocorrencia) throws Exception {
        // Matches a generic rejection (CODIGO = 0) or one tied to this occurrence's layout,
        // sequence and code. Only the first row is used.
        Collection<?> coll = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "Rejeicao",
                "this.CODREJ = ? AND ((this.CODIGO = 0) OR (this.CODIGO = ? AND this.SEQUENCIA = ? AND this.CODOCORRENCIA = ?))",
                new Object[]{
                        StringUtils.getNullAsEmpty(strCodRej),
                        ocorrencia.getCodigoLayout(),
                        ocorrencia.getSequenciaLayout(),
                        ocorrencia.getCodigo()
                }));
        if (!coll.isEmpty()) {
            DynamicVO vo = (DynamicVO) coll.iterator().next();
            // Each message ends in CRLF so several rejections can be concatenated. An unknown code
            // yields an empty string.
            return strCodRej + "-" + vo.asString("DESCRREJ") + " " + texto + "\r\n";
        }
        return "";
    }

    private void processaCamposConta() {

        // CONTA2 keeps the zeros and the check digit; the agency/account lookup compares against
        // it exactly.
        String conta = StringUtils.getNullAsEmpty(mapDeCampos.get("CONTA")).trim() + StringUtils.getNullAsEmpty(mapDeCampos.get("DIGITODACONTA")).trim();
        mapDeCampos.put("CONTA2", conta);

        // remove os zeros a esquerda da conta
        Pattern p = Pattern.compile("^0*(.*)$");
        Matcher m = p.matcher(conta);

        // The pattern always matches, so the group always holds the rest. An all-zero account
        // becomes empty, which sends getCodCtaBcoInt past the account branch. Example: "00123" +
        // "4" gives CONTA2 "001234" and CONTADIGITO "1234".
        if (m.find()) {
            conta = m.group(1).trim();
        }

        mapDeCampos.put("CONTADIGITO", conta);

    }

    private BigDecimal getCodLancamento(BigDecimal codEmp, int recDesp, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;
        BigDecimal codLanc = null;
        DynamicVO historicoBancarioVO = null;
        DynamicVO empresaFinanceiroVO = null;

        // Payments use the payment parameter only when it is non-zero; otherwise they fall back to
        // the receipt parameter.
        if (recDesp == -1 && BigDecimalUtil.getValueOrZero(this.paramCodLancBaixaPag).intValue() != 0) {
            codLanc = this.paramCodLancBaixaPag;
        } else {
            codLanc = this.paramCodLancBaixaRec;
        }

        // registros ausentes sao tratados como nulos
        try {
            historicoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{codLanc});
        } catch (FinderException e) {
        }

        try {
            empresaFinanceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp});
        } catch (FinderException e) {
        }

        // usa o historico do parametro se o tipo de lancamento confere, senao o das preferencias da empresa
        if (recDesp == -1) {
            // The parameter's history is used only when its TIPLANC matches the direction (-1
            // payment, 1 receipt). Otherwise the company preference applies.
            if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == -1) {
                result = codLanc;
            } else if (empresaFinanceiroVO != null) {
                result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOPAG");
            }
        } else if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == 1) {
            result = codLanc;
        } else if (empresaFinanceiroVO != null) {
            result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOREC");
        }

        // A null or zero result is logged but still returned, so callers can get null. codEmp must
        // be non-null for the message.
        if (BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
            String msg = String.format("Cód. para lançamento bancário não configurado nas preferências da empresa: %d.",
                    Integer.valueOf(codEmp.intValue()));
            new LogEntry(21).oco(ocorrencia).msg(msg).save();
        }

        return result;
    }

    private BigDecimal getCodCtaBcoInt(BigDecimal banco, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        StringBuffer whereConta = new StringBuffer();
        Object[] parametros = null;
        // The client identifier takes priority over the account, and the account over the
        // agreement. The first populated field decides the query.
        if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
            whereConta.append(" this.CODBCO = ? ");
            whereConta.append(" AND (convertToVarchar(this.NUMCLIENTE) = ? OR this.IDCLIENTE = ?) ");
            parametros = new Object[]{mapDeCampos.get("BANCO"), mapDeCampos.get("NUMCLIENTE"), mapDeCampos.get("NUMCLIENTE")};
        } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) != null) {
            // compara com a conta sem zeros a esquerda (LIKE) ou com a conta completa
            whereConta.append(" (RTRIM(this.CODCTABCO) LIKE ? OR RTRIM(this.CODCTABCO) = ?) ");
            // A 'NULL' sentinel in parameters 2 and 3 switches off the agency filter, and a bank
            // of 0 in parameters 4 and 5 switches off the bank filter.
            whereConta.append(" AND ( ? = 'NULL' OR RTRIM(this.CODAGE) LIKE ? ) ");
            whereConta.append(" AND (? = 0 OR this.CODBCO = ?) ");

            parametros = new Object[6];

            // With bank 748 outside FEBRABAN, a trailing % lets the stored account carry extra
            // characters after the zero-stripped number.
            if (!isFebraban && (banco.intValue() == 748)) {
                parametros[0] = mapDeCampos.get("CONTADIGITO") + "%";
            } else {
                parametros[0] = mapDeCampos.get("CONTADIGITO");
            }

            // Independente do banco usado ou se é e não febraban
            parametros[1] = mapDeCampos.get("CONTA2");

            // For bank 409 the `_` matches exactly one extra character after the agency. For 0 or
            // 237 outside FEBRABAN the `%` matches any suffix.
            if (banco.intValue() == 409) {
                parametros[2] = parametros[3] = mapDeCampos.get("AGENCIA") + "_";
            } else if (!isFebraban && (banco.intValue() == 0 || banco.intValue() == 237)) {
                parametros[2] = parametros[3] = mapDeCampos.get("AGENCIA") + "%";
            } else if (!isFebraban && banco.intValue() == 748 &&
                    StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) == null) {
                parametros[3] = "NULL";
                parametros[2] = "NULL";
            } else {
                parametros[2] = parametros[3] = mapDeCampos.get("AGENCIA");
            }

            parametros[5] = banco;
            parametros[4] = banco;

        } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) != null) {

            if (banco.intValue() == 104) {
                // Bank 104 accepts the agreement as stored or followed by exactly one character.
                whereConta.append(" (this.CONVENIO LIKE ? OR this.CONVENIO = ?)");
                whereConta.append(" AND this.CODBCO = " + 104 + "");

                parametros = new Object[]{mapDeCampos.get("CONVENIO").trim() + "_", mapDeCampos.get("CONVENIO").trim()};
            } else {
                whereConta.append(" this.CONVENIO = ? ");
                parametros = new Object[]{mapDeCampos.get("CONVENIO")};
            }
        } else {
            String msg = "Conta bancária não encontrada.";
            new LogEntry(22).oco(ocorrencia).msg(msg).getCamposMap().save();
        }

        // Every branch only considers active accounts with CODMOEDA 0.
        whereConta.append(" AND this.ATIVA = 'S' ");
        whereConta.append(" AND this.CODMOEDA = 0 ");

        FinderWrapper finderConta = new FinderWrapper("ContaBancaria", whereConta.toString(), parametros);
        Collection<?> coll = dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

        if (coll.isEmpty()) {
            if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
                String msg = String.format("Conta bancária não encontrada. Banco: %s, Identificador: %s",
                        mapDeCampos.get("BANCO"), mapDeCampos.get("NUMCLIENTE"));

                new LogEntry(23).oco(ocorrencia).msg(msg).save();
            } else {
                String msg = String.format("Conta bancária não encontrada. Banco: %d, Agência: %s" +
                                (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null ? "" : ", Conta: " + mapDeCampos.get("CONTADIGITO")) +
                                (StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null ? "" : ", Convênio: " + mapDeCampos.get("CONVENIO")),
                        Integer.valueOf(banco.intValue()), mapDeCampos.get("AGENCIA"));

                new LogEntry(23).oco(ocorrencia).msg(msg).save();
            }
        } else {
            // When several accounts match, the first one wins. When none match, ZERO is returned
            // after logging.
            DynamicVO contaVO = (DynamicVO) coll.iterator().next();
            result = contaVO.asBigDecimal("CODCTABCOINT");
        }

        return result;
    }

    private void atualizaVlrDesdob(BigDecimal nuFin, BigDecimal valorBaixa, Ocorrencia ocorrencia) throws Exception {
        // lendo financeiro
        PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFin});
        DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

        // calculando percentual que deve ser mantido no financeiro original
        BigDecimal dobPercentual = BigDecimal.ONE.subtract(valorBaixa.divide(
                financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR")),
                new MathContext(8, RoundingMode.HALF_UP)));

        // realizando divisões proporcionais
        BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
        BigDecimal vlrVendor = financeiroVO.asBigDecimal("VLRVENDOR");
        financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));
        financeiroVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrVendor.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

        // encontrando diferença
        BigDecimal vlrDiferenca = valorBaixa.subtract(financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR")));
        // The whole difference goes into one field: VLRVENDOR when it is positive, otherwise
        // VLRDESDOB.
        if (vlrDiferenca.doubleValue() != 0) {
            // adicionando a diferenca ao campo com valor
            if (financeiroVO.asDouble("VLRVENDOR") > 0) {
                financeiroVO.setProperty("VLRVENDOR", financeiroVO.asBigDecimal("VLRVENDOR").add(vlrDiferenca));
            } else {
                financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimal("VLRDESDOB").add(vlrDiferenca));
            }
        }

        // calculando o valor a ser gerado no novo financeiro
        vlrDesdob = vlrDesdob.subtract(financeiroVO.asBigDecimal("VLRDESDOB"));
        vlrVendor = vlrVendor.subtract(financeiroVO.asBigDecimal("VLRVENDOR"));

        if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0) {
            financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
        }

        // The original is saved before the remainder title is created.
        persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

        // A new title is created only when something is left over. Settling the full amount
        // creates none.
        if (vlrDesdob.doubleValue() > 0 || vlrVendor.doubleValue() > 0) {
            DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

            if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0) {
                newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
            }

            // desmarcando as informacoes de baixa
            newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
            // Settlement fields are reset so the new title is open.
            newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
            newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
            newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);

            // definido os valores a gerar
            newFinanceiroVO.setProperty("VLRVENDOR", vlrVendor);
            newFinanceiroVO.setProperty("VLRDESDOB", vlrDesdob);

            PersistentLocalEntity persistentLocalNewFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO);
            // Re-read after creation to obtain the generated NUFIN.
            newFinanceiroVO = (DynamicVO) persistentLocalNewFinanceiro.getValueObject();

            String msg = String.format("TÍTULO GERADO: NUFIN=%d, V.TITULO=%s", Integer.valueOf(newFinanceiroVO.asBigDecimal("NUFIN").intValue()), vlrDesdob.toString());
            new LogEntry(24).oco(ocorrencia).nufin(newFinanceiroVO.asBigDecimal("NUFIN")).vlrTitulo(vlrDesdob).vlrVendor(vlrVendor).msg(msg).save();

            // Links the original NUFIN to the generated one.
            gravarAcertoOrdemCarga(nuFin, newFinanceiroVO.asBigDecimal("NUFIN"));
        }
    }

    private DynamicVO getCloneFinanceiroVO(DynamicVO financeiroVO) throws Exception {
        DynamicVO newFinanceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
        // Starts from a full copy. Bank, settlement and bank-number fields are then cleared so the
        // copy is not settled.
        ValueObjectManager.getSingleton().copyValueObject(financeiroVO, newFinanceiroVO);

        // campos zerados/nulos
        newFinanceiroVO.setProperty("CODUSUBAIXA", null);
        newFinanceiroVO.setProperty("NUBCO", null);
        newFinanceiroVO.setProperty("DHBAIXA", null);
        newFinanceiroVO.setProperty("NOSSONUM", null);

        // Without clearing the key and references, createEntity would not receive a new NUFIN.
        newFinanceiroVO.clearReferences();
        newFinanceiroVO.setPrimaryKey(null);
        newFinanceiroVO.setProperty("NUFIN", null);

        return newFinanceiroVO;
    }

    private BigDecimal inserirFinanceiro(Ocorrencia ocorrencia) throws Exception {
        Timestamp dataVencimento = TimeUtils.toTimestamp(mapDeCampos.get("DATAVENCIMENTO"), "ddMMyy");
        Timestamp dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
        Timestamp dhAlterTOP = null;
        BigDecimal valorTitulo = BigDecimal.ZERO;
        String numDoc = StringUtils.getNullAsEmpty(String.valueOf(mapDeCampos.get("NUMDOC")) + mapDeCampos.get("COMPLNUMDOC")).trim();

        valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);

        // Picks the operation type version with the latest DHALTER not after the settlement date.
        // If there is none, DHTIPOPER stays null.
        FinderWrapper finderTipoOperacao = new FinderWrapper("TipoOperacao",
                "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = this.CODTIPOPER AND TOP2.DHALTER <= ?)",
                new Object[]{ocorrencia.getCodTipOper(), dataBaixa});

        Collection<?> coll = dwfEntityFacade.findByDynamicFinderAsVO(finderTipoOperacao);
        if (!coll.isEmpty()) {
            DynamicVO topVO = (DynamicVO) coll.iterator().next();
            dhAlterTOP = topVO.asTimestamp("DHALTER");
        }

        PersistentLocalEntity persistentFinanceiro;
        DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

        financeiroVO.setProperty("CODEMP", ocorrencia.getCodEmp());
        financeiroVO.setProperty("NUMNOTA",
                StringUtils.getEmptyAsNull(mapDeCampos.get("NUMERONOTA")) == null ?
                        BigDecimal.ZERO : BigDecimalUtil.valueOf(mapDeCampos.get("NUMERONOTA").trim()));
        financeiroVO.setProperty("DTNEG", dataVencimento);
        financeiroVO.setProperty("DHMOV", dataVencimento);
        financeiroVO.setProperty("DTVENC", dataVencimento);
        financeiroVO.setProperty("CODPARC", ocorrencia.getCodParc());
        financeiroVO.setProperty("CODTIPOPER", ocorrencia.getCodTipOper());
        financeiroVO.setProperty("DHTIPOPER", dhAlterTOP);
        financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
        financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
        financeiroVO.setProperty("VLRDESDOB", valorTitulo);
        // Only "D" marks an expense (-1); any other value, including null, becomes revenue (1).
        financeiroVO.setProperty("RECDESP", "D".equals(mapDeCampos.get("CREDITODEBITO")) ? BigDecimal.ONE.negate() : BigDecimal.ONE);
        financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
        financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
        financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
        // Uses the file's history first, then the document number, then an empty string.
        financeiroVO.setProperty("HISTORICO",
                StringUtils.getEmptyAsNull(mapDeCampos.get("HISTORICO")) != null ?
                        (String) mapDeCampos.get("HISTORICO") : StringUtils.getEmptyAsNull(numDoc) != null ?
                        "Número do Documento: " + numDoc : "");

        persistentFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
        financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

        return financeiroVO.asBigDecimal("NUFIN");
    }

    private void alterarFinanceiro(Ocorrencia ocorrencia) throws Exception {
        PersistentLocalEntity persistentFinanceiroVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{ocorrencia.getNuFin()});
        DynamicVO financeiroVO = (DynamicVO) persistentFinanceiroVO.getValueObject();

        // Only positive codes overwrite; zero or null keep the stored value.
        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodTipTit()).intValue() > 0) {
            financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodCenCus()).intValue() > 0) {
            financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodNat()).intValue() > 0) {
            financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
        }

        persistentFinanceiroVO.setValueObject((EntityVO) financeiroVO);
    }
}
