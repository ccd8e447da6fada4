package br.com.meldaria.modelcore.kardex;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ValorUnitarioFormatter {

	private DecimalFormat valorUnitarioFormat;
	
	private static final int UNITARIO_CHEIO = 0;
	private static final int UNITARIO_ARREDONDA = 1;
	private static final int UNITARIO_TRUNCA = 2;

	private ValorUnitarioFormatter() {
		// Construtor privado; instâncias são criadas por getFormatter
	}
	
	/**
	 * Mask is "#,##0." plus one zero per decimal place, e.g. 4 places gives "#,##0.0000". Type 0
	 * takes its places from com.decimais.custo, any other type from the rounding/truncating
	 * parameter.
	 */
	public static ValorUnitarioFormatter getFormatter() throws Exception {	
		StringBuilder mascaraDecimal = new StringBuilder("#,##0.");
		int numeroCasasDecimais = 2;
	
		int tipoArredTrunc = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.arred.trunc.unitario.kardex")).intValue();
		if(tipoArredTrunc == UNITARIO_CHEIO) {
			//mostra o valor cheio, com todas as casas decimais do campo
			numeroCasasDecimais = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
		} else {
			//mostra no excel com casas decimais do parâmetro 'com.casas.decimias.arredondar.truncar.unitario.kardex', e com arredondamento ou truncamento
			numeroCasasDecimais = ((BigDecimal) MGECoreParameter.getParameter("com.casas.decimias.arredondar.truncar.unitario.kardex")).intValue();
		}
		
		for(int i = 0; i < numeroCasasDecimais; i++) {
			mascaraDecimal.append("0");
		}
		
		ValorUnitarioFormatter utils = new ValorUnitarioFormatter();
		utils.valorUnitarioFormat = new DecimalFormat(mascaraDecimal.toString());
		
		// Only type 2 truncates. Any other value keeps DecimalFormat's default half-even rounding.
		if(tipoArredTrunc == UNITARIO_TRUNCA) {
			//truncando
			utils.valorUnitarioFormat.setRoundingMode(RoundingMode.DOWN);
		}
		
		return utils;
	}
	
	/**
	 * Null in gives null out.
	 */
	public String formataValorUnitario(BigDecimal valorUnitario) {
		if(valorUnitario != null) {
		return valorUnitarioFormat.format(valorUnitario);
		}
		
		return null;
	}
	
	/**
	 * False when any argument is null. Otherwise the unit value is (valorSaldoInicial +
	 * vlrTotalSaldo) / (saldoInicial + saldoQuantidade), with the divisor replaced by 1 when that
	 * sum is zero.
	 */
	public static boolean destacarVlrUnitSaida(BigDecimal valorSaldoInicial, BigDecimal vlrTotalSaldo,
			BigDecimal saldoInicial, BigDecimal saldoQuantidade, BigDecimal valorCustoMedidoAnt) throws Exception {
		
		if (valorSaldoInicial == null || vlrTotalSaldo == null || 
				 saldoInicial == null || saldoQuantidade == null || 
				 valorCustoMedidoAnt == null) {
			return false;
		}
		
		BigDecimal valorUnitarioSaida;
		
		BigDecimal qtdSaldoTotal = saldoInicial.add(saldoQuantidade);
		
		//Principio: fórmula para cálculo do custo médio, replicada do VENDA 
		if(qtdSaldoTotal.compareTo(BigDecimal.ZERO) > 0 && BigDecimalUtil.truncate(qtdSaldoTotal, 3).compareTo(BigDecimal.ZERO) == 0) {
			//aqui o saldo de entrada/saida é muito pequeno, o VENDA não e capaz de pegar o saldo total. como 0.
			//a precisão do VENDA é de 3 casas.
			
			BigDecimal saldoValorTotal = qtdSaldoTotal.multiply(valorCustoMedidoAnt);
			// qtdSaldoTotal × valorCustoMedidoAnt / qtdSaldoTotal is exactly valorCustoMedidoAnt,
			// so this unbounded divide cannot throw. The branch applies to totals like 0.0004,
			// which cut to three places become zero.
			valorUnitarioSaida = saldoValorTotal.divide(qtdSaldoTotal);
		} else {
			valorUnitarioSaida = valorSaldoInicial.add(vlrTotalSaldo)
					.divide(saldoInicial.add(saldoQuantidade).compareTo(BigDecimal.ZERO) == 0  ? BigDecimal.ONE : saldoInicial.add(saldoQuantidade), BigDecimalUtil.MATH_CTX);
		}
		
		
		//Destacar o unitário somente se exsistir valor unitario.
		if( BigDecimal.ZERO.compareTo(valorUnitarioSaida)== 0) {
			return false;
		}
		
		
		//Destacar unitário somente se: valorUnitario es o ultimo custo são diferentes -> (R.:1 e R.:0,99)
		//e somente se: existir a quantidade atual, do saldo anterior mais a do movimento é maior que 0 
		//e o valores unitário são diferentes de zero -> (R.0,05 e R.:0,04)
		
		
		int paramCustoDec = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue(); //custo decimais do parametro (exibicao do Vallor unitário Kardex EXCEFETIVO)
		// E.g. com.decimais.custo of 6 compares at 4 places; a value of 1 gives -1, clamped to 0
		// below.
		int numeroCasasDecimais = paramCustoDec - 2;  //jogamos invariavelmente 2 casas decimais a menos (de acordo com o VENDA)
		
		if(numeroCasasDecimais < 0) {
			// para não dar erro, já que numbers nõo aceita casas decimais negativas.
			numeroCasasDecimais = 0;
		} 
		
		//unitario: maior que zero após o arredondamento
		if( BigDecimal.ZERO.compareTo( BigDecimalUtil.getRounded(valorUnitarioSaida, numeroCasasDecimais))== 0) {
			return false;
		}
		
		//saldo após movimentação: maior que zero após o arredondamento
		if( BigDecimal.ZERO.compareTo( BigDecimalUtil.getRounded(saldoInicial.add(saldoQuantidade), numeroCasasDecimais))>= 0) {
			return false;
		}
				
		//valor unitário atual diferente do valor unitário do Saldo anterior 
		//COM REGRA de exibição quando a casa decimal do parametro for atingida. (controlando arredondamento para exibir ou não os valores)
		if(paramCustoDec > 4 ) {
			//usando a regra sem arredondamento.
			
			BigDecimal result = BigDecimalUtil.getValueOrZero(valorUnitarioSaida).subtract(BigDecimalUtil.getValueOrZero(valorCustoMedidoAnt), BigDecimalUtil.MATH_CTX);
			result = BigDecimalUtil.truncate(result, numeroCasasDecimais);
			return result.compareTo(BigDecimal.ZERO) != 0;
		} else {
			//usando a regra com arredondamento.
			return  BigDecimalUtil.getRounded(valorUnitarioSaida, numeroCasasDecimais)
					.compareTo(BigDecimalUtil.getRounded(valorCustoMedidoAnt, numeroCasasDecimais)) != 0;
			
		}
		
	}

	public String getPattern() {
		return valorUnitarioFormat.toPattern();
	}
}
