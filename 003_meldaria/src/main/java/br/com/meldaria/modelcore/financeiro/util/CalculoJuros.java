/*
 * Computes late-payment interest and fines for a financial title, plus Price-system installments,
 * compound interest and present value. The title-based overloads first look for rates on the
 * partner attached to the title and fall back to system parameters when the partner has none. They
 * then take the delay from getDiasDeAtraso and pass plain numbers to the pure formula methods.
 * Rates are percentages per period, except in the BigDecimal Price overload, which takes a
 * fraction.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalculoJuros {

	/**
	 * Precisão de 64 dígitos com arredondamento HALF_UP usada nos cálculos com BigDecimal
	 */
	
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    
    public static double calculaJuros(DynamicVO tituloVO) throws Exception { 
        return calculaJuros(tituloVO, tituloVO.asDouble("VLRDESDOB"));
    }

    public static double calculaJuros(DynamicVO tituloVO, double valorBase) throws Exception { 
        return calculaJuros(tituloVO, valorBase, null);
    }

    public static double calculaJuros(DynamicVO tituloVO, double valorBase, Timestamp dtBaixa) throws Exception {
        DynamicVO parceiroVO = tituloVO.asDymamicVO("Parceiro");
        
        BigDecimal taxaDiariaJuros = null;
        boolean jurosSimples = false;
        
        // A partner rate takes precedence, and its TIPJURO of S selects simple interest while any
        // other value selects compound. Without a partner rate, both the rate and the type come
        // from the finance parameters.
        if(parceiroVO.asBigDecimal("PERCJURO") != null) {
            taxaDiariaJuros = parceiroVO.asBigDecimal("PERCJURO");
            jurosSimples = "S".equals(parceiroVO.asString("TIPJURO"));
        } else {
            taxaDiariaJuros = (BigDecimal)MGEFinParameter.getParameter("taxa.diaria.juros.atraso");
            jurosSimples = (Boolean)MGEFinParameter.getParameter("calculo.juros.simples"); 
        }
        
        // Uses the default grace-period handling, so a payment still within grace gives zero days
        // and therefore zero interest.
        int diasDeAtraso = getDiasDeAtraso(tituloVO, dtBaixa);

        return calculaJuros(valorBase, diasDeAtraso, taxaDiariaJuros.doubleValue(), jurosSimples);
    }

    public static double calculaJuros(double valorDesdob, int diasDeAtraso, double taxaDiariaJuros, boolean jurosSimples) throws Exception {
    	// 0 = juros simples, 1 = juros compostos
    	return calculaJuros(valorDesdob, diasDeAtraso, taxaDiariaJuros, jurosSimples ? 0 : 1);
    }
    
    /**
     * Example with 1000, 10 days and 0.1% a day: simple gives 1000 * (0.1 * 10) / 100 = 10, and
     * compound gives 1.001^10 * 1000 - 1000, about 10.05. Any tipoJuros other than 0 or 1 is
     * rejected.
     */
    public static double calculaJuros(double valorDesdob, int diasDeAtraso, double taxaDiariaJuros, int tipoJuros) throws Exception {
        double valorJuros=0;
        switch (tipoJuros){
            case 0:
                valorJuros = valorDesdob * ((taxaDiariaJuros * diasDeAtraso) / 100);
                break;
            case 1:
                valorJuros = (Math.pow(((1 + (taxaDiariaJuros / 100))), diasDeAtraso) * valorDesdob) - valorDesdob;
                break;
            default:
                throw new IllegalArgumentException("Tipo de juros inválido!");                
        }
        return valorJuros;
    }

    public static double calculaMulta(DynamicVO tituloVO) throws Exception {        
        return calculaMulta(tituloVO, tituloVO.asBigDecimal("VLRDESDOB"), null);
    }

    public static double calculaMulta(DynamicVO tituloVO, double valorBase, Timestamp dtBaixa) throws Exception {
        return calculaMulta(tituloVO, BigDecimalUtil.valueOf(valorBase), dtBaixa);
    }
    
    public static double calculaMulta(DynamicVO tituloVO, BigDecimal valorBase, Timestamp dtBaixa) throws Exception {
        double valorMulta = 0; 
        double taxaMulta = 0;

        // Two grace settings apply: this core parameter gates the fine, while getDiasDeAtraso also
        // adds the finance grace parameter to the due date.
        int diasJuro = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("fin.dias.carencia.calc.juro")).intValue();
        int diasDeAtraso = getDiasDeAtraso(tituloVO, dtBaixa);

        DynamicVO parceiroVO = tituloVO.asDymamicVO("Parceiro");

        if(parceiroVO.asBigDecimal("PERCMULTA") != null) {
            taxaMulta = parceiroVO.asDouble("PERCMULTA");
        } else {
            taxaMulta = BigDecimalUtil.getValueOrZero((BigDecimal)MGEFinParameter.getParameter("percentual.multa")).doubleValue();
        }

        // The fine is a one-off percentage of the base, not scaled by days: 1000 at 2% gives 20.00
        // after rounding to two places. A zero rate falls back to the fine amount stored on the
        // title itself.
        if((diasDeAtraso > 0) && (diasDeAtraso > diasJuro)) {
            if(taxaMulta != 0) {
                valorMulta = BigDecimalUtil.getRoundedDouble(BigDecimalUtil.getValueOrZero(valorBase).doubleValue() * (taxaMulta/100), 2);
            } else {
            	valorMulta = tituloVO.asDouble("VLRMULTA");
            }
        }

        return valorMulta;
    }
    
    public static int getDiasDeAtraso(DynamicVO tituloVO) throws Exception {
        return getDiasDeAtraso(tituloVO, null);
    }

    public static int getDiasDeAtraso(DynamicVO tituloVO, Timestamp dtBaixa) throws Exception {
        return getDiasDeAtraso(tituloVO, dtBaixa, true);
    }
    
    public static int getDiasDeAtraso(DynamicVO tituloVO, Timestamp dtBaixa, boolean considerarCarencia) throws Exception {
        Timestamp dtVcto = tituloVO.asTimestamp("DTVENC");
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(dtVcto.getTime());
        
        if(considerarCarencia) {
            BigDecimal diasCarencia = (BigDecimal)MGEFinParameter.getParameter("dias.carencia.calculo.juros.multa");
            cal.add(Calendar.DAY_OF_MONTH, diasCarencia.intValue());
        }
        
        Timestamp hoje = (dtBaixa != null ? dtBaixa : new Timestamp(TimeUtils.getToday()));
        
        // Grace only decides whether there is a delay at all. Once the shifted date falls before
        // hoje, the difference is taken from the original due date. So a title due on the 1st with
        // 3 grace days and paid on the 10th counts from the 1st, not the 4th.
        return (cal.getTime().after(hoje) || cal.getTime().equals(hoje) ? 0 : TimeUtils.getDifference(hoje, dtVcto));
    }
    /**
     * Calcula os juros compostos sobre o valor informado.
     * @param valor - Valor inicial
     * @param taxa - Taxa de juros percentual por período
     * @param qtdParcelas - Quantidade de períodos
     * @return valor dos juros calculados
     */
    public static double getJurosComposto( double valor, double taxa, int qtdParcelas) {
        // Example: 1000 at 1% over 2 periods gives 1.01^2 - 1 = 0.0201, so 20.1 of interest.
        double tx = Math.pow(((taxa/100) + 1), qtdParcelas) - 1;
        return tx * valor;
    }
    
    public static double getValorPrestacaoSistemaPrice(double valorBase, int qtdPeriodos, double taxaPeriodo) {
    	return getValorPrestacaoSistemaPrice(valorBase, qtdPeriodos, taxaPeriodo, false);
    }
    
    /**
     * Price formula PMT = PV * i * (1+i)^n / ((1+i)^n - 1), with i converted from percent. With
     * temEntrada the result is further divided by (1+i): 1000 over 2 periods at 10% gives 576.19,
     * or 523.81 with entrada. A rate of zero or less splits the base evenly.
     */
    public static double getValorPrestacaoSistemaPrice(double valorBase, int qtdPeriodos, double taxaPeriodo, boolean temEntrada) {
    	taxaPeriodo = taxaPeriodo / 100;
    	double entrada = temEntrada ? (1 + taxaPeriodo) : 1;
    	
    	return Math.abs(taxaPeriodo <= 0 ? valorBase/qtdPeriodos : 
    		valorBase * taxaPeriodo * Math.pow(1 + taxaPeriodo, qtdPeriodos) / ((Math.pow(1 + taxaPeriodo, qtdPeriodos) -1 )*entrada));
    }	
    
    /**
     * Same Price formula at 64-digit precision, applied to what remains after subtracting the down
     * payment. Here taxaPeriodo is a fraction (0.10 for 10%), and qtdPeriodos is truncated to an
     * int for the power.
     */
    public static BigDecimal getValorPrestacaoSistemaPrice(BigDecimal valorVista, BigDecimal valorEntrada, BigDecimal qtdPeriodos, BigDecimal taxaPeriodo) {
    	BigDecimal valorBase = valorVista.subtract(valorEntrada);

    	if(taxaPeriodo.doubleValue() <= 0) {
    		return valorBase.divide(qtdPeriodos, MATH_CTX);
    	}
    	
    	BigDecimal totalTaxa = BigDecimal.ONE.add(taxaPeriodo).pow(qtdPeriodos.intValue(), MATH_CTX);
    		
    	BigDecimal dividendo   = valorBase.multiply(taxaPeriodo, MATH_CTX).multiply(totalTaxa, MATH_CTX);
    	BigDecimal divisor     = totalTaxa.subtract(BigDecimal.ONE);

    	return dividendo.divide(divisor, MATH_CTX);
    }
    
	public static void main(String[] args) {
		System.out.println(getJurosComposto(1500,1,32));
	}

	   /**
     * @param rate - Taxa de juros percentual por período
     * @param period - Quantidade de períodos
     * @param futureValue - Valor futuro
     * @return valor presente
     */
    public static double presentValue( double rate, int period, double futureValue){
        if( rate <= -1.0 ){
            throw new IllegalArgumentException("O 'rate' deve ser maior que -1.0");
        }

        // Discounts by the percentage rate over the given periods: 121 at 10% over 2 periods gives
        // 121 / 1.21 = 100.
        return futureValue / Math.pow((1 + (rate/100)), period);

    }
}
