/*
 * Fills an ApiBancosHelper.ApiBoleto from the current row of a boleto query;
 * IConfigBoletoApiHelper.getInstance returns this implementation for BB. Each of the three methods
 * reads its own columns, builds one instruction object and stores it on the boleto, so they can be
 * called in any order, and none moves the cursor. When the row names no interest or penalty type,
 * the rates come from the partner record instead.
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

public class ConfigBoletoApiBrasilHelper implements IConfigBoletoApiHelper {

    @Override
    public void setInstrucaoTituloVencido(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto) throws SQLException {
        // Any non-null value other than "N" enables the overdue instructions, an empty string
        // included; a NULL column leaves the boleto untouched.
        if (rsQueGetDadosBoleto.getString("ACEITATITULOVENCIDO") != null && !"N".equals(rsQueGetDadosBoleto.getString("ACEITATITULOVENCIDO"))) {
            // A NULL RECEBIMENTODIAS becomes 0 days, and the getInt reads below also yield 0 for
            // NULL, as JDBC defines.
            boleto.setNumeroDiasLimiteRecebimento(BigDecimalUtil.getValueOrZero(rsQueGetDadosBoleto.getBigDecimal("RECEBIMENTODIAS")).intValue());
            boleto.setQuantidadeDiasNegativacao(rsQueGetDadosBoleto.getInt("DIASPARANEGATIVACAO"));
            boleto.setOrgaoNegativador(rsQueGetDadosBoleto.getInt("ORGAONEGATIVADOR"));
            boleto.setQuantidadeDiasProtesto(rsQueGetDadosBoleto.getInt("DIASPROTESTO"));
        }
    }

    @Override
    public void setInstrucaoValorJuro(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto, DynamicVO parceiroVO) throws SQLException, Exception {
        ApiBancosHelper.JurosMora jurosMora = new ApiBancosHelper.JurosMora();
        String tipoJuros = rsQueGetDadosBoleto.getString("TIPOJUROS");
        // Mapping NULL to an empty string keeps the switch from throwing and sends the row to the
        // partner-rate default branch.
        tipoJuros = tipoJuros == null ? "" : tipoJuros;
        switch (tipoJuros) {
            case "V": //Fixo
                jurosMora.setTipo(1);
                jurosMora.setValor(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "T": //Percentual
                jurosMora.setTipo(2);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "D": //Isento
                jurosMora.setTipo(0);
                jurosMora.setPorcentagem(null);
                jurosMora.setValor(null);
                break;
            case "I":
                jurosMora.setTipo(3);
                jurosMora.setPorcentagem(null);
                jurosMora.setValor(null);
                break;
            default:
                // Rounds the partner's daily rate to two places and multiplies by 30, e.g. 0.03
                // per day gives 0.90, sent as a percentage with tipo 2; if the result is zero,
                // jurosMora is stored with nothing set.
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
            case "V": //Fixo
                multa.setTipo(1);
                multa.setValor(rsQueGetDadosBoleto.getDouble("VALORMULTA"));
                isPutDtMulta = true;
                break;
            case "P": //Percentual
                multa.setTipo(2);
                multa.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORMULTA"));
                isPutDtMulta = true;
                break;
            default:
                // Same fallback for the penalty but without the 30-day scaling; a zero rate leaves
                // the Multa empty and skips the date.
                BigDecimal taxaMulta = BigDecimalUtil.getRounded(BaixaHelper.getTaxaMulta(parceiroVO), 2);
                if (!BigDecimalUtil.isNullOrZero(taxaMulta)) {
                    multa.setTipo(2);
                    multa.setPorcentagem(taxaMulta.doubleValue());
                    isPutDtMulta = true;
                }
        }
        // Only branches that carry an amount get a start date; the exempt case stays without one.
        if (isPutDtMulta) {
            setDataMulta(rsQueGetDadosBoleto, multa);
        }
        boleto.setMulta(multa);
    }

    /**
     * Sets the penalty start as due date plus a day count, formatted dd.MM.yyyy; a NULL DTVENC
     * leaves both date and count unset.
     */
    private static void setDataMulta(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.Multa multa) throws SQLException {
        Timestamp dtTimeVencimento = rsQueGetDadosBoleto.getTimestamp("DTVENC");
        if (dtTimeVencimento == null) return;
        LocalDate dtVencimento = dtTimeVencimento.toLocalDateTime().toLocalDate();

        String dataMulta = rsQueGetDadosBoleto.getString("DATAMULTA");

        // Defaults to one day after the due date; only DATAMULTA "C" takes DIASMULTA, which is not
        // clamped, so a NULL column gives 0 and the penalty date equals the due date.
        int qtdDiasMultaPosVcto = 1;
        if ("C".equals(dataMulta)) {
            qtdDiasMultaPosVcto = rsQueGetDadosBoleto.getInt("DIASMULTA");
        }

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        String dtVencimentoMulta = dtVencimento.plusDays(qtdDiasMultaPosVcto).format(dateTimeFormatter);
        multa.setQtdDiasMulta(qtdDiasMultaPosVcto);
        multa.setData(dtVencimentoMulta);
    }
}
