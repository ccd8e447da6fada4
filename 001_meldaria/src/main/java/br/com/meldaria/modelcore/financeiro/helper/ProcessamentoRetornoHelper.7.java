package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/*
 * Processes bank return files: posts settlements (baixas) to financial titles,
 * to bank movements and to correspondent-bank titles, and logs the outcome.
 */
public class ProcessamentoRetornoHelper {

    private Collection<LogEntry> logEntryList;
    private Map<String, String> mapDeCampos;
    private boolean paramConciliaMovimentoBancario;
    private boolean isFebraban;
    private boolean possuiErro;
    private boolean isBaixaPolic;
    private BigDecimal paramTopBaixaPag;
    private BigDecimal paramTopBaixaRec;
    private BigDecimal codUsuarioLogado;
    private EntityFacade dwfEntityFacade;
    private Timestamp dataHoraAlteracao;
    private int quantidadeTitulos;

    /**
     * Settles every open title sharing the file's nosso número against a single new bank movement.
     * Missing dates stop the occurrence with a code 30 entry and set possuiErro before anything is
     * created.
     */
    private void baixar2(BigDecimal nuFin, ProcessamentoRetornoHelper.Ocorrencia ocorrencia) throws Exception {
        BigDecimal banco = BigDecimal.ZERO;
        BigDecimal topBaixa = null;
        BigDecimal nuBco = null;
        BigDecimal valorBaixa = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
        Timestamp dhTop = null;
        Timestamp dataBaixa = getDataBaixa(ocorrencia);
        Timestamp dataCredito = getDataCredito(ocorrencia);

        try {
            // An unparsable BANCO is logged and leaves banco at zero, and processing continues
            // with that value.
            banco = BigDecimalUtil.valueOf(this.mapDeCampos.get("BANCO"));
        } catch (NumberFormatException nfe) {
            this.gravaErroConversao("Banco", "Banco", ocorrencia);
        }

        if (dataBaixa == null) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), this.mapDeCampos.get("NOSSONUMERO"));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(30)).oco(ocorrencia).msg(msg).getCamposMap());
            this.possuiErro = true;
        } else if (this.paramConciliaMovimentoBancario && dataCredito == null) {
            String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), this.mapDeCampos.get("NOSSONUMERO"));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(30)).oco(ocorrencia).msg(msg).getCamposMap());
            this.possuiErro = true;
        } else {
            DynamicVO financeiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin});
            // A payable (RECDESP -1) uses the payable TOP only when that parameter is set and
            // non-zero. Everything else falls back to the receivable TOP.
            if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(this.paramTopBaixaPag).intValue() != 0) {
                topBaixa = this.paramTopBaixaPag;
            } else {
                topBaixa = this.paramTopBaixaRec;
            }
            dhTop = this.getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);
            DynamicVO movimentoBancarioVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
            BigDecimal codContaBaixa = this.getCodContaBaixa(financeiroVO);
            // The title's own settlement account takes precedence. The account derived from the
            // bank code is used only when the title has none.
            BigDecimal codCtaBcoInt = codContaBaixa == null ? this.getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;
            movimentoBancarioVO.setProperty("CODLANC", this.getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia));
            movimentoBancarioVO.setProperty("DTLANC", dataBaixa);
            movimentoBancarioVO.setProperty("DTALTER", this.dataHoraAlteracao);
            movimentoBancarioVO.setProperty("VLRLANC", valorBaixa);
            movimentoBancarioVO.setProperty("CODTIPOPER", topBaixa);
            movimentoBancarioVO.setProperty("DHTIPOPER", dhTop);
            movimentoBancarioVO.setProperty("CODCTABCOINT", codCtaBcoInt);
            movimentoBancarioVO.setProperty("NUMDOC", financeiroVO.asBigDecimal("NUMNOTA"));
            movimentoBancarioVO.setProperty("ORIGMOV", "F");
            movimentoBancarioVO.setProperty("HISTORICO", financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
            movimentoBancarioVO.setProperty("RECDESP", financeiroVO.asBigDecimal("RECDESP"));
            // The movement is marked reconciled when either the parameter or the occurrence asks
            // for it, and the credit date then becomes the reconciliation date.
            if (!this.paramConciliaMovimentoBancario && !ocorrencia.isConciliar()) {
                movimentoBancarioVO.setProperty("CONCILIADO", "N");
                movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
            } else {
                movimentoBancarioVO.setProperty("CONCILIADO", "S");
                movimentoBancarioVO.setProperty("DHCONCILIACAO", dataCredito);
            }

            nuBco = ((DynamicVO)this.dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO)movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
            Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND this.DHBAIXA IS NULL", new Object[]{this.mapDeCampos.get("NOSSONUMERO")}));
            // Titles are written only when the number of open titles with this nosso número equals
            // quantidadeTitulos. On a mismatch a code 17 entry is logged and no title is changed,
            // although the bank movement above has already been created.
            if (financeiros.size() != this.quantidadeTitulos) {
                String msg = String.format("ERRO: NOSSO NÚMERO=%s, V.BAIXA=%s, Nenhum título baixado.", this.mapDeCampos.get("NOSSONUMERO"), valorBaixa);
                this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(17)).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(this.mapDeCampos.get("CONTADIGITO")));
            } else if (!financeiros.isEmpty()) {
                Iterator<?> ite = financeiros.iterator();

                while(ite.hasNext()) {
                    PersistentLocalEntity persistentFianceiroEntity = (PersistentLocalEntity)ite.next();
                    DynamicVO financeiroPersistentVO = (DynamicVO)persistentFianceiroEntity.getValueObject();
                    // Each title is settled at its own net value, not at the file value: VLRDESDOB
                    // 100.00 with CARTAODESC 2.50 gives VLRBAIXA 97.50, and a null in either is
                    // read as zero. The log line below still reports the file's valorBaixa.
                    financeiroPersistentVO.setProperty("VLRBAIXA", BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("VLRDESDOB")).subtract(BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("CARTAODESC"))));
                    financeiroPersistentVO.setProperty("VLRJURO", BigDecimal.ZERO);
                    financeiroPersistentVO.setProperty("VLRDESC", BigDecimal.ZERO);
                    financeiroPersistentVO.setProperty("VLRMULTA", BigDecimal.ZERO);
                    financeiroPersistentVO.setProperty("DHBAIXA", dataBaixa);
                    financeiroPersistentVO.setProperty("CODTIPOPERBAIXA", topBaixa);
                    financeiroPersistentVO.setProperty("DHTIPOPERBAIXA", dhTop);
                    financeiroPersistentVO.setProperty("NUBCO", nuBco);
                    financeiroPersistentVO.setProperty("CODUSUBAIXA", this.codUsuarioLogado);
                    financeiroPersistentVO.setProperty("CODEMPBAIXA", financeiroPersistentVO.asBigDecimal("CODEMP"));
                    financeiroPersistentVO.setProperty("DTALTER", this.dataHoraAlteracao);
                    // The last argument is true only when the title has its own settlement
                    // account.
                    this.persistBaixaFinanceiro(persistentFianceiroEntity, financeiroPersistentVO, codContaBaixa != null);
                    String msg = String.format("TÍTULO BAIXADO: NOSSO NÚMERO=%s, V.BAIXA=%s.", this.mapDeCampos.get("NOSSONUMERO"), valorBaixa.toString());
                    this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(16)).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(this.mapDeCampos.get("CONTADIGITO")));
                }
            }

        }
    }

    /*
     * Saves the title between calls to the session flag procedures, setting the flags
     * to "S" before the update and back to "N" afterwards.
     */
    private void persistBaixaFinanceiro(PersistentLocalEntity persistentFinanceiroEntity, DynamicVO financeiroVO, boolean usaContaBaixa) throws Exception {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        jdbc.openSession();
        CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
        CallableStatement callStpSetUsaContaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
        if (usaContaBaixa) {
            callStpSetUsaContaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
        }

        try {
            callStpSetIgnoreOcorrBaixa.setString(1, "S");
            callStpSetIgnoreOcorrBaixa.execute();
            if (usaContaBaixa) {
                callStpSetUsaContaBaixa.setString(1, "S");
                callStpSetUsaContaBaixa.execute();
            }

            // The session flags are set to "S" before this save and reset to "N" in the finally
            // block, so they do not stay on for later updates when the save throws.
            persistentFinanceiroEntity.setValueObject((EntityVO)financeiroVO);
        } finally {
            callStpSetIgnoreOcorrBaixa.setString(1, "N");
            callStpSetIgnoreOcorrBaixa.execute();
            callStpSetIgnoreOcorrBaixa.close();
            if (usaContaBaixa) {
                callStpSetUsaContaBaixa.setString(1, "N");
                callStpSetUsaContaBaixa.execute();
                callStpSetUsaContaBaixa.close();
            }

        }

    }

    /**
     * Settles one correspondent-bank title with its own bank movement. The values come from the
     * prepared titulo rather than from the file fields.
     */
    private void baixarCorrespondenteBancario(ProcessamentoRetornoHelper.TituloCorrespondenteBancario titulo, ProcessamentoRetornoHelper.Ocorrencia ocorrencia) throws Exception {
        BigDecimal nuBco = null;
        BigDecimal newNuFin = null;
        DynamicVO movimentoBancarioVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
        movimentoBancarioVO.setProperty("CODLANC", titulo.getCodLancBaixa());
        movimentoBancarioVO.setProperty("DTLANC", titulo.getDataBaixa());
        movimentoBancarioVO.setProperty("DTALTER", this.dataHoraAlteracao);
        movimentoBancarioVO.setProperty("VLRLANC", titulo.getValorBaixa());
        movimentoBancarioVO.setProperty("CODTIPOPER", titulo.getTopBaixa());
        movimentoBancarioVO.setProperty("DHTIPOPER", titulo.getDhtop());
        movimentoBancarioVO.setProperty("CODCTABCOINT", titulo.getCodCtaBcoInt());
        movimentoBancarioVO.setProperty("RECDESP", titulo.getRecDesp());
        movimentoBancarioVO.setProperty("NUMDOC", titulo.getNumNota());
        movimentoBancarioVO.setProperty("ORIGMOV", "F");
        movimentoBancarioVO.setProperty("HISTORICO", titulo.getHistorico());
        // Only the parameter decides reconciliation here. The occurrence's own flag is not
        // consulted.
        if (this.paramConciliaMovimentoBancario) {
            movimentoBancarioVO.setProperty("CONCILIADO", "S");
            movimentoBancarioVO.setProperty("DHCONCILIACAO", titulo.getDataCredito());
        } else {
            movimentoBancarioVO.setProperty("CONCILIADO", "N");
            movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
        }

        nuBco = ((DynamicVO)this.dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO)movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
        // Reset on every call and set to true only when the title is paid partially.
        this.isBaixaPolic = false;
        PersistentLocalEntity persistentFinanceiro = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", titulo.getNuFin());
        DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
        // Only titles still open are settled. An already settled title gives a code 31 error and
        // sets possuiErro, except for Febraban files, where it is skipped silently.
        if (financeiroVO.asTimestamp("DHBAIXA") == null) {
            // The title value is replaced by the amount received, so the settled title never
            // carries the unpaid difference.
            financeiroVO.setProperty("VLRDESDOB", titulo.getValorBaixa());
            financeiroVO.setProperty("VLRBAIXA", titulo.getValorBaixa());
            financeiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
            financeiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRMULTANEGOC", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRJURONEGOC", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRMULTALIB", BigDecimal.ZERO);
            financeiroVO.setProperty("VLRJUROLIB", BigDecimal.ZERO);
            BigDecimal valorDiferenca;
            // Partial payment: a title of 150.00 paid with 120.00 gets a new title for the 30.00
            // difference, rounded to 2 decimals. A failure there is logged as code 18 and the
            // settlement goes on, with newNuFin left null.
            if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
                this.isBaixaPolic = true;
                valorDiferenca = titulo.getValorTitulo().subtract(titulo.getValorBaixa());
                valorDiferenca = BigDecimalUtil.getRounded(valorDiferenca, 2);

                try {
                    newNuFin = this.gerarDiferenca(titulo.getNuFin(), valorDiferenca);
                } catch (Exception e) {
                    String msg = String.format("ERRO: NUFIN=%s, %s", titulo.getNuFin().toString(), e.getMessage());
                    this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(18)).oco(ocorrencia).msg(msg).vlrTitulo(titulo.getValorTitulo()).vlrBaixa(titulo.getValorBaixa()).nufin(titulo.getNuFin()));
                }
            }

            financeiroVO.setProperty("CODTIPOPERBAIXA", titulo.getTopBaixa());
            financeiroVO.setProperty("DHTIPOPERBAIXA", titulo.getDhtop());
            financeiroVO.setProperty("DHBAIXA", titulo.getDataBaixa());
            financeiroVO.setProperty("NUBCO", nuBco);
            financeiroVO.setProperty("NUFIN", titulo.getNuFin());
            // NOSSONUM is overwritten with the value read from the file.
            financeiroVO.setProperty("NOSSONUM", this.mapDeCampos.get("NOSSONUMERO"));
            financeiroVO.setProperty("DTALTER", this.dataHoraAlteracao);
            this.persistBaixaFinanceiro(persistentFinanceiro, financeiroVO, false);
            // Success and difference-title entries are written only for non-Febraban files.
            if (!this.isFebraban) {
                String strValor = null;
                if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
                    strValor = String.format(", V.ORIGINAL TITULO=%s, V.ATUAL TITULO=%s ", titulo.getValorTitulo().toString(), titulo.getValorBaixa().toString());
                } else {
                    strValor = ", V.TITULO=" + titulo.getValorTitulo();
                }

                BigDecimal nufin = titulo.getNuFin();
                BigDecimal vlrTitulo = titulo.getValorTitulo();
                BigDecimal vlrBaixa = titulo.getValorBaixa();
                // These fields were zeroed above, so the logged discount, interest, fee and fine
                // are always zero here.
                BigDecimal vlrDesc = financeiroVO.asBigDecimalOrZero("VLRDESC");
                BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");
                BigDecimal vlrTxAdm = financeiroVO.asBigDecimalOrZero("CARTAODESC");
                BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");
                String msg = String.format("TÍTULO BAIXADO: NUFIN=%s %s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s.", nufin.toString(), strValor, vlrBaixa.toString(), vlrDesc.toString(), vlrJuro.toString(), vlrTxAdm.toString(), vlrMulta.toString());
                this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(16)).oco(ocorrencia).msg(msg).getCamposMap().nufin(nufin).vlrTitulo(vlrTitulo).vlrBaixa(vlrBaixa).vlrDesc(vlrDesc).vlrJuro(vlrJuro).vlrTxAdm(vlrTxAdm).vlrMulta(vlrMulta));
                // The difference title only exists when gerarDiferenca succeeded
                if (newNuFin != null && titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
                    valorDiferenca = titulo.getValorTitulo().subtract(titulo.getValorBaixa());
                    valorDiferenca = BigDecimalUtil.getRounded(valorDiferenca, 2);
                    msg = String.format("   TÍTULO GERADO : NUFIN=%s NO VALOR DE=%s.'", newNuFin.toString(), valorDiferenca.toString());
                    this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(19)).oco(ocorrencia).msg(msg).nufin(newNuFin).vlrTitulo(valorDiferenca));
                }
            }
        } else if (!this.isFebraban) {
            String msg = String.format("ERRO: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, Nenhum título baixado.", titulo.getNuFin().toString(), StringUtils.getNullAsEmpty(this.mapDeCampos.get("VALORTITULO")), StringUtils.getNullAsEmpty(this.mapDeCampos.get("VALORBAIXA")));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(31)).oco(ocorrencia).msg(msg).getCamposMap().nufin(titulo.getNuFin()));
            this.possuiErro = true;
        }

    }

    private Timestamp getDataHoraTopBaixa(Timestamp dataBaixa, BigDecimal topBaixa, ProcessamentoRetornoHelper.Ocorrencia ocorrencia) throws Exception {
        // Picks the TOP version in force on the settlement date, the one with the latest DHALTER
        // not after dataBaixa. With versions on the 1st and the 10th and a settlement on the 5th,
        // the version from the 1st is chosen.
        FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?) ", new Object[]{topBaixa, dataBaixa});
        finder.setIgnoreEntityCriteria(true);
        Collection<?> topsBaixa = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
        if (!topsBaixa.isEmpty()) {
            return ((DynamicVO)topsBaixa.iterator().next()).asTimestamp("DHALTER");
        } else {
            // When no version qualifies, a code 20 entry is logged and null is returned, so the
            // caller stores a null DHTIPOPER instead of failing.
            String msg = String.format("Não encontramos a TOP \"%d\" ou ela foi cadastrada posterior a \"%s\".", topBaixa.intValue(), TimeUtils.formataDDMMYYYY(dataBaixa));
            this.logEntryList.add((new ProcessamentoRetornoHelper.LogEntry(20)).oco(ocorrencia).msg(msg));
            return null;
        }
    }

    /**
     * An unset or zero parameter returns zero without validation. A non-zero code must exist in
     * HistoricoBancario and its TIPLANC must equal tipo, otherwise CORE_E04112 or CORE_E04113 is
     * raised. tipo 1 is reported as credit and any other value as debit.
     */
    private BigDecimal getCodLancParametro(String parametroJava, String parametroDescricao, int tipo) throws Exception {
        BigDecimal result = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter(parametroJava));
        if (result.intValue() != 0) {
            try {
                DynamicVO historicoBancarioVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{result});
                if (historicoBancarioVO.asInt("TIPLANC") != tipo) {
                    throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04113", new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" deve ser de %s.", parametroDescricao, tipo == 1 ? "Crédito" : "Débito")));
                }
            } catch (FinderException fe) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04112", new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" não existe.", parametroDescricao)));
            }
        }

        return result;
    }
}
