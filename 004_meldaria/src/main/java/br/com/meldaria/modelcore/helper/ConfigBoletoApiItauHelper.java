/*
 * Fills an ApiBoleto with interest, penalty and protest or negativation instructions for the ITAU
 * bank code, reading each value from the current row of the boleto query. Interest and penalty
 * first map a type column to numeric tipo codes, falling back to the partner's rates when the type
 * is absent or unknown. A private helper then derives the start date from DTVENC and a day count
 * clamped to 1–99. Interest dates are written as yyyy-MM-dd and penalty dates as dd.MM.yyyy, so
 * the two helpers are not interchangeable.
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

public class ConfigBoletoApiItauHelper implements IConfigBoletoApiHelper {

    @Override
    public void setInstrucaoTituloVencido(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto) throws SQLException {
        // getBigDecimal is checked first because getInt returns 0 for NULL; only the value 1 turns
        // on protest, and CONTABILIZARDIAS counts as true only when exactly "S".
        if (rsQueGetDadosBoleto.getBigDecimal("INSTRUCAOPROTESTO") != null && rsQueGetDadosBoleto.getInt("INSTRUCAOPROTESTO") == 1) {
            boleto.setInstrucaoProtesto(rsQueGetDadosBoleto.getInt("INSTRUCAOPROTESTO"));
            boleto.setQuantidadeDiasProtesto(rsQueGetDadosBoleto.getInt("DIASPROTESTO"));
            boleto.setContabilizarDias("S".equals(rsQueGetDadosBoleto.getString("CONTABILIZARDIAS")));
        }

        // Negativation is enabled only by the value 2; any other value leaves those fields unset.
        if (rsQueGetDadosBoleto.getBigDecimal("INSTRUCAONEGATIVACAO") != null && rsQueGetDadosBoleto.getInt("INSTRUCAONEGATIVACAO") == 2) {
            boleto.setInstrucaoNegativacao(rsQueGetDadosBoleto.getInt("INSTRUCAONEGATIVACAO"));
            boleto.setQuantidadeDiasNegativacao(rsQueGetDadosBoleto.getInt("DIASPARANEGATIVACAO"));
        }
    }

    @Override
    public void setInstrucaoValorJuro(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.ApiBoleto boleto, DynamicVO parceiroVO) throws SQLException, Exception {
        ApiBancosHelper.JurosMora jurosMora = new ApiBancosHelper.JurosMora();
        String tipoJuros = rsQueGetDadosBoleto.getString("TIPOJUROS");
        tipoJuros = tipoJuros == null ? "" : tipoJuros;
        // Four types carry a rate from VALORJUROS: "V" as a fixed value with tipo 93, and "T",
        // "P", "A" as percentages with tipos 90, 91 and 92; unknown or NULL types fall to the
        // default.
        switch (tipoJuros) {
            case "V": //Fixo
                jurosMora.setTipo(93);
                jurosMora.setValor(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "T": //Percentual ao mês
                jurosMora.setTipo(90);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "P":
                jurosMora.setTipo(91);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "A":
                jurosMora.setTipo(92);
                jurosMora.setPorcentagem(rsQueGetDadosBoleto.getDouble("VALORJUROS"));
                break;
            case "D": //Isento
                jurosMora.setTipo(5);
                jurosMora.setPorcentagem(null);
                jurosMora.setValor(null);
                break;
            default:
                // Partner daily rate rounded to two places times 30, e.g. 0.05 gives 1.50, sent as
                // tipo 90 like case "T".
                BigDecimal juros = BigDecimalUtil.getRounded(ApiBancosHelper.getTaxaDiariaJuros(parceiroVO), 2).multiply(BigDecimalUtil.valueOf(30L));
                if (!BigDecimalUtil.isNullOrZero(juros)) {
                    jurosMora.setTipo(90);
                    jurosMora.setPorcentagem(juros.doubleValue());
                }
        }
        // Called for every type, but setDataJuros returns at once when neither valor nor
        // porcentagem was set, as after "D" or a zero fallback rate.
        setDataJuros(rsQueGetDadosBoleto, jurosMora);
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
                // The exempt penalty uses tipo 3 here, unlike the exempt interest code 5.
                multa.setTipo(3);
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

    private static void setDataJuros(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.JurosMora jurosMora) throws SQLException {
        if (jurosMora.getValor() == null && jurosMora.getPorcentagem() == null) return;

        Timestamp dtTimeVencimento = rsQueGetDadosBoleto.getTimestamp("DTVENC");
        if (dtTimeVencimento == null) return;
        LocalDate dtVencimento = dtTimeVencimento.toLocalDateTime().toLocalDate();

        String dataJuro = rsQueGetDadosBoleto.getString("DATAJURO");

        // The count starts at 0; "C" reads DIASJURO, "U" forces 1, and after clamping any other
        // value, or a NULL DIASJURO, ends up as 1. Example: DIASJURO 150 becomes 99, so the date
        // is the due date plus 99 days.
        int qtdDiasJuroPosVcto = 0;
        if ("C".equals(dataJuro)) {
            qtdDiasJuroPosVcto = rsQueGetDadosBoleto.getInt("DIASJURO");
        }
        if ("U".equals(dataJuro)) {
            qtdDiasJuroPosVcto = 1;
        }

        //Máximo 99, mínimo 1 dia
        qtdDiasJuroPosVcto = Math.min(qtdDiasJuroPosVcto, 99);
        qtdDiasJuroPosVcto = Math.max(qtdDiasJuroPosVcto, 1);

        jurosMora.setQtdDiasJuros(qtdDiasJuroPosVcto);
        // LocalDate.toString gives ISO yyyy-MM-dd, not the dd.MM.yyyy used for the penalty.
        jurosMora.setData(dtVencimento.plusDays(qtdDiasJuroPosVcto).toString());
    }

    private static void setDataMulta(ResultSet rsQueGetDadosBoleto, ApiBancosHelper.Multa multa) throws SQLException {
        Timestamp dtTimeVencimento = rsQueGetDadosBoleto.getTimestamp("DTVENC");
        if (dtTimeVencimento == null) return;
        LocalDate dtVencimento = dtTimeVencimento.toLocalDateTime().toLocalDate();

        String dataMulta = rsQueGetDadosBoleto.getString("DATAMULTA");

        // Starts at one day; "C" uses DIASMULTA, then the clamp keeps the result in 1..99, so a
        // DIASMULTA of 0 or NULL still yields the day after the due date.
        int qtdDiasMultaPosVcto = 1;
        if ("C".equals(dataMulta)) {
            qtdDiasMultaPosVcto = rsQueGetDadosBoleto.getInt("DIASMULTA");
        }

        //Máximo 99
        qtdDiasMultaPosVcto = Math.min(qtdDiasMultaPosVcto, 99);
        //Mínimo 1
        qtdDiasMultaPosVcto = Math.max(qtdDiasMultaPosVcto, 1);

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        String dtVencimentoMulta = dtVencimento.plusDays(qtdDiasMultaPosVcto).format(dateTimeFormatter);
        multa.setQtdDiasMulta(qtdDiasMultaPosVcto);
        multa.setData(dtVencimentoMulta);
    }
}
