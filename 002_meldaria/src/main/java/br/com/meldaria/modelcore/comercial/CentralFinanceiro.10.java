package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro {
	private DynamicVO cabVO;
	private DynamicVO oldCabVO;
	private DynamicVO tpvVO;
	private EntityFacade dwfEntityFacade;
	private boolean paramRecalcularDtVencParcelasVencidas;

	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct;
		Timestamp dataInicialCalcPrazo;
		Timestamp dataInicialCalcPrazoAjustado;
		Timestamp dtNeg;
		Timestamp ultimaDataVencimentoCalculada;
		int desdobramento;
		int mesAnterior;
		int diaFixo;
		int ano;
		int ultimoPrazoUtilizado;
		int ultimaBasePrazoUtilizada = -99;
		boolean vctNegoc;
		BigDecimal codParc;
		DynamicVO parcVO;
		DynamicVO finVO;
		DynamicVO ppgVO;
	}

	/**
	 * Recalcula o vencimento dos financeiros da nota quando algum deles vence
	 * antes da data base informada.
	 * 
	 * @param dtBaseVencto data base de vencimento
	 * @throws Exception
	 */
	public void recalcularVencimento(Timestamp dtBaseVencto) throws Exception {
		// Both public and private recalculation register the payment-type base calendar first, and
		// only when buildCalendarFromBaseVO returns a calendar.
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);

		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);

		if (c != null) {
			CentralFinanceiro.NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		Collection<PersistentLocalEntity> financeirosEntities = getFinanceirosNota(cabVO);

		boolean recalcularVencimento = false;
		for (PersistentLocalEntity finEntity : financeirosEntities) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));
			Timestamp dtBase = TimeUtils.clearTime(dtBaseVencto);

			// Time of day is cleared on both sides, so a title due on the base date itself is not
			// overdue. A single strictly earlier title is enough to recalculate all of them.
			if (dtVenc.before(dtBase)) {
				recalcularVencimento = true;
				break;
			}
		}

		if (!recalcularVencimento)
			return;

		// Installments are ordered by PRAZO and titles by DTVENC. The loop below pairs them by
		// position, so the shortest term goes to the earliest title.
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO");
		Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		// Positional pairing needs equal counts. A mismatch throws before any title is touched.
		if (parcelasPagamentos.size() != financeirosEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02800", new Exception("N\u00e3o \u00e9 poss\u00edvel recalcular o vencimento dos financeiros. A quantidade de t\u00edtulos da nota \u00e9 diferente da quantidade de parcelas do Tipo de Negocia\u00e7\u00e3o."));
		}

		Iterator<PersistentLocalEntity> itFin = financeirosEntities.iterator();
		Iterator<DynamicVO> itPpg = parcelasPagamentos.iterator();

		Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		CentralFinanceiro.VencimentoAPrazoParam param = null;

		// Subtype "1" puts every title on the base date and needs no term state. Any other subtype
		// builds one param that is reused across the loop, so values left by one installment are
		// seen by the next.
		if (!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			param = new CentralFinanceiro.VencimentoAPrazoParam();
			param.dtNeg = dtNeg;
			param.dtBaseVct = dtBaseVencto;
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			// This is true only when both timestamps match to the millisecond, time included.
			param.vctNegoc = (dtNeg.getTime() == dtBaseVencto.getTime());
			param.parcVO = cabVO.asDymamicVO("Parceiro");
			param.codParc = cabVO.asBigDecimal("CODPARC");
			param.mesAnterior = -1;
			param.diaFixo = 0;
			param.ano = 0;
			param.desdobramento = 0;
		}

		while (itFin.hasNext() && itPpg.hasNext()) {
			PersistentLocalEntity finEntity = itFin.next();
			DynamicVO ppgVO = itPpg.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

			// DTVENC is nulled before either branch fills it.
			finVO.setProperty("DTVENC", null);
			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				// A non-numeric DESDOBRAMENTO is ignored, and the value from the previous title
				// (or 0) is kept.
				try {
					param.desdobramento = Integer.valueOf(finVO.asString("DESDOBRAMENTO")).intValue();
				} catch (Exception exception) {
				}
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}
			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Fixa o vencimento dos financeiros da nota de destino (recem criada) de
	 * acordo com os financeiros da nota de origem. Necessario quando o tipo de
	 * negociacao possui "Vencimento Pre-Fixado no Pedido".
	 * 
	 * @throws Exception
	 */
	public void fixarVencimentoConformePedido() throws Exception {
		// Origin and destination titles are both ordered by DTVENC and paired by position. Nothing
		// is done if either note has no titles.
		Collection<PersistentLocalEntity> finOrigEntities = getFinanceirosNota(oldCabVO);

		if (finOrigEntities.isEmpty())
			return;

		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		if (finDestEntities.isEmpty())
			return;

		// Verifica se o total de financeiros de origem e de destino
		// sao iguais, para garantir a sincronizacao
		if (finOrigEntities.size() != finDestEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02801", new Exception("N\u00e3o foi poss\u00edvel fixar as parcelas para o faturamento do documento " + this.oldCabVO.asBigDecimal("NUNOTA") + ", pois o tipo de negocia\u00e7\u00e3o possui \"Vencimento Pr\u00e9-Fixado no Pedido\" e a quantidade de parcelas dos documentos (Origem -> Destino) \u00e9 diferente."));
		}

		Collection<PersistentLocalEntity> finVencidosEntities = new ArrayList<PersistentLocalEntity>();

		PersistentLocalEntity finOrigEntity;
		PersistentLocalEntity finDestEntity;
		DynamicVO finOrigVO;
		DynamicVO finDestVO;
		// Padroniza a data de vencimento para os financeiros
		// ou preenche a respectiva colecao de financeiros. Esta colecao
		// tera os financeiros que estao com data vencida e estes
		// financeiros serao recalculados para vencer na data base.
		Iterator<PersistentLocalEntity> itOrig = finOrigEntities.iterator();
		Iterator<PersistentLocalEntity> itDest = finDestEntities.iterator();
		// This is a sentinel for "no numeric DESDOBRAMENTO seen". It becomes 0 when passed on.
		int menorDesdobramento = 999999999;
		while (itOrig.hasNext() && itDest.hasNext()) {
			finOrigEntity = itOrig.next();
			finDestEntity = itDest.next();
			finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
			finDestVO = (DynamicVO) finDestEntity.getValueObject();

			// pega o menor desdobramento
			try {
				int desdobramentoCorrente = Integer.valueOf(finDestVO.asString("DESDOBRAMENTO")).intValue();

				if (desdobramentoCorrente < menorDesdobramento) {
					menorDesdobramento = desdobramentoCorrente;
				}

			} catch (Exception e) {
				/* Nao ha problema */ }

			// Padroniza a data de vencimento
			if (finDestVO.asTimestamp("DTVENC").compareTo(finOrigVO.asTimestamp("DTVENC")) != 0) {
				finDestVO.setProperty("DTVENC", finOrigVO.getProperty("DTVENC"));

				finDestEntity.setValueObject((EntityVO) finDestVO);
			}

			// Overdue titles are collected only when the parameter is on; otherwise the later
			// recalculation does nothing.
			if (this.paramRecalcularDtVencParcelasVencidas) {

				// Obtem somente as datas e remove as horas e os minutos
				Timestamp dtVenc = TimeUtils.clearTime(finDestVO.asTimestamp("DTVENC"));
				// Without DTFATUR the current date is the reference. For example, a title due on
				// the 5th, invoiced on the 10th, is collected.
				Timestamp dtFatur = (cabVO.asTimestamp("DTFATUR") != null ? TimeUtils.clearTime(cabVO.asTimestamp("DTFATUR")) : TimeUtils.clearTime(TimeUtils.getNow()));

				if (dtVenc.before(dtFatur)) {
					finVencidosEntities.add(finDestEntity);
				}
			}
		}

		// Recalcula os financeiros vencidos de acordo com a data de vencimento
		// base da nota de destino
		recalcularVencimento(finVencidosEntities, menorDesdobramento == 999999999 ? 0 : menorDesdobramento);
	}

	/**
	 * Recalcula o vencimento dos financeiros vencidos.
	 * 
	 * @param finVencidosEntities
	 * @param desdobInicial
	 * @throws Exception
	 */
	private void recalcularVencimento(Collection<PersistentLocalEntity> finVencidosEntities, int desdobInicial) throws Exception {

		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
        GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
        if (c != null) NavegadorLinearVencimento.registry(c,baseVO.asInt("DIABASEVENCIMENTO"));
        
		// With several overdue titles they are first merged into one, so only a single due date is
		// calculated.
		if (this.paramRecalcularDtVencParcelasVencidas && !finVencidosEntities.isEmpty()) {
			// Se houver mais de 1 financeiro os agrupa
			DynamicVO finVO = null;
			if (finVencidosEntities.size() > 1) {
				finVO = agruparFinanceiros(finVencidosEntities);
			} else {
				PersistentLocalEntity finEntity = finVencidosEntities.iterator().next();
				finVO = (DynamicVO) finEntity.getValueObject();
			}

			Timestamp dtBaseVencto = ComercialUtils.dataBaseVencimento(this.cabVO);

			finVO.setProperty("DTVENC", null);
			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
				finder.setOrderBy("this.PRAZO");
				Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
				// Only the installment with the smallest PRAZO is used for the merged title.
				DynamicVO ppgVO = parcelasPagamentos.iterator().next();
				CentralFinanceiro.VencimentoAPrazoParam param = new CentralFinanceiro.VencimentoAPrazoParam();
				Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
				param.dtBaseVct = dtBaseVencto;
				param.dtNeg = dtNeg;
				param.vctNegoc = dtNeg.getTime() == dtBaseVencto.getTime();
				param.parcVO = cabVO.asDymamicVO("Parceiro");
				param.dataInicialCalcPrazo = param.dtBaseVct;
				param.dtBaseVct= ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
				param.mesAnterior = -1;
				param.diaFixo = 0;
				param.ano = 0;
				param.desdobramento = 0;
				param.codParc = cabVO.asBigDecimal("CODPARC");
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}

			// The entity is fetched again by NUFIN because finVO may belong to the receptor of a
			// merge, not to a collected entity.
			PersistentLocalEntity finEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { finVO.asBigDecimal("NUFIN") });

			finEntity.setValueObject((EntityVO) finVO);

			// The new due date may coincide with another title's. Those are merged before
			// renumbering, so the numbers run without gaps.
			agruparFinanceirosPorVencimento();

			ajustarDesdobramento(desdobInicial);
		}
	}

	/**
	 * Agrupa os financeiros da colecao num unico financeiro. Os financeiros que
	 * serao agrupados, serao removidos fisicamente do banco de dados. O primeiro
	 * financeiro da colecao sera o que ira receber os valores dos demais. Os
	 * impostos digitados do receptor serao apagados e os impostos gerados
	 * novamente.
	 * 
	 * @param financeirosEntities
	 * @return o financeiro receptor
	 * @throws Exception
	 */
	private DynamicVO agruparFinanceiros(Collection<PersistentLocalEntity> financeirosEntities) throws Exception {
		// The first title, which is the earliest DTVENC under the finder's order, receives the
		// values. The collection must not be empty. The only callers pass two or more titles.
		Iterator<PersistentLocalEntity> it = financeirosEntities.iterator();
		PersistentLocalEntity finReceptorEntity = it.next();
		DynamicVO finReceptorVO = (DynamicVO) finReceptorEntity.getValueObject();

		// Remove os impostos do financeiro receptor
		removerImpostosDigitados(finReceptorVO.asBigDecimal("NUFIN"));
		finReceptorVO.setProperty("BASEINSS", null);
		finReceptorVO.setProperty("BASEIRF", null);
		finReceptorVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRISS", BigDecimal.ZERO);

		PersistentLocalEntity finDoadorEntity = null;
		DynamicVO finDoadorVO = null;

		// Monta a lista dos campos financeiros, para facilitar a soma
		// destes campos
		String[] camposFinanceiro = buildCamposFinanceiro();

		while (it.hasNext()) {
			finDoadorEntity = it.next();
			finDoadorVO = (DynamicVO) finDoadorEntity.getValueObject();

			somarValor(finReceptorVO, finDoadorVO, camposFinanceiro);

			// Each donor is deleted once its values are added to the receptor.
			finDoadorEntity.remove();
		}

		// The slip fee is recalculated after summing, so it reflects the merged value.
		calcularTaxaBoleta(finReceptorVO, finReceptorVO.asInt("RECDESP"));
		gerarImpostosNoFinanceiro(finReceptorVO);

		finReceptorEntity.setValueObject((EntityVO) finReceptorVO);

		return finReceptorVO;
	}

	/**
	 * O método agrupa os titulos da nota com base no vencimento de todos os
	 * titulos que possuirem a mesma data.
	 */
	private void agruparFinanceirosPorVencimento() throws Exception {
		Collection<PersistentLocalEntity> finEntities = getFinanceirosNota(cabVO);

		Map<BigDecimal, ArrayList> financeirosPorVencimento = new HashMap();

		for (PersistentLocalEntity finCorrenteEntity : finEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();

			Timestamp dtVencCorrente = TimeUtils.clearTime(finCorrenteVO.asTimestamp("DTVENC"));

			// O valor do timestamp em milisegundos é o suficiente para juntar os registros pela data de vencimento.
			BigDecimal chave = BigDecimal.valueOf(dtVencCorrente.getTime());

			ArrayList financeiros = null;

			if (financeirosPorVencimento.containsKey(chave)) {
				financeiros = financeirosPorVencimento.get(chave);
			} else {
				financeiros = new ArrayList();
				financeirosPorVencimento.put(chave, financeiros);
			}

			financeiros.add(finCorrenteEntity);
		}

		// HashMap order is arbitrary, so groups are merged in no fixed order. Groups of one title
		// are left as they are.
		Iterator<Map.Entry<BigDecimal, ArrayList>> it = financeirosPorVencimento.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BigDecimal, ArrayList> entry = it.next();

			ArrayList financeiros = entry.getValue();

			if (financeiros.size() <= 1) {
				continue;
			}

			agruparFinanceiros(financeiros);
		}

	}

	/**
	 * Percorre os financeiros destino e ajusta o desdobramento de acordo com o
	 * numero inicial informado. A ordem dos financeiros leva em consideracao a
	 * clausula ORDER BY DTVENC, ou seja, conforme a coluna DTVENC sera
	 * desdobrado o financeiro. O numero inicial informado sera o valor de
	 * desdobramento do primeiro financeiro, e sera incrementado em 1 a cada
	 * financeiro encontrado.
	 * 
	 * @param desdobInicial
	 * @throws Exception
	 */
	private void ajustarDesdobramento(int desdobInicial) throws Exception {
		// Numbering follows DTVENC order. For example, desdobInicial 3 with three titles gives
		// "3","4","5".
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		for (PersistentLocalEntity finCorrenteEntity : finDestEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();

			finCorrenteVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			finCorrenteEntity.setValueObject((EntityVO) finCorrenteVO);
		}
	}

	/**
	 * Soma ao financeiro receptor o valor de cada campo informado do financeiro
	 * doador, arredondando o resultado para 2 casas decimais.
	 * 
	 * @param receptorVO
	 * @param doadorVO
	 * @param campos
	 * @throws Exception
	 */
	private void somarValor(DynamicVO receptorVO, DynamicVO doadorVO, String[] campos) throws Exception {

		// Missing values count as zero, and each sum is rounded to 2 decimals. For example, 100.10
		// + 50.25 gives 150.35.
		for (String campo : campos) {
			BigDecimal result = receptorVO.asBigDecimalOrZero(campo).add(
				doadorVO.asBigDecimalOrZero(campo),
				BigDecimalUtil.MATH_CTX);
			receptorVO.setProperty(campo, BigDecimalUtil.getRounded(result, 2));
		}
	}

	/**
	 * Remove todos os impostos do financeiro que tenham
	 * <code>DIGITADO = 'S'</code> e <code>NUFIN = nuFin</code>
	 * 
	 * @param nuFin
	 * @throws Exception
	 */
	private void removerImpostosDigitados(BigDecimal nuFin) throws Exception {
		FinderWrapper finder = new FinderWrapper("ImpostoFinanceiro", "this.NUFIN = ? and this.DIGITADO = 'S'", new Object[] { nuFin });
		this.dwfEntityFacade.removeByCriteria(finder);
	}
	
	/**
	 * Obtem todos os financeiros das notas destino, que estão sendo inseridas ou
	 * alteradas. A nota destino sera informada pelo parametro
	 * <code>cabVO</code>. Os financeiros das respectivas notas origens serao
	 * ignorados.
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static Collection<PersistentLocalEntity> getFinanceirosNota(DynamicVO cabVO) throws Exception {
		BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");

		FinderWrapper finderDest = getFinderFinanceirosNota(cabVO, codTipTitGnre);
		return EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderDest);
	}
	
	/**
	 * Obtem todos os financeiros das notas destino, que estão sendo inseridas ou
	 * alteradas. A nota destino sera informada pelo parametro
	 * <code>cabVO</code>. Os financeiros das respectivas notas origens serao
	 * ignorados.
	 * 
	 * @param cabVO
	 * @return
	 * @throws Exception
	 */
	public static Collection<DynamicVO> getFinanceirosNotaVO(DynamicVO cabVO) throws Exception {
		BigDecimal codTipTitGnre = (BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st");
		
    	FinderWrapper finderDest = getFinderFinanceirosNota(cabVO, codTipTitGnre);
    	return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderDest);
	}

	/**
	 * Titles with NUNOTA 0 or NUFIN <= 0 are excluded. Titles whose DESDOBDUPL is one of the
	 * listed codes are excluded as well.
	 */
	private static FinderWrapper getFinderFinanceirosNota(DynamicVO cabVO, BigDecimal codTipTitGnre) {
		StringBuffer where = new StringBuffer();
		where.append(" this.NUNOTA = ? ");
		where.append(" AND this.CODEMP = ? ");
		where.append(" AND this.CODPARC = ? ");
		where.append(" AND this.NUNOTA <> 0 ");
		where.append(" AND this.NUFIN > 0 ");
		where.append(" AND (? = 0 OR (this.CODTIPTIT <> ? AND NOT EXISTS (SELECT 1 FROM TGFPAR PAR, TSICID CID, TSIUFS UFS WHERE PAR.CODPARC = ? AND PAR.CODCID = CID.CODCID AND CID.UF = UFS.CODUF AND this.CODTIPTIT = nullValue(UFS.TIPTITGNREFCPST,-1)))) ");
		where.append(" AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");
				
		// The parameter order must match the placeholders: NUNOTA, CODEMP, CODPARC, the GNRE type
		// twice, then CODPARC for the subquery. A GNRE parameter of 0 turns off the title-type
		// filter.
		FinderWrapper finderDest = new FinderWrapper("Financeiro", where.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), codTipTitGnre, codTipTitGnre, cabVO.asBigDecimal("CODPARC") });
		// Callers pair titles with installments or origin titles by position, so this DTVENC
		// ordering must stay.
		finderDest.setOrderBy("DTVENC");
		return finderDest;
	}

	/**
	 * Método responsável por montar a lista de colunas do financeiro que serão
	 * somadas ao agrupar financeiros.
	 * 
	 * @return String[] com a lista de campos do financeiro.
	 * @throws Exception
	 */
	private String[] buildCamposFinanceiro() throws Exception {
		// Only these value columns are added when titles are merged. The other columns keep the
		// receptor's values.
		String listaDeCamposParaAgrupar = "VLRDESDOB,VLRJURO,VLRDESC,VLRMULTA,CARTAODESC,DESPCART,VLRVENDOR,VLRJURONEGOC,VLRMULTANEGOC,VLRJUROLIB,VLRMULTALIB,VLRVARCAMBIAL,VLRJUROEMBUT,VLRMULTAEMBUT";
		return listaDeCamposParaAgrupar.split(",");
	}

}
