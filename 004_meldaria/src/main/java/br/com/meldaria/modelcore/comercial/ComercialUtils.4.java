package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class ComercialUtils {

	/**
	 * Every division in this class uses this shared context for precision and rounding.
	 */
	private static MathContext mathCtx;

	/**
	 * Quantity and unit value already expressed in the alternative volume.
	 */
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

	/**
	 * Realiza a atualização da tabela de movimento de EPI.
	 * 
	 * @param params Os parâmetros para validar a EPI.
	 * @throws Exception
	 *             Lança exception caso exista algum movimento que não seja aplicável a EPI.
	 */
	public static void atualizarMovimentoEPI(ParametrosEPI params) throws Exception {
		// Existing MovimentoEpi rows of the note are removed before any are created. Running this
		// again for the same note replaces its rows instead of duplicating them, and items that
		// are not EPI end up with no row.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Exclui todos os movimentos desta nota e insere novos
		// movimentos com base nos produtos encontrados.
		dwfFacade.removeByCriteria(new FinderWrapper("MovimentoEpi", "this.NUNOTA = ?", new Object[] { params.getNuNota() }));
		// Obter todos os produtos que são da nota.
		Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { params.nuNota }));
		for (DynamicVO itemVO : itens) {
			BigDecimal codProd = (BigDecimal) itemVO.getProperty("CODPROD");
			BigDecimal sequencia = (BigDecimal) itemVO.getProperty("SEQUENCIA");
			BigDecimal qtdNeg = (BigDecimal) itemVO.getProperty("QTDNEG");
			// Se é EPI ...
			if (produtoEhEPI(codProd)) {
				// indexOf is a substring test on "J-Q", so tipMov J or Q pass with atualEst B.
				// Only then does validation run and write codProd, numItem and qtdNeg into the
				// caller's params object.
				if ((("J-Q".indexOf(params.tipMov) > -1) && "B".equals(params.atualEst)) || ("L".equals(params.tipMov) && "E".equals(params.atualEst))) {
					params.codProd = codProd;
					params.numItem = sequencia;
					params.qtdNeg = qtdNeg;
					validarEPI(params);
					validarDevolucaoEPI(params);
					// For tipMov L the validity becomes zero days, so DTVALIDADE equals dtNeg.
					// params is shared across the loop, so this zero also stays in effect for
					// every later EPI item of the same note.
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
				Calendar cal = Calendar.getInstance();
				cal.setTime(params.dtNeg);
				// A null diasValidade leaves DTVALIDADE at dtNeg, time included. intValue drops
				// any fractional days.
				if (params.diasValidade != null) {
					cal.add(Calendar.DATE, params.diasValidade.intValue());
				}
				movimentoEpiVO.setProperty("DTVALIDADE", new Timestamp(cal.getTimeInMillis()));
				dwfFacade.createEntity("MovimentoEpi", (EntityVO) movimentoEpiVO);
			}
		}
	}

	/**
	 * Atualiza o valor da moeda de acordo com as datas das cotações
	 * 
	 * @param valor
	 * @param codMoeda
	 * @param datOrigem
	 * @param datDestino
	 * @return BigDecimal Valor atualizado
	 * @throws Exception
	 */
	public static BigDecimal atualizarValorMoeda(BigDecimal valor, BigDecimal codMoeda, Timestamp datOrigem, Timestamp datDestino) throws Exception {
		// A null or zero currency returns valor unchanged, including a null valor.
		if (BigDecimalUtil.getValueOrZero(codMoeda).doubleValue() != 0) {
			BigDecimal vlrMoeOrigem = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datOrigem));
			if (vlrMoeOrigem.doubleValue() == 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				throw SKError.registry(TSLevel.ERROR, "CORE_E02654",
						new Exception(I18nServerSideBundle.getString("vlrConvMoedaDt", ComercialUtils.class) + sdf.format(datOrigem)
								+ I18nServerSideBundle.getString("naoEncontrado", ComercialUtils.class)));
			}
			BigDecimal vlrMoeDestino = BigDecimalUtil.getValueOrZero(getCotacaoMoeda(codMoeda, datDestino));

			// The value is converted through the origin rate into the destination rate: 100 at
			// origin 5 and destination 5.5 gives 100 / 5 * 5.5 = 110. A destination rate of zero
			// yields zero.
			return BigDecimalUtil.getValueOrZero(valor).divide(vlrMoeOrigem, mathCtx).multiply(vlrMoeDestino);
		} else {
			return valor;
		}
	}

	/**
	 * Monta a data e hora de movimentação a partir da data e da hora informadas, conforme o parâmetro de atualização de custo.
	 * 
	 * @return a Data de Movimentação com a hora informada.
	 */
	public static Timestamp buscarDHMOV(Timestamp dtMov, BigDecimal hrMov) throws Exception {
		int dtPAtuCust = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
		if (dtMov == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02655", new Exception(I18nServerSideBundle.getString("necessarioInfDtMov", ComercialUtils.class)));
		}
		// Only parameter values 0 and 1 combine date and time. For any other value dtMov is
		// returned untouched, time included.
		if (dtPAtuCust != 0 && dtPAtuCust != 1) {
			// Para os demais valores do parâmetro, o DHMOV será apenas a data já informada.
			return dtMov;
		}
		if (hrMov == null) {
			// hrMov is expected in the same HHmmss form produced here, so 143005 stands for
			// 14:30:05.
			hrMov = BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss"));
		}
		Timestamp horas = TimeUtils.bigDecimal2Timestamp(hrMov);
		// Um calendário para a data e outro para a hora
		Calendar calDtMov = new GregorianCalendar();
		// Clearing the time first leaves fields other than hour, minute and second at zero once
		// those three are copied.
		calDtMov.setTimeInMillis(TimeUtils.clearTime(dtMov.getTime()));
		Calendar calHrMov = new GregorianCalendar();
		calHrMov.setTimeInMillis(horas.getTime());
		// Copia hora, minuto e segundo para a data de movimento.
		calDtMov.set(Calendar.HOUR_OF_DAY, calHrMov.get(Calendar.HOUR_OF_DAY));
		calDtMov.set(Calendar.MINUTE, calHrMov.get(Calendar.MINUTE));
		calDtMov.set(Calendar.SECOND, calHrMov.get(Calendar.SECOND));
		return new Timestamp(calDtMov.getTimeInMillis());
	}

	/**
	 * Calcula a quantidade e o valor em volume alternativo
	 * 
	 * @param codProd
	 * @param codVol
	 * @param controle
	 * @param qtdNeg
	 * @param vlrUnit
	 * @return MontantesVolumeAlternativo
	 * @throws Exception
	 */
	public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle, BigDecimal qtdNeg, BigDecimal vlrUnit)
			throws Exception {
		return calcularVolumeAlternativo(codProd, codVol, controle, qtdNeg, vlrUnit, false);
	}

	/**
	 * Calcula a quantidade e o valor em volume alternativo
	 * 
	 * @param codProd
	 * @param codVol
	 * @param controle
	 * @param qtdNeg
	 * @param vlrUnit
	 * @param isProducao
	 *            indica se é chamado do módulo de produção
	 * @return MontantesVolumeAlternativo
	 * @throws Exception
	 */
	public static MontantesVolumeAlternativo calcularVolumeAlternativo(BigDecimal codProd, String codVol, String controle, BigDecimal qtdNeg, BigDecimal vlrUnit,
			boolean isProducao) throws Exception {
		DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(codProd, codVol, controle);
		qtdNeg = BigDecimalUtil.getValueOrZero(qtdNeg);
		vlrUnit = BigDecimalUtil.getValueOrZero(vlrUnit);
		// With no alternative volume, the inputs come back as given, with nulls turned into zero.
		if (volAltVO != null) {
			int casasDecimais = UnidadeProdutoUtils.getDecimaisVOA();

			// D multiplies the quantity and divides the unit value by QUANTIDADE, and any other
			// value does the reverse, so quantity times value holds before rounding. With
			// QUANTIDADE 12, D turns 2 at 60 into 24 at 5. QUANTIDADE must be non-zero wherever it
			// is a divisor.
			if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
				// Multiplica pela quantidade alternativa
				qtdNeg = qtdNeg.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")));

				// Divide pela quantidade alternativa
				BigDecimal vlrUnitAux = BigDecimalUtil
						.getRounded(vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), casasDecimais);

				// Se for modulo de producao, checa se a quantidade de casas decimais passa de 8
				if (isProducao && vlrUnitAux.scale() > 8) {
					// The production branch multiplies by 1/QUANTIDADE rounded to 8 places instead
					// of rounding the final value, which caps the scale of the factor, not of the
					// result. For example, QUANTIDADE 3 gives a factor of 0.33333333.
					vlrUnit = vlrUnit
							.multiply(vlrUnit.divide(vlrUnit, mathCtx).divide(volAltVO.asBigDecimal("QUANTIDADE"), mathCtx).setScale(8, RoundingMode.HALF_UP));
				} else {
					vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx), casasDecimais);

				}
			} else {
				// Divide pela quantidade alternativa
				qtdNeg = qtdNeg.divide(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE")), mathCtx);

				// Multiplica pela quantidade alternativa
				vlrUnit = BigDecimalUtil.getRounded(vlrUnit.multiply(BigDecimalUtil.getValueOrZero(volAltVO.asBigDecimal("QUANTIDADE"))), casasDecimais);
			}
		}
		return new MontantesVolumeAlternativo(qtdNeg, vlrUnit);
	}

	/**
	 * Verifica se o orçamento é de TOP desconsiderada, de parceiro consumidor ou de tipo de negociação à vista, financeiro ou cartão
	 * 
	 * @param cabecalhoVO
	 * @return
	 * @throws Exception
	 */
	public static boolean consumidorOuAVistaDiasSemVenda(DynamicVO cabecalhoVO) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) cabecalhoVO.wrapInterface(CabecalhoNotaVO.class);
		DynamicVO parceiroVO = cabVO.getParceiro();
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		String topsDesconsiderar = MGECoreParameter.getParameterAsString("tops.orcamento.desconsiderar.evento.9");
		// Separators are normalised to commas, so "5;7\r\n9" becomes "5,7,9". A single pass of the
		// ",," replacement leaves some runs of three or more commas only partly collapsed. The
		// empty entries this leaves can never equal a CODTIPOPER.
		topsDesconsiderar = topsDesconsiderar.replaceAll(" ", "").replaceAll("\r", ",").replaceAll("\n", ",").replaceAll(";", ",").replaceAll(",,", ",");
		// The consumer is recognised only by the partner name CONSUMIDOR, in any letter case.
		boolean ehConsumidor = "CONSUMIDOR".equalsIgnoreCase(parceiroVO.asString("NOMEPARC"));
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehFinanceiro = "6".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoCredito = "7".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoDebito = "8".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// CODTIPOPER is compared as the exact text of its integer value, so an entry written as
		// "010" does not match 10.
		boolean topDesconsiderada = (Arrays.asList(topsDesconsiderar.split(",")).contains(Integer.toString(cabVO.asInt("CODTIPOPER"))));
		return topDesconsiderada || ehConsumidor || ehVendaAVista || ehFinanceiro || ehCartaoCredito || ehCartaoDebito;
	}

	/**
	 * Verifica as configurações relacionadas ao cliente consumidor e/ou se bloqueio de Vendas a vista esta ativo
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static boolean consumidorOuAVista(CabecalhoNotaVO cabVO) throws Exception {
		return consumidorOuAVista(cabVO, 3);
	}

	/** consideraCredDeb: 3 para qualquer tipo de cartão, 1 para crédito e 2 para débito. **/
	public static boolean consumidorOuAVista(CabecalhoNotaVO cabVO, int consideraCredDeb) throws Exception {
		DynamicVO parceiroVO = cabVO.getParceiro();
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = (Boolean) MGECoreParameter.getParameter("com.bloqueia.clientes.atraso");

		boolean ehConsumidor = "CONSUMIDOR".equalsIgnoreCase(parceiroVO.asString("NOMEPARC"));
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehFinanceiro = "6".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		// Values of consideraCredDeb other than 1, 2 or 3 exclude both card subtypes.
		boolean ehCartaoCredito = (consideraCredDeb == 3 || consideraCredDeb == 1) && "7".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		boolean ehCartaoDebito = (consideraCredDeb == 3 || consideraCredDeb == 2) && "8".equals(tipoNegociacao.asString("SUBTIPOVENDA"));

		// Cash sales count only while com.bloqueia.clientes.atraso is off, whereas consumer,
		// ehFinanceiro and the chosen card subtypes count always.
		return (ehConsumidor || (!bloquearVendaAVista && ehVendaAVista) || ehFinanceiro || ehCartaoCredito || ehCartaoDebito);
	}

	public static boolean consumidorOuAVista(DynamicVO cabVO) throws Exception {
		return consumidorOuAVista((CabecalhoNotaVO) cabVO.wrapInterface(CabecalhoNotaVO.class));
	}

	public static boolean isVendaAvista(DynamicVO vo) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) vo.wrapInterface(CabecalhoNotaVO.class);
		DynamicVO tipoNegociacao = (DynamicVO) cabVO.getTipoNegociacao();
		boolean bloquearVendaAVista = (Boolean) MGECoreParameter.getParameter("com.bloqueia.clientes.atraso");
		boolean ehVendaAVista = "1".equals(tipoNegociacao.asString("SUBTIPOVENDA"));
		return ((!bloquearVendaAVista) && ehVendaAVista);
	}

	public static BigDecimal converterToBigDecimal(String s) {
		BigDecimal result = null;
		try {
			// Null or blank text returns null rather than zero. Text that cannot be parsed raises
			// a registered IllegalArgumentException.
			if (s != null && s.trim().length() > 0) {
				result = BigDecimalUtil.valueOf(s);
			}
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02656", new IllegalArgumentException("Impossível converter o valor: " + s + " para um tipo numérico."));
		}
		return result;
	}

	/**
	 * Informa o tipo de data base a ser utilizada para o vencimento a partir do cabeçalho
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static Timestamp dataBaseVencimento(DynamicVO cabVO) throws Exception {
		return dataBaseVencimento(cabVO.asTimestamp("DTENTSAI"), cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"));
	}

	/**
	 * Retorna a base de vencimento do tipo de negociação para o dia do documento
	 *
	 * @param dwfEntityFacade
	 * @param codTipVenda
	 * @param dtDocumento
	 * @return DynamicVO Base para vencimento do período, ou null se não houver
	 * @throws Exception
	 */
	public static DynamicVO getDataBasePorPeriodoVO(EntityFacade dwfEntityFacade, BigDecimal codTipVenda, Timestamp dtDocumento) throws Exception {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtDocumento.getTime());
		int diaNegociacao = cal.get(Calendar.DAY_OF_MONTH);

		Collection<DynamicVO> basesVencimento = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("BasesVencimento",
				"this.CODTIPVENDA = ? AND this.DIAINICIALVENDA <= ? AND this.DIAFINALVENDA >= ?  ",
				new Object[] { codTipVenda, diaNegociacao, diaNegociacao }));

		// No matching range returns null, which buildCalendarFromBaseVO passes through as a null
		// calendar.
		if (basesVencimento.isEmpty()) {
			return null;
		}

		// The day of the document must fall in exactly one inclusive range. With several matches,
		// the message shows only the first range but lists every sequence, each followed by a
		// comma.
		if (basesVencimento.size() > 1) {
			StringBuffer msg = new StringBuffer();
			String sequencia = "";
			int count = 0;
			Iterator<?> ite = basesVencimento.iterator();
			while (ite.hasNext()) {
				DynamicVO baseParaVencVO = (DynamicVO) ite.next();
				if (count <= 0) {
					msg.append(I18nServerSideBundle.getString("tpNegConfigIncorretamente", ComercialUtils.class));
					msg.append("Venda entre ");
					msg.append(baseParaVencVO.asInt("DIAINICIALVENDA"));
					msg.append(" e ");
					msg.append(baseParaVencVO.asInt("DIAFINALVENDA"));
					msg.append(" -> vencimento ");
					msg.append(baseParaVencVO.asInt("DIABASEVENCIMENTO"));
					msg.append(" do ");
					int mesBaseVencimento = baseParaVencVO.asInt("BASEMESVENCIMENTO");
					if (mesBaseVencimento == 0) {
						msg.append(I18nServerSideBundle.getString("mesAtual", ComercialUtils.class));
					} else {
						msg.append(String.valueOf(mesBaseVencimento) + " ");
						msg.append(I18nServerSideBundle.getString("mesSubsequente", ComercialUtils.class));
					}
				}
				count++;
				sequencia += baseParaVencVO.asInt("SEQUENCIA") + ",";
			}

			msg.append("Verifique o cadastro de Bases para Vencimento com as sequências: " + sequencia
					+ " através da tela Tipo de Negociação de código " + codTipVenda + ".");

			throw SKError.registry(TSLevel.ERROR, "CORE_E02657", new BusinessException(msg.toString()));
		}

		return (DynamicVO) basesVencimento.iterator().next();
	}

	/**
	 * Cria filtro de crédito e débito a partir da configuração de limite de crédito
	 *
	 * @param query
	 *            <code>StringBuffer</code> que conterá a query desejada.
	 * @param alias
	 *            <code>String</code> referente ao alias do atributo desejado como filtro.
	 * @throws Exception
	 */
	public static void criaFiltroLimiteCreditoDebito(StringBuffer query, String alias) throws Exception {
		LimiteCreditoHelpper limCred = new LimiteCreditoHelpper();
		if (limCred.credDebLimiteTipNeg() != 0) {
			query.append(" AND NOT EXISTS ");
			query.append(" ( SELECT 1 ");
			query.append("\t FROM TGFCAB C, TGFTPV T ");
			query.append("\t WHERE C.NUNOTA = ${alias}.NUNOTA ");
			query.append("\t AND C.CODTIPVENDA = T.CODTIPVENDA ");
			// Matching DHTIPVENDA to DHALTER ties the note to the version of the negotiation type
			// recorded on it.
			query.append("\t AND C.DHTIPVENDA = T.DHALTER ");
			query.append(" \t AND T.SUBTIPOVENDA IN (${TGFTPV_SUBTIPOVENDA}) )");
			// The replacement runs over the whole buffer, so any ${alias} already in the caller's
			// query is replaced as well. The alias text goes into the SQL as is.
			StringUtils.replaceString("${alias}", alias, query);
			// A setting of 1 excludes SUBTIPOVENDA 7 and 2 excludes 8. Any other non-zero value
			// excludes both, and 0 adds no filter.
			if (limCred.credDebLimiteTipNeg() == 1) {
				StringUtils.replaceString("${TGFTPV_SUBTIPOVENDA}", "'7'", query);
			} else if (limCred.credDebLimiteTipNeg() == 2) {
				StringUtils.replaceString("${TGFTPV_SUBTIPOVENDA}", "'8'", query);
			} else {
				StringUtils.replaceString("${TGFTPV_SUBTIPOVENDA}", "'7','8'", query);
			}
		}

		if (limCred.credDebLimiteTipTit() != 0) {
			// Rows whose ORIGEM is not F are kept whatever their title type; only F rows are
			// checked against the title subtype.
			query.append(" AND ( ${alias}.ORIGEM <> 'F' OR ");
			query.append(" \t\t NOT EXISTS ");
			query.append(" \t\t ( SELECT 1 ");
			query.append("\t\t   FROM TGFTIT T");
			query.append(" \t\t   WHERE T.CODTIPTIT = ${alias}.CODTIPTIT");
			query.append(" \t\t   AND T.SUBTIPOVENDA IN (${TGFTIT_SUBTIPOVENDA})) )");
			StringUtils.replaceString("${alias}", alias, query);
			if (limCred.credDebLimiteTipTit() == 1) {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'7'", query);
			} else if (limCred.credDebLimiteTipTit() == 2) {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'8'", query);
			} else {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'7','8'", query);
			}
		}
	}

	public static GregorianCalendar buildCalendarFromBaseVO(DynamicVO vo, Timestamp dtDocumento)
			throws Exception {

		if (vo == null) {
			return null;
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtDocumento.getTime());
		TimeUtils.clearTime(cal);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.MONTH, vo.asInt("BASEMESVENCIMENTO"));
		// Setting day 1 before adding months keeps the month step from rolling over. The base day
		// is then clamped to the month's length, so a document on 31 Jan with BASEMESVENCIMENTO 1
		// and DIABASEVENCIMENTO 31 gives 28 Feb in a non-leap year.
		cal.set(Calendar.DAY_OF_MONTH,
				Math.min(vo.asInt("DIABASEVENCIMENTO"), cal.getActualMaximum(Calendar.DAY_OF_MONTH)));

		return cal;
	}

	/**
	 * Retorna a data de vencimento a partir do tipo de período
	 *
	 * @param dwfEntityFacade
	 * @param codTipVenda
	 * @param dtDocumento
	 * @return GregorianCalendar Dia no qual a data base deve ser contada
	 * @throws Exception
	 */
	public static GregorianCalendar getDataBasePorPeriodo(EntityFacade dwfEntityFacade, BigDecimal codTipVenda, Timestamp dtDocumento) throws Exception {
		DynamicVO baseVO = getDataBasePorPeriodoVO(dwfEntityFacade, codTipVenda, dtDocumento);
		return buildCalendarFromBaseVO(baseVO, dtDocumento);
	}

	/**
	 * Verifica qual é a data base para definição do cálculo dos vencimentos de acordo com o parâmetro e informa o timestamp referente à data
	 * 
	 * @param dtEntSai
	 * @param dtFatur
	 * @param dtNeg
	 * @param tipMov
	 * @return timestamp referente à data
	 * @throws Exception
	 */
	public static Timestamp dataBaseVencimento(Timestamp dtEntSai, Timestamp dtFatur, Timestamp dtNeg, String tipMov) throws Exception {
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		boolean paramForcaDataFaturamentoNaCompra = MGECoreParameter.getParameterAsBoolean("com.forcar.data.base.faturamento.compra");
		Timestamp dtBase = null;
		// The order sets the priority. The forced billing date for C or O applies only when
		// dtFatur is set. A parameter value of 2 uses dtEntSai when present. Any non-zero value
		// falls back to dtFatur, and dtNeg is the last resort, so it must not be null when the
		// others do not apply.
		if (paramForcaDataFaturamentoNaCompra && (("C".equals(tipMov) || "O".equals(tipMov))) && dtFatur != null) {
			dtBase = dtFatur;
		} else if (dtCalcVenc == 2 && dtEntSai != null) {
			dtBase = dtEntSai;
		} else if (dtCalcVenc != 0 && dtFatur != null) {
			dtBase = dtFatur;
		} else {
			dtBase = dtNeg;
		}
		return new Timestamp(TimeUtils.clearTime(dtBase.getTime()));
	}

	/**
	 * Verifica a diferença de datas de acordo com o parâmetro referente à data base de vencimento.
	 *
	 * @param cabVO
	 * @param cabOrigemVO
	 * @return
	 * @throws Exception
	 */
	public static int diffDataBaseVencimento(DynamicVO cabVO, DynamicVO cabOrigemVO) throws Exception {
		int dtCalcVenc = MGECoreParameter.getParameterAsInt("com.data.base.faturamento");
		int dias = 0;
		// Each date is used only when both notes have it. When it is missing, parameter 2 falls
		// straight to DTNEG and does not try DTFATUR as dataBaseVencimento does.
		if (dtCalcVenc == 1 && cabVO.asTimestamp("DTFATUR") != null && cabOrigemVO.asTimestamp("DTFATUR") != null) {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTFATUR"), cabOrigemVO.asTimestamp("DTFATUR"), false);
		} else if (dtCalcVenc == 2 && cabVO.asTimestamp("DTENTSAI") != null && cabOrigemVO.asTimestamp("DTENTSAI") != null) {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTENTSAI"), cabOrigemVO.asTimestamp("DTENTSAI"), false);
		} else {
			dias = TimeUtils.getDifference(cabVO.asTimestamp("DTNEG"), cabOrigemVO.asTimestamp("DTNEG"), false);
		}
		return dias;
	}

	/**
	 * Verifica a data inicial para o cálculo do prazo.
	 *
	 * @param tpvVO
	 * @param parcVO
	 *            O parceiro para pegar o campo de dias.
	 * @param dtBaseVct
	 *            A data base para as somas.
	 * @return Data inicial para o cálculo do prazo.
	 */
	public static Timestamp dataInicialParaCalcularPrazo(DynamicVO tpvVO, DynamicVO parcVO, Timestamp dtBaseVct) throws Exception {
		return dataInicialParaCalcularPrazo(tpvVO.asInt("BASEPRAZO"), tpvVO.asBoolean("SOMAPRAZOCLIENTE"), parcVO, dtBaseVct);
	}

}
