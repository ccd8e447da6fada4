package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

public class ComercialUtils {

	private static Map<String, Object> camposNaoCopiados;

	/**
	 * Moves dtBaseVct to the end of the period chosen by basePrazo. Then it adds the partner's
	 * PRAZOPAG when that is requested and positive. Any other basePrazo leaves the date unchanged.
	 */
	public static Timestamp dataInicialParaCalcularPrazo(int basePrazo, boolean somaPrazoCliente, DynamicVO parcVO,
			Timestamp dtBaseVct) throws Exception {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dtBaseVct.getTime());

		if (basePrazo == 1) // Semanal
		{
			// Always moves at least one day, so a Sunday input lands on the following Sunday.
			cal.add(Calendar.DATE, 1);
			while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				cal.add(Calendar.DATE, 1);
			}
		} else if (basePrazo == 2) // decendial
		{
			// Days 1 to 10 become the 10th, days 11 to 20 become the 20th, and later days become
			// the month end. Day 31 already is the month end.
			int dia = cal.get(Calendar.DATE);
			if (dia <= 10) {
				cal.add(Calendar.DATE, 10 - dia);
			} else if (dia <= 20) {
				cal.add(Calendar.DATE, 20 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 3) // Quinzenal
		{
			int dia = cal.get(Calendar.DATE);
			if (dia <= 15) {
				cal.add(Calendar.DATE, 15 - dia);
			} else if (dia < 31) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			}
		} else if (basePrazo == 4) // Mensal
		{
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
		} else if (basePrazo == 5) // Entre Dias
		{
			int dia = cal.get(Calendar.DATE);
			if (dia >= 1 && dia <= 15) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			} else {
				// The day is set before the month, so a base of Jan 31 becomes Feb 15 and not an
				// overflowed Feb 31. Month 12 rolls into January of the next year.
				cal.set(Calendar.DATE, 15);
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
			}
		}

		// PRAZOPAG of zero or less adds nothing and skips the partner day adjustment.
		if (somaPrazoCliente && parcVO.asInt("PRAZOPAG") > 0) {
			cal.add(Calendar.DATE, parcVO.asInt("PRAZOPAG"));

			if (!MGECoreParameter.getParameterAsBoolean("mgecom.ajusta.dia.fixo"))
				ajustaDiaPagamentoParceiro(parcVO, cal);
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	public static void ajustaDiaPagamentoParceiro(DynamicVO parcVO, Calendar cal) throws Exception {
		ajustaDiaPagamentoParceiro(parcVO, cal, true);
	}

	public static void ajustaDiaPagamentoParceiro(DynamicVO parcVO, Calendar cal, boolean calcularAvancoMesDiaPag)
			throws Exception {
		DynamicVO cplParcVO = parcVO.asDymamicVO("ComplementoParc");
		if (cplParcVO != null) {
			int diaVenc = cal.get(Calendar.DAY_OF_MONTH);

			// DIASEMANAPAG uses Calendar numbering, where 1 is Sunday and 7 is Saturday. Values of
			// 1 or less fall through to the fixed-day rules. Example: Thursday (5) with target 3
			// adds 2 + 3 = 5 days, landing on the next Tuesday.
			if (cplParcVO.asInt("DIASEMANAPAG") > 1) {
				int diaSemanaVencto = cal.get(Calendar.DAY_OF_WEEK);

				if (diaSemanaVencto <= cplParcVO.asInt("DIASEMANAPAG"))
					diaVenc = cal.get(Calendar.DAY_OF_MONTH)
							+ (cplParcVO.asInt("DIASEMANAPAG") - diaSemanaVencto);
				else if (diaSemanaVencto > cplParcVO.asInt("DIASEMANAPAG"))
					diaVenc = cal.get(Calendar.DAY_OF_MONTH)
							+ ((7 - diaSemanaVencto) + cplParcVO.asInt("DIASEMANAPAG"));
				// The day may pass the month length. The lenient GregorianCalendar carries it into
				// the next month.
				cal.set(Calendar.DAY_OF_MONTH, diaVenc);

			} else {
				if (MGECoreParameter.getParameterAsBoolean("mgecom.altera.calculo.vencimento.dias.fixos")) {

					// Tries DIAPAG to DIAPAG6 in field order, not by size. The short-circuit stops
					// at the first fixed day at or after diaVenc, and only that one moves cal.
					// Example: due on the 10th with DIAPAG=28 and DIAPAG2=15 goes to the 28th.
					if (!getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG2"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG3"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG4"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG5"), cal)
							&& !getDiaFixo(cplParcVO, diaVenc, cplParcVO.asInt("DIAPAG6"), cal)
							&& (cplParcVO.asInt("DIAPAG") > 0 || cplParcVO.asInt("DIAPAG2") > 0
									|| cplParcVO.asInt("DIAPAG3") > 0 || cplParcVO.asInt("DIAPAG4") > 0
									|| cplParcVO.asInt("DIAPAG5") > 0 || cplParcVO.asInt("DIAPAG6") > 0)) {
						// No fixed day fits. Cal goes to the last day of this month, or of the
						// previous one, and the first positive DIAPAG field is added. Example: due
						// on the 25th, DIAPAG=10 and advancing gives the 10th of next month.
						if (calcularAvancoMesDiaPag) {
							// Se passar dos dias fixos avança um mês
							cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						} else {
							// Senão volta um mês
							cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
							cal.add(Calendar.DATE, -1);
						}

						if (cplParcVO.asInt("DIAPAG") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG"));
						else if (cplParcVO.asInt("DIAPAG2") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG2"));
						else if (cplParcVO.asInt("DIAPAG3") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG3"));
						else if (cplParcVO.asInt("DIAPAG4") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG4"));
						else if (cplParcVO.asInt("DIAPAG5") > 0)
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG5"));
						else
							cal.add(Calendar.DATE, cplParcVO.asInt("DIAPAG6"));
					}
				} else if (cplParcVO.asInt("DIAPAG") > 0) {
					// Moves to the first day of the next month only when advancing is allowed.
					// Otherwise the day is set back within the current month.
					if (cplParcVO.asInt("DIAPAG") < diaVenc && calcularAvancoMesDiaPag) {
						// Se passar dos dias fixos avança um mês
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						cal.add(Calendar.DATE, 1);
						cal.setTimeInMillis(TimeUtils.getMonthStart(cal.getTimeInMillis()));
					}

					int diaPag = cplParcVO.asInt("DIAPAG");
					int mes = cal.get(Calendar.MONTH);
					int ano = cal.get(Calendar.YEAR);

					// February is capped at its last day. For days 29 to 31 in other shorter
					// months, the lenient calendar rolls into the following month.
					if (mes == Calendar.FEBRUARY && diaPag > 28) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					} else {
						cal.set(Calendar.DAY_OF_MONTH, diaPag);
						cal.set(Calendar.MONTH, mes);
						cal.set(Calendar.YEAR, ano);
					}
				}
			}
		}
	}

	/**
	 * Moves cal forward to diaFixo within the same month and returns true only when diaFixo is
	 * positive and not before diaVenc. diaVenc must be the current day of cal. A February target
	 * above 28 becomes the month end.
	 */
	public static boolean getDiaFixo(DynamicVO cplParcVO, int diaVenc, int diaFixo, Calendar cal) {
		boolean dtVencimentoAlterada = false;
		if (diaFixo > 0 && diaVenc <= diaFixo) {
			int mes = cal.get(Calendar.MONTH);
			if (mes == Calendar.FEBRUARY && diaFixo > 28) {
				cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			} else {
				cal.add(Calendar.DATE, diaFixo - diaVenc);
			}

			dtVencimentoAlterada = true;
		}
		return dtVencimentoAlterada;
	}

	public static Timestamp dataToFimPeriodo(int indice, Timestamp data) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(data.getTime());

		switch (indice) {
		// Cases 1 to 3 return the last day of a 7, 10 or 15 day period that counts the base day.
		// Example: the 1st plus 6 gives the 7th.
		case 1:
			cal.add(Calendar.DATE, 6);
			break;
		case 2:
			cal.add(Calendar.DATE, 9);
			break;
		case 3:
			cal.add(Calendar.DATE, 14);
			break;
		case 4:
			// Example: Jan 15 becomes Feb 15, then Feb 14, then the last day of February.
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 1º Mes
		case 5:
			cal.add(Calendar.MONTH, 2);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 2º Mes
		case 6:
			cal.add(Calendar.MONTH, 3);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 3º Mes
		case 7:
			cal.add(Calendar.MONTH, 4);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 4º Mes
		case 8:
			cal.add(Calendar.MONTH, 6);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break;
		case 9:
			cal.add(Calendar.YEAR, 1);
			cal.set(Calendar.DATE, -1);
			cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
			break; // 1º Ano
		// Indexes outside 1 to 9 return the same Timestamp instance.
		default:
			return data;
		}

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Substitui a quantidade de digitos de cada grau da mascara pelo divisor
	 * correspondente: 10 elevado a soma dos digitos deste grau e dos seguintes.
	 */
	public static void divisoresGrau(String mascara, long[] divisoresGrau) {
		qtdDigitosPorGrau(mascara, divisoresGrau);

		String strValor = "1";
		for (int i = divisoresGrau.length - 1; i >= 0; i--) {
			for (int j = 0; j < divisoresGrau[i]; j++) {
				strValor += "0";
			}
			divisoresGrau[i] = Long.valueOf(strValor);
		}
	}

	public static void duplicarRateio(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, EntityFacade dwfEntityFacade)
			throws Exception {
		boolean paramRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");
		Collection rateiosVeic = null; 
		
		if (paramRateioPorVeiculo) {
			// Duplicando Rateio por Veículo
			rateiosVeic = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("RateioVeiculo", "this.ORIGEM = ? and this.NUFIN = ?",
							new Object[] { "E", nuNotaOrig }));

			Iterator ite = rateiosVeic.iterator();
			DynamicVO rateioVeicVO = null;

			// Each row of the source note is given the destination NUFIN, the current user and the
			// current time before createEntity.
			while (ite.hasNext()) {
				rateioVeicVO = (DynamicVO) ite.next();
				rateioVeicVO.setProperty("NUFIN", nuNotaDest);
				rateioVeicVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				rateioVeicVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioVeiculo", (EntityVO) rateioVeicVO);
			}
		}

		// Duplicando Rateio por CC
		if (!paramRateioPorVeiculo || (paramRateioPorVeiculo && (rateiosVeic == null || rateiosVeic.isEmpty()))) {
			Collection rateios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RateioRecDesp",
					"this.ORIGEM = ? and this.NUFIN = ?", new Object[] { "E", nuNotaOrig }));

			Iterator ite = rateios.iterator();
			DynamicVO rateioVO = null;

			while (ite.hasNext()) {
				rateioVO = (DynamicVO) ite.next();
				rateioVO.setProperty("NUFIN", nuNotaDest);
				rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				rateioVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
				dwfEntityFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
			}
		}
	}

	public static DynamicVO duplicar(String entityName, DynamicVO originalVO) throws Exception {
		// Starts from the entity defaults, so fields missing from originalVO keep their default
		// values.
		DynamicVO cloneVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(entityName);

		Iterator ite = originalVO.iterator();
		while (ite.hasNext()) {
			VOProperty voProperty = (VOProperty) ite.next();
			String fieldName = voProperty.getName();
			if (!camposNaoCopiados.containsKey(fieldName))
				cloneVO.setProperty(fieldName, voProperty.getValue());
		}

		return cloneVO;
	}

	public static boolean ehCompra(String tipMov) {
		// Matches any substring of the hyphenated list, so tipMov must not be null.
		return "O-C-E".indexOf(tipMov) > -1;
	}

	public static boolean ehEntrada(String tipMov) {
		return tipMov != null && "O-C-D-N-1".indexOf(tipMov) > -1;
	}

	public static boolean ehEntrada(String atualLivFis, String tipMov) {
		return "E".equals(atualLivFis) || ("N".equals(atualLivFis) && "O-C-D".indexOf(tipMov) > -1);
	}

	public static boolean ehEmpNFE(DynamicVO cabVO) {
		// Only "0" counts as disabled, so a null field is treated as enabled.
		return !"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.NFE"));
	}

	public static boolean ehEmpNFCom(DynamicVO cabVO) {
		return !"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBNFCOM"));
	}

	public static boolean ehEmpCTE(DynamicVO cabVO) {
		return !"0".equals(cabVO.asString("Empresa.EmpresaFinanceiro.TPAMBCTE"));
	}

	public static boolean ehEmpresaNFSE(DynamicVO cabVO) {
		String empresaNFSe = StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.NFSE"));
		return empresaNFSe != null && "1-2".indexOf(empresaNFSe) > -1;
	}

	public static boolean ehLoteRPS(DynamicVO cabVO) {
		BigDecimal marcacao = cabVO.asBigDecimal("TPEMISNFSE");
		return marcacao != null && marcacao.intValue() == 2;
	}

	public static boolean ehNFE(DynamicVO cabVO) {
		return ehTopNFE(cabVO) && ehEmpNFE(cabVO)
				&& (ehModeloDocumentoFiscalNFE(cabVO) || ehModeloDocumentoFiscalNFCE(cabVO));
	}

	public static boolean ehNFCom(DynamicVO cabVO) {
		return ehTopNFCom(cabVO) && ehEmpNFCom(cabVO) && ehModeloDocumentoFiscalNFCom(cabVO);
	}

	public static boolean ehNFEEmissaoPropriaOrTeceiros(DynamicVO cabVO) {
		return ehTopEmissaoPropriaOrTerceiros(cabVO) && ehEmpNFE(cabVO)
				&& (ehModeloDocumentoFiscalNFE(cabVO) || ehModeloDocumentoFiscalNFCE(cabVO));
	}

	public static boolean ehCTE(DynamicVO cabVO) {
		return ehTopCTE(cabVO) && ehEmpCTE(cabVO) && ehModeloDocumentoFiscalCTE(cabVO) && !ehCTeOS(cabVO);
	}

	public static boolean ehCTeTerceiro(DynamicVO cabVO) {
		// A note with no TipoOperacao is never a third-party CTe.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		if (topVO == null)
			return false;

		String tipoEmissao = topVO.asString("CTE"); // "T" = CTe de Terceiro
		boolean ehCompra = "C".equals(StringUtils.getNullAsEmpty(topVO.asString("TIPMOV")));
		boolean ehTopCTeTerceiro = !StringUtils.isEmpty(tipoEmissao) && "T".equals(tipoEmissao);
		boolean ehDocCTe = ehModeloDocumentoFiscalCTE(cabVO);
		boolean topAtualizaLivroEntrada = "E".equals(StringUtils.getNullAsEmpty(topVO.asString("ATUALLIVFIS")));

		return ehCompra && ehTopCTeTerceiro && ehDocCTe && topAtualizaLivroEntrada;
	}

	public static boolean ehModeloDocumentoFiscalNFE(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 55;
	}

	public static boolean ehModeloDocumentoFiscalNFCom(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 62;
	}

	public static boolean ehModeloDocumentoFiscalCTE(DynamicVO cabVO) {
		int codigoModeloDocumento = cabVO.asInt("TipoOperacao.CODMODDOC");
		return codigoModeloDocumento == 8 || codigoModeloDocumento == 57 || codigoModeloDocumento == 67;
	}

	public static boolean ehModeloDocumentoFiscalNFCE(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 65;
	}

	public static boolean ehModeloDocumentoFiscalCF_SAT(DynamicVO cabVO) {
		return cabVO.asInt("TipoOperacao.CODMODDOC") == 59;
	}

	public static boolean ehNFEAprovada(DynamicVO cabVO) {
		return ehNFE(cabVO) && "A".equals(cabVO.asString("STATUSNFE"));
	}

	public static boolean ehNFSE(DynamicVO cabVO) {
		return ehTopNFSE(cabVO) && ehEmpresaNFSE(cabVO);
	}

	public static boolean ehNFSEAprovada(DynamicVO cabVO) {
		return ehTopNFSE(cabVO) && ehEmpresaNFSE(cabVO) && "A".equals(cabVO.asString("STATUSNFSE"));
	}

	public static boolean ehNFComAprovada(DynamicVO cabVO) {
		return ehNFCom(cabVO) && "A".equals(cabVO.asString("STATUSNFCOM"));
	}

	public static boolean ehRequisicao(String tipMov) {
		return "J-Q-L".indexOf(tipMov) > -1;
	}

	// ehTopNFE SEM considerar o modelo de Documento
	public static boolean ehTopNFE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFE");
		return ehTopNFE(tipoEmissao);
	}

	public static boolean ehTopNFE(String tipoEmissao) {
		return !StringUtils.isEmpty(tipoEmissao) && "N-C-A-D".indexOf(tipoEmissao) > -1;
	}

	public static boolean ehTopNFCom(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFCOM");
		return ehTopNFCom(tipoEmissao);
	}

	public static boolean ehTopNFCom(String tipoEmissao) {
		return !StringUtils.isEmpty(tipoEmissao) && "N".indexOf(tipoEmissao) > -1;
	}

	/**
	 * E, T = Emissão Própria ou Tercerios
	 */
	public static boolean ehTopEmissaoPropriaOrTerceiros(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.NFE");
		return !StringUtils.isEmpty(tipoEmissao) && "E-T".indexOf(tipoEmissao) > -1;
	}

	public static boolean ehTopCTE(DynamicVO cabVO) {
		String tipoEmissao = cabVO.asString("TipoOperacao.CTE");
		return !StringUtils.isEmpty(tipoEmissao) && ("N".equals(tipoEmissao) || "E".equals(tipoEmissao));
	}

	public static boolean ehTopNFSE(DynamicVO cabVO) {
		String topNFSe = StringUtils.getEmptyAsNull(cabVO.asString("TipoOperacao.NFSE"));
		return "N".equals(topNFSe);
	}

	public static boolean ehTransferencia(String tipMov) {
		return "T".indexOf(tipMov) > -1;
	}

	public static boolean ehVenda(String tipMov) {
		return tipMov != null && "P-V-D".indexOf(tipMov) > -1;
	}

	public static boolean ehPedidoOuVenda(String tipMov) {
		return "P-V".indexOf(tipMov) > -1;
	}

	public static boolean ehEmissaoPropia(DynamicVO topVO) {
		boolean baseNumeracaoAutomatica = false;

		// Only BASENUMERACAO values V and D count.
		if ("V".equals(topVO.asString("BASENUMERACAO")) || "D".equals(topVO.asString("BASENUMERACAO")))
			baseNumeracaoAutomatica = true;

		return baseNumeracaoAutomatica;
	}

	public static boolean usaControleFCI(String tipContest) throws Exception {
		return !"N".equals(tipContest) && MGECoreParameter.getParameterAsBoolean("com.usa.fci.junto.lote");
	}

	public static void estornaFinanceiro(BigDecimal nuNota, BigDecimal codUsuLogado, EntityFacade entityFacade)
			throws Exception {

		// Percorre todos financeiros da nota fornecida
		// Deleta movimento bancario
		// Deleta entrada de caixa
		// zera nubco e dhbaixa
		Collection financeiros = entityFacade
				.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[] { nuNota }));

		// One criterion is reused for every financial row, and only its argument changes each
		// pass.
		FinderWrapper critMovCaixa = new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'F' AND this.NROUNICO = ?");

		for (Iterator iter = financeiros.iterator(); iter.hasNext();) {
			PersistentLocalEntity financeiro = (PersistentLocalEntity) iter.next();

			DynamicVO financeiroVO = (DynamicVO) financeiro.getValueObject();

			BigDecimal nuFin = financeiroVO.asBigDecimal("NUFIN");

			critMovCaixa.setFinderArguments(new Object[] { nuFin });

			BigDecimal nuBco = financeiroVO.asBigDecimal("NUBCO");

			if (nuBco != null) {
				entityFacade.removeEntity("MovimentoBancario", new Object[] { nuBco });
			}

			// Runs before removeByCriteria, so at this point this method has not yet removed the
			// cash rows for this NUFIN.
			validarExclusaoDoCaixa(critMovCaixa, codUsuLogado, financeiroVO, entityFacade);

			entityFacade.removeByCriteria(critMovCaixa);
			// Financeiro volta a ficar NULL
			financeiroVO.setProperty("NUBCO", null);
			financeiroVO.setProperty("DHBAIXA", null);
			financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			financeiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998"));

			// Writes the cleared bank and settlement fields back to the same entity that was
			// loaded.
			financeiro.setValueObject((EntityVO) financeiroVO);
		}
	}

}
