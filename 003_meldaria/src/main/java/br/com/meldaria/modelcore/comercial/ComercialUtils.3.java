package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;

@SuppressWarnings({"unchecked"})
public class ComercialUtils {
	private static MathContext mathCtx;

    public static boolean usaAutalestMP(String usoProd, String reserva)
            throws Exception {
        // Raw material ("M") uses ATUALESTMP only outside a reserve; "D" uses it only when either
        // parameter is enabled.
        if ("M".equals(usoProd) && "N".equals(reserva)) {
            return true;
        } else if ("D".equals(usoProd)) {
            if (MGECoreParameter.getParameterAsBoolean("com.calcular.desconto.indenizacao") || MGECoreParameter.getParameterAsBoolean("com.considerar.atualestmp.produto.kit")) {
                return true;
            }
        }
        return false;
    }
    
    public static void atualizarAtualEstoque(DynamicVO iteVO, DynamicVO cabVO) throws Exception {
		final DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
    	if("R".equals(tipoOperacaoVO.asString("ATUALEST"))){
			iteVO.setProperty("RESERVA", "S");
		} else iteVO.setProperty("RESERVA", "N");
		
		// Deferral comes before every other rule, and RESERVA must already be set above. This test
		// reads ADIARATUALEST with asBoolean and accepts any status except "L", while the
		// third-party deferral below needs "S" and status "P".
		if (tipoOperacaoVO.asBoolean("ADIARATUALEST") && !"L".equals(iteVO.getProperty("STATUSNOTA")) && "N".equals(iteVO.getProperty("RESERVA"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		} else if(usaAutalestMP(iteVO.asString("USOPROD"), iteVO.asString("RESERVA"))) {
			iteVO.setProperty("ATUALESTOQUE", tipoOperacaoVO.asBigDecimalOrZero("ATUALESTMP"));
		} else if ("B".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
		} else if ("N".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimalUtil.ZERO_VALUE);  
		} else if ("E".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
		} else if ("R".equals(tipoOperacaoVO.asString("ATUALEST"))) {
			iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
		}
		
		// Items with USOPROD "S" never move third-party stock, whatever the operation type says.
		if ("N".equals(tipoOperacaoVO.asString("ATUALESTTERC")) || "S".equals(iteVO.getProperty("USOPROD"))) {
			iteVO.setProperty("TERCEIROS", "N");
			iteVO.setProperty("ATUALESTTERC", "N");
		} else if ("P".equals(tipoOperacaoVO.asString("ATUALESTTERC")) || "T".equals(tipoOperacaoVO.asString("ATUALESTTERC"))) {
			if("S".equals(tipoOperacaoVO.asString("ADIARATUALEST")) && "P".equals(iteVO.asString("STATUSNOTA")) && "N".equals(iteVO.asString("RESERVA"))){
				iteVO.setProperty("TERCEIROS", "N");
				iteVO.setProperty("ATUALESTTERC", "N");
			} else{
				iteVO.setProperty("TERCEIROS", "S");
				iteVO.setProperty("ATUALESTTERC", tipoOperacaoVO.asString("ATUALESTTERC"));
			}
		} else if(adiarAtualizacaoEstoque(iteVO, tipoOperacaoVO)){
			iteVO.setProperty("TERCEIROS", "N");
			iteVO.setProperty("ATUALESTTERC", "N");
		}else {
			preparaAtualizaoEstoqueTerceirosItemNota(iteVO, cabVO.asBigDecimal("CODPARC"), tipoOperacaoVO.asString("ATUALESTTERC"), EntityFacadeFactory.getDWFFacade());
		}
	}
    
	private static boolean adiarAtualizacaoEstoque(DynamicVO itemVO, DynamicVO topVO){
		if("S".equals(topVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"))){
			return true;
		}else{
			return false;
		}
	}

    public static void atualizarMovimentoEPI(ParametrosEPI params) throws Exception {
		/* excluir todos os MovimentoEpi antes da atualização */
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// All MovimentoEpi rows of the note are removed first, so running this again recreates one
		// row per EPI item instead of adding duplicates.
		dwfFacade.removeByCriteria(new FinderWrapper("MovimentoEpi", "this.NUNOTA = ?", new Object[]{params.getNuNota()}));
		/* Verifica cada item da nota */
		Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{params.nuNota}));
		for (DynamicVO itemVO : itens) {
			BigDecimal codProd = (BigDecimal) itemVO.getProperty("CODPROD");
			BigDecimal sequencia = (BigDecimal) itemVO.getProperty("SEQUENCIA");
			BigDecimal qtdNeg = (BigDecimal) itemVO.getProperty("QTDNEG");
			if(!produtoEhEPI(codProd)){
				continue;
			}
			// "J-Q".indexOf is a substring search on that literal, so tipMov "J" or "Q" matches,
			// and so does "-"; it is not a letter range.
			if ( ("J-Q".indexOf(params.tipMov) > -1 && "B".equals(params.atualEst)) || ("L".equals(params.tipMov) && "E".equals(params.atualEst)) ) {
				// These fields of params are overwritten per item and nothing in this loop
				// restores them, so diasValidade set to zero for an "L" item is still zero for
				// later items.
				params.codProd = codProd;
				params.numItem = sequencia;
				params.qtdNeg = qtdNeg;
				validarEPI(params);
				validarDevolucaoEPI(params);
				if ("L".indexOf(params.tipMov) > -1) {
					params.diasValidade = BigDecimal.ZERO;
				}
			}

			DynamicVO movimentoEpiVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MovimentoEpi");
			movimentoEpiVO.setProperty("CODEMP", params.codEmp);
			movimentoEpiVO.setProperty("CODPROD", codProd);
			movimentoEpiVO.setProperty("CODFUNC", params.codFunc);
			movimentoEpiVO.setProperty("NUNOTA", params.nuNota);
			movimentoEpiVO.setProperty("SEQUENCIA", sequencia);
			/* data de validade do EPI */ 
			Calendar cal = Calendar.getInstance();
			cal.setTime(params.dtNeg);
			// A null diasValidade makes the validity equal to the negotiation date.
			if(params.diasValidade != null) {
				cal.add(Calendar.DATE, params.diasValidade.intValue());
			}
			movimentoEpiVO.setProperty("DTVALIDADE", new Timestamp(cal.getTimeInMillis()));
			dwfFacade.createEntity("MovimentoEpi", (EntityVO) movimentoEpiVO);			
		}
	}

    /* Converte o valor pela cotação da moeda entre a data de origem e a data de destino */
    public static BigDecimal atualizarValorMoeda(BigDecimal valor, BigDecimal codMoeda, Timestamp datOrigem, Timestamp datDestino) throws Exception {
		// A null or zero currency code returns valor as passed, null included.
		if (BigDecimalUtil.getValueOrZero(codMoeda).doubleValue() != 0.0) {
			BigDecimal vlrMoeOrigem = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datOrigem));
			if (vlrMoeOrigem.doubleValue() == 0.0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				throw new Exception("Valor para conversão de moeda na data '" + sdf.format(datOrigem)
						+ "' não foi encontrado.");
			}
			BigDecimal vlrMoeDestino = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datDestino));
			// The value becomes currency units at the origin rate and is repriced at the
			// destination rate. 100 at rate 5 is 20 units; at rate 5.5 that is 110. A missing
			// destination rate gives zero.
			return BigDecimalUtil.getValueOrZero(valor).divide(vlrMoeOrigem, mathCtx).multiply(vlrMoeDestino);
		}
		return valor;
	}

    public static Timestamp buscarDHMOV(Timestamp dtMov, BigDecimal hrMov) throws Exception {
    	final int dtPAtuCust = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
    	
    	if(dtMov == null){
    		throw new Exception("É necessário informar a data de movimento.");
    	}
    	// Only parameter values 0 and 1 (null counts as 0) replace the time of day; any other
    	// value returns dtMov with its own time.
    	if(dtPAtuCust != 0 && dtPAtuCust != 1){
    		return dtMov;
    	}
    	
    	if (hrMov == null) {
			// The current time as an HHmmss number, e.g. 143005 for 14:30:05.
			hrMov = BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss"));
		}

		Timestamp dHMov = null;

		Timestamp horas = TimeUtils.bigDecimal2Timestamp(hrMov);

		Calendar calDtMov = new GregorianCalendar();
		calDtMov.setTimeInMillis(TimeUtils.clearTime(dtMov.getTime()));
		
		Calendar calHrMov = new GregorianCalendar();
		calHrMov.setTimeInMillis(horas.getTime());
		
		// The date comes from dtMov; hour, minute and second come from hrMov.
		calDtMov.set(Calendar.HOUR_OF_DAY, calHrMov.get(Calendar.HOUR_OF_DAY));
		calDtMov.set(Calendar.MINUTE, calHrMov.get(Calendar.MINUTE));
		calDtMov.set(Calendar.SECOND, calHrMov.get(Calendar.SECOND));
		
		dHMov = new Timestamp(calDtMov.getTimeInMillis());
		
		return dHMov;
	}

    public static class MontantesVolumeAlternativo {
	    BigDecimal qtdVolAlternativo;
	    BigDecimal vlrVolAlternativo;
        public MontantesVolumeAlternativo(BigDecimal qtdVolAlternativo, BigDecimal vlrVolAlternativo) {
            this.qtdVolAlternativo = qtdVolAlternativo;
            this.vlrVolAlternativo = vlrVolAlternativo;
        }
        public BigDecimal getQtdVolAlternativo() {
            return qtdVolAlternativo;
        }
        public BigDecimal getVlrVolAlternativo() {
            return vlrVolAlternativo;
        }
    }
    
    public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
		// A null quantity or price becomes zero, also when there is no alternative volume.
		qtdNeg = BigDecimalUtil.getValueOrZero(qtdNeg);
		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);
		if (volAltVO != null) {
			int casasDecimais = UnidadeProdutoUtils.getDecimaisVOA();
			// "D" multiplies the quantity by QUANTIDADE and divides the price; otherwise the
			// reverse. With QUANTIDADE 12 and 2 units at 60, "D" gives 24 at 5 and the other gives
			// 2/12 at 720. Only the price is rounded, to getDecimaisVOA places.
			if("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))){
				qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), casasDecimais);
			}else{
				qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx);
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE"))), casasDecimais);
			}
		}
		return new MontantesVolumeAlternativo(qtdNeg, vlrUnit);
	}
    
    public static boolean consumidorOuAVista(CabecalhoNotaVO cabVO) throws Exception {
		DynamicVO parceiroVO = cabVO.getParceiro();
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = ((Boolean)MGECoreParameter.getParameter("com.bloqueia.clientes.atraso")).booleanValue();
		boolean ehConsumidor = "CONSUMIDOR".equalsIgnoreCase(parceiroVO.asString("NOMEPARC"));
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehFinanceiro = "6".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoCredito = "7".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoDebito = "8".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// Subtypes 6, 7 and 8 and a partner named "CONSUMIDOR" in any case qualify whatever the
		// parameter says; subtype 1 qualifies only when the parameter is off.
		if ((ehConsumidor || (!bloquearVendaAVista && ehVendaAVista)) || ehFinanceiro || ehCartaoCredito || ehCartaoDebito) {
			return true;
		}
		return false;
	}
    
    public static boolean consumidorOuAVista(DynamicVO cabVO) throws Exception {
		return consumidorOuAVista((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
	}

    /**
	 * Informa se o pedido é à vista ou não, verificando através do tipo de
	 * negociação e do parâmetro que possui a informação.
	 * 
	 * @param vo- TGFCAB.
	 * @return true caso seja, false caso contrário.
	 */
	public static boolean isVendaAvista(DynamicVO vo) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) vo.wrapInterface(CabecalhoNotaVO.class);
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = ((Boolean)MGECoreParameter.getParameter("com.bloqueia.clientes.atraso")).booleanValue();
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// Unlike consumidorOuAVista, consumer partners and subtypes 6 to 8 do not count here.
		if (!bloquearVendaAVista && ehVendaAVista) {
			return true;
		}
		return false;
	}

    /**
	 * Converte uma string para BigDecimal
	 * @param s String a ser convertida
	 * @return BigDecimal convertido
	 * @throws IllegalArgumentException caso a string não seja um numero
	 */
	public static BigDecimal converterToBigDecimal(String s) {
		BigDecimal result = null;
		try {
			// Null or blank input returns null, not zero.
			if (s != null && s.trim().length() > 0) {
				result = BigDecimalUtil.valueOf(s);
			}
			return result;
		} catch (Exception e) {
			throw new IllegalArgumentException("Impossível converter o valor: " + s
					+ " para um tipo numérico.");
		}
	}

    /**
	 * Retorna a data base de vencimento de acordo com o parametro de Cálculo das
	 * Datas de Vencimento (com.data.base.faturamento) a partir do VO do
	 * cabeçalho da nota.
	 * 
	 * @param cabVO
	 */
	public static Timestamp dataBaseVencimento(DynamicVO cabVO) throws Exception {		
		return dataBaseVencimento(cabVO.asTimestamp("DTENTSAI"), cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"));
	}

	public static Timestamp dataBaseVencimento(Timestamp dtEntSai, Timestamp dtFatur, Timestamp dtNeg, String tipMov) throws Exception {		
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		boolean paramForcaDataFaturamentoNaCompra = MGECoreParameter.getParameterAsBoolean("com.forcar.data.base.faturamento.compra");
		Timestamp dtBase = null;
		// Entrada e Saída.
		if(dtCalcVenc == 2 && dtEntSai != null){
			dtBase = dtEntSai;

			// Faturamento forçado para os tipos de movimento C e O.
		} else if (paramForcaDataFaturamentoNaCompra && ("C".equals(tipMov) || "O".equals(tipMov)) && dtFatur != null) {
			dtBase = dtFatur;

			// Faturamento
		} else if(dtCalcVenc != 0 && dtFatur != null){
			dtBase = dtFatur;

			// Negociação.
		} else {
			dtBase = dtNeg;
		}

		// dtNeg must be present whenever none of the earlier dates is chosen.
		return new Timestamp(TimeUtils.clearTime(dtBase.getTime()));
	}
	
	/**
	 * Faz a diferença de DataBases da Origem e Destino.
	 * 
	 * @throws Exception
	 */
	public static int diffDataBaseVencimento(DynamicVO cabVO, DynamicVO cabOrigemVO) throws Exception {
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		int dias;
		
		// Faturamento.
		if (dtCalcVenc == 1 && cabVO.asTimestamp("DTFATUR") != null && cabOrigemVO.asTimestamp("DTFATUR") != null) {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTFATUR"), cabOrigemVO.asTimestamp("DTFATUR"), false);
			// Entrada e Saída.
		} else if(dtCalcVenc == 2 && cabVO.asTimestamp("DTENTSAI") != null && cabOrigemVO.asTimestamp("DTENTSAI") != null){
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTENTSAI"), cabOrigemVO.asTimestamp("DTENTSAI"), false);
			// Negociação.
		} else {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTNEG"), cabOrigemVO.asTimestamp("DTNEG"), false);
		}
		return dias;
	}
	
    /* Usa a base de prazo e a soma do prazo do cliente definidas no tipo de negociação */
    public static Timestamp dataInicialParaCalcularPrazo(DynamicVO tpvVO, DynamicVO parcVO, Timestamp dtBaseVct) {
		
		return dataInicialParaCalcularPrazo(tpvVO.asInt("BASEPRAZO"), tpvVO.asBoolean("SOMAPRAZOCLIENTE"), parcVO, dtBaseVct);
	}

	/**
	 * Calcula e retorna um Timestamp, que inicia a prorrogação de prazo para o
	 * vencimento dos títulos, ajustando-a de acordo com a base de prazo.
	 */
    public static Timestamp dataInicialParaCalcularPrazo(int basePrazo, boolean somaPrazoCliente, DynamicVO parcVO, Timestamp dtBaseVct) {
		// A basePrazo outside 1 to 5 keeps the base date.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtBaseVct.getTime());
		// Counting starts on the next day, so a base date already on a Sunday moves a full week.
		// DAY_OF_WEEK 1 is Sunday.
		if (basePrazo == 1) { 
			// Vencimento no Próximo Domingo.
			cal.add(Calendar.DAY_OF_MONTH, 1);
			while (cal.get(Calendar.DAY_OF_WEEK) != 1) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (basePrazo == 2) { 
			// Vencimento no Próximo Dia 10, 20 ou Final de Mês.
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			// Day 7 becomes day 10, day 14 becomes day 20, day 25 becomes the month end. Day 31 is
			// already the month end and stays.
			if (dia <= 10) {
				cal.add(Calendar.DAY_OF_MONTH, 10 - dia);
			} else if (dia <= 20) {
				cal.add(Calendar.DAY_OF_MONTH, 20 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 3) {
			// Vencimento no Próximo Dia 15 ou Final de Mês.
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			if (dia <= 15) {
				cal.add(Calendar.DAY_OF_MONTH, 15 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 4) { 
			// Vencimento no Final de Mês.
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
		} else if (basePrazo == 5) { 
			// Vencimento no dia 15 do Próx. Mês ou Final de Mês.
			int dia = cal.get(Calendar.DAY_OF_MONTH);
			// Days 1 to 15 go to the month end. From day 16 on the date goes to day 15 of the next
			// month, and December rolls into January of the next year.
			if(dia >= 1 && dia <= 15){
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			} else {
				cal.set(Calendar.DAY_OF_MONTH, 15);
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)+1);
			}
		}

		// Somar o prazo do cliente a data de vencimento
		if (somaPrazoCliente && parcVO.asInt("PRAZOPAG") > 0) {
			cal.add(Calendar.DAY_OF_MONTH, parcVO.asInt("PRAZOPAG"));
			
			ajustaDiaPagamentoParceiro(parcVO, cal);
		}

		return new Timestamp(cal.getTimeInMillis());
	}
    
	public static void ajustaDiaPagamentoParceiro(DynamicVO parcVO, Calendar cal){
		
		/* Ajusta a data de vencimento de acordo com o Dia da Semana ou o Dia do Mês definido no parceiro */
		DynamicVO cplParcVO = parcVO.asDymamicVO("ComplementoParc");
		int dia = cal.get(Calendar.DAY_OF_MONTH);
		// The weekday rule takes precedence; DIAPAG is used only when DIASEMANAPAG is 1 or less.
		if (cplParcVO != null) {
			// desde que seja maior que domingo
			if (cplParcVO.asInt("DIASEMANAPAG") > 1) {
				int diaSemanaVencto = cal.get(Calendar.DAY_OF_WEEK); 
				// ajustar para frente
				if (diaSemanaVencto <= cplParcVO.asInt("DIASEMANAPAG")) { 
					dia = cal.get(Calendar.DAY_OF_MONTH) + (cplParcVO.asInt("DIASEMANAPAG") - diaSemanaVencto);
				} else if (diaSemanaVencto > cplParcVO.asInt("DIASEMANAPAG")) {
					dia = cal.get(Calendar.DAY_OF_MONTH) + (7 - diaSemanaVencto + cplParcVO.asInt("DIASEMANAPAG"));
				}

				cal.set(Calendar.DAY_OF_MONTH, dia);
			} else if (cplParcVO.asInt("DIAPAG") > 0) {
				// desde que seja maior que o Dia do Vencimento Calculado. caso contrário, ajustar para o dia 1 do próximo mm/yyyy
				if (cplParcVO.asInt("DIAPAG") < dia) {
					cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					cal.add(Calendar.DAY_OF_MONTH, 1);

					cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
				}

				dia = cplParcVO.asInt("DIAPAG");
				int mes = cal.get(Calendar.MONTH);
				int ano = cal.get(Calendar.YEAR);
				
				// In February a pay day of 29 to 31 falls on the last day of the month.
				if(mes == Calendar.FEBRUARY && dia > 28){
					cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
				}else{
					cal.set(Calendar.DAY_OF_MONTH, dia);
					cal.set(Calendar.MONTH, mes);
					cal.set(Calendar.YEAR, ano);
				}
			}
		}
	}

	/**
	 * Retorna a data final de acordo com o índice e com a data passados como parâmetro
	 * 
	 * @param indice - valor de 1 a 9.
	 * @param data
	 * @return Data final.
	 */
	public static Timestamp dataToFimPeriodo(int indice, Timestamp data){
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(data.getTime());
		
		 // Cases 1 to 3 cover 7, 10 and 15 days counting the start day. Case 4 ends the day before
		 // the same day next month (day 10 to day 9). Cases 5 to 9 land on day 1 of the month 2,
		 // 3, 4, 6 or 12 months ahead.
		 switch (indice) {
			case 1: 
				cal.add(Calendar.DAY_OF_MONTH, 6);
				break;
			case 2:
				cal.add(Calendar.DAY_OF_MONTH, 9);
				break;
			case 3:
				cal.add(Calendar.DAY_OF_MONTH, 14);
				break;
			case 4:
				cal.add(Calendar.MONTH, +1);
				cal.add(Calendar.DAY_OF_MONTH, -1);
				break;
			case 5:
				cal.add(Calendar.MONTH, +2);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 6:
				cal.add(Calendar.MONTH, +3);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 7:
				cal.add(Calendar.MONTH, +4);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 8:
				cal.add(Calendar.MONTH, +6);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			case 9:
				cal.add(Calendar.YEAR, +1);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				break;
			default:
				// Any other index returns the same Timestamp instance unchanged.
				return data; 
			}
		 
		 return new Timestamp(cal.getTimeInMillis());

	}

	/**
	 * Preenche o vetor com os divisores de cada grau da máscara.
	 * 
	 * @param divisoresGrau vetor de long a ser retornado com os divisores de
	 *                      cada grau.
	 */
	public static void divisoresGrau(String mascara, long[] divisoresGrau) {
		qtdDigitosPorGrau(mascara, divisoresGrau);
		// Passar o vetor de QtdDígitosNosGraus para vetor com Divisores acumulados. Ex: [3,3,3] para [1000000000,1000000,1000]
		String strValor = "1";
		// Walks the degrees from last to first so the digit string only grows; each entry counts
		// the zeros of its own degree plus every degree after it. More than 18 zeros in total
		// exceeds a long, and Long.valueOf throws NumberFormatException.
		for (int i = divisoresGrau.length - 1; i >= 0; i--) {
			for (int j = 0; j < divisoresGrau[i]; j++) {
				strValor += "0";
			}
			divisoresGrau[i] = Long.valueOf(strValor);
		}
	}
	
}
