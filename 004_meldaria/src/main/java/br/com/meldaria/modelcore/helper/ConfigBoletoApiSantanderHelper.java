/*
 * Fills an ApiBoleto with overdue-title, protest, interest and penalty instructions for the
 * SANTANDER bank code from the current row of the boleto query. It accepts fewer type codes than
 * the other implementations: interest only "T" and "D", penalty only "D" and "P", and every other
 * value, NULL included, takes the partner-rate fallback. The penalty date always lands one day
 * past the configured count.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class ConfigBoletoApiSantanderHelper implements IConfigBoletoApiHelper {

    @Override
    public void setInstrucaoTituloVencido(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto) throws SQLException {
        // Only an exact "S" enables the receipt limit; a NULL RECEBIMENTODIAS becomes 0.
        if (rsQueGetDadosBoleto.getString("ACEITATITULOVENCIDO") != null && "S".equals(rsQueGetDadosBoleto.getString("ACEITATITULOVENCIDO"))) {
            boleto.setNumeroDiasLimiteRecebimento(BigDecimalUtil.getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("RECEBIMENTODIAS")).intValue());
        }

        // Set unconditionally, so a NULL INSTRUCAOPROTESTO is sent as 0; the day count and
        // CONTABILIZARDIAS are added only when it equals 1.
        boleto.setInstrucaoProtesto(rsQueGetDadosBoleto.getInt("INSTRUCAOPROTESTO"));
        if (rsQueGetDadosBoleto.getBigDecimal("INSTRUCAOPROTESTO") != null && rsQueGetDadosBoleto.getInt("INSTRUCAOPROTESTO") == 1) {
            boleto.setQuantidadeDiasProtesto(rsQueGetDadosBoleto.getInt("DIASPROTESTO"));
            boleto.setContabilizarDias("S".equals(rsQueGetDadosBoleto.getString("CONTABILIZARDIAS")));
        }
    }

    @Override
    public void setInstrucaoValorJuro(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto, DynamicVO parceiroVO) throws SQLException, Exception {
        ApiBancosHelper.JurosMora jurosMora = new ApiBancosHelper.JurosMora();
        String tipoJuros = rsQueGetDadosBoleto.getString("TIPOJUROS");
        tipoJuros = tipoJuros == null ? "" : tipoJuros;
        switch (tipoJuros) {
            case "T": //Percentual ao mês
                jurosMora.setTipo(2);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "D": //Isento
                jurosMora.setTipo(0);
                jurosMora.setPorcentagem(null);
                jurosMora.setValor(null);
                break;
            default:
                // Partner daily rate rounded to two places times 30, e.g. 0.02 gives 0.60; a zero
                // result leaves jurosMora with no type or rate. A "V" type is not matched above,
                // so it also takes this branch.
                BigDecimal juros = BigDecimalUtil.getRounded(ApiBancosHelper.getTaxaDiariaJuros(parceiroVO), 2).multiply(BigDecimalUtil.valueOf(30L));
                if (!BigDecimalUtil.isNullOrZero(juros)) {
                    jurosMora.setTipo(2);
                    jurosMora.setPorcentagem(juros.doubleValue());
                }
        }
        boleto.setJurosMora(jurosMora);
    }

    @Override
    public void setInstrucaoValorMulta(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto, DynamicVO parceiroVO) throws SQLException, Exception {
        ApiBancosHelper.Multa multa = new ApiBancosHelper.Multa();
        boolean isPutDtMulta = false;
        String tipoMulta = rsQueGetDadosBoleto.getString("TIPOMULTA");
        tipoMulta = tipoMulta == null ? "" : tipoMulta;
        switch (tipoMulta) {
            case "D": //Isento
                multa.setTipo(0);
                multa.setPorcentagem(null);
                multa.setValor(null);
                break;
            case "P": //Percentual
                multa.setTipo(2);
                multa.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORMULTA"));
                isPutDtMulta = true;
                break;
            // A "V" type also takes this branch, so it gets the partner rate, or no penalty at all
            // when that rate is zero.
            default:
                BigDecimal taxaMulta = BigDecimalUtil.getRounded(BaixaHelper.getTaxaMulta(parceiroVO), 2);
                if (!BigDecimalUtil.isNullOrZero(taxaMulta)) {
                    multa.setTipo(2);
                    multa.setPorcentagem(taxaMulta.doubleValue());
                    isPutDtMulta = true;
                }
        }
        if (isPutDtMulta) {
            setDataMulta(rsQueGetDadosBoleto, multa);
        }
        boleto.setMulta(multa);
    }

    private static void setDataMulta(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.Multa multa) throws SQLException {
        Timestamp dtTimeVencimento = rsQueGetDadosBoleto.getTimestamp("DTVENC");
        if (dtTimeVencimento == null) return;
        LocalDate dtVencimento = dtTimeVencimento.toLocalDateTime().toLocalDate();

        String dataMulta = rsQueGetDadosBoleto.getString("DATAMULTA");

        // The count starts at 0, and only DATAMULTA "C" reads DIASMULTA, with no clamping.
        int qtdDiasMultaPosVcto = 0;
        if ("C".equals(dataMulta)) {
            qtdDiasMultaPosVcto = rsQueGetDadosBoleto.getInt("DIASMULTA");
        }

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        // The extra day goes into the date but not into the stored count: with DIASMULTA 5 the
        // date is the due date plus 6 days while setQtdDiasMulta gets 5; without "C" the date is
        // the day after the due date and the count is 0.
        String dtVencimentoMulta = dtVencimento.plusDays(qtdDiasMultaPosVcto).plusDays(1).format(dateTimeFormatter);
        multa.setQtdDiasMulta(qtdDiasMultaPosVcto);
        multa.setData(dtVencimentoMulta);
    }
}
