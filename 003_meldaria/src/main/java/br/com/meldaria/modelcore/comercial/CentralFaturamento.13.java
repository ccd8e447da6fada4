package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CentralFaturamento {
	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbcWrapper;
	private int paramNatDevolucao;
	
	/**
	 * True when the sale type has no installments or any installment lacks DTFIX; only then are
	 * due dates shifted.
	 */
	private boolean dtFixIsEmpty(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if ((parcelasPagamentos == null) || parcelasPagamentos.isEmpty()) {
			return true;
		}
		Iterator<DynamicVO> iterator = parcelasPagamentos.iterator();
		DynamicVO ppgVO;
		while (iterator.hasNext()) {
			ppgVO = iterator.next();
			if (ppgVO.getProperty("DTFIX") == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any installment of the sale type settles on confirmation; no installments gives
	 * false.
	 */
	private boolean baixaNaConfirmacao(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		@SuppressWarnings("unchecked")
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if ((parcelasPagamentos == null) || parcelasPagamentos.isEmpty()) {
			return false;
		}
		Iterator<DynamicVO> iterator = parcelasPagamentos.iterator();
		DynamicVO ppgVO;
		while (iterator.hasNext()) {
			ppgVO = iterator.next();
			if ("S".equals(ppgVO.asString("BAIXA"))) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private void incluiFinanceiro(String provisao, DynamicVO cabVO, Collection<? extends Object> financeiros) throws Exception {
		// Nro dias que tem que aumentar o vencimento
		int dias = 0;
		
		// Indica se alguma parcela do tipo de venda não tem data fixa
		// (ou se o tipo de venda não tem parcelas)
		boolean dtFixParcelasVazia = dtFixIsEmpty(cabVO);
		dtFixIsEmpty(cabVO);
		if (dtFixParcelasVazia) {
			dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
		}
		
		DynamicVO topOrigemVO = (DynamicVO) cabOrigemVO.asDymamicVO("TipoOperacao");
		// Remessa, serviço e conhecimento: Jamais tem diferença dos vencimentos dos novos
		// títulos para os vencimentos dos títulos antigos
		if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
			dias = 0;
		}

		double notaNovaDivAntiga;
		// Ratio of new to original note value, used to scale every copied title. Equal values give
		// exactly 1 so the amounts are not touched by floating division; e.g. new 500 over
		// original 1000 gives 0.5.
		if (cabVO.asDouble("VLRNOTA") == cabOrigemVO.asDouble("VLRNOTA")) {
			notaNovaDivAntiga = 1D;
		} else {
			notaNovaDivAntiga = cabVO.asDouble("VLRNOTA") / cabOrigemVO.asDouble("VLRNOTA");
		}
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal vendor = BigDecimal.ZERO;

		// verifica se a soma dos valores dos financeiros iguais ao da nota
		// original. Se for, podemos corrigir a diferença que surge do
		// arredondamento da parte.
		Iterator<?> ite = financeiros.iterator();
		PersistentLocalEntity finEntity;
		DynamicVO finVO;
		while (ite.hasNext()) {
			finEntity = (PersistentLocalEntity)ite.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			total = total.add(finVO.asBigDecimalOrZero("VLRDESDOB").add(getVlrBaixado(finVO)));
			vendor = vendor.add(finVO.asBigDecimalOrZero("VLRVENDOR"));
		}
		
		// Both sides are rounded to 2 decimals. Only when the original titles (including what was
		// already paid) add up to the original note may the last new title absorb the rounding
		// difference.
		boolean ehFinIgualNota = BigDecimalUtil.getRoundedDouble(total.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRNOTA"), 2);
		boolean ehVendorIgualNota = BigDecimalUtil.getRoundedDouble(vendor.doubleValue(), 2) == BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRVENDOR"), 2);
		// From here on these sums hold the values of the new titles.
		total = BigDecimal.ZERO;
		vendor = BigDecimal.ZERO;

		
		Iterator<?> pesqFin = financeiros.iterator();
		// With no titles, finEntity stays null, no CentralFinanceiro is created and the loop below
		// never runs.
		finEntity = pesqFin.hasNext() ? (PersistentLocalEntity)pesqFin.next() : null;
		finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

		// Em remessa, pula os financeiros de origem já baixados
		if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
			while ((finVO != null) && (finVO.asTimestamp("DHBAIXA") != null)) {
				finEntity = pesqFin.hasNext() ? (PersistentLocalEntity)pesqFin.next() : null;
				finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;
			}
		}

		CentralFinanceiro centralFinanceiro = null;
		if (finEntity != null) {
			centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, null);
		}
		while (finEntity != null) {
			DynamicVO novoFinVO;
			finVO = (DynamicVO) finEntity.getValueObject();
			novoFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			novoFinVO = finVO.buildClone();
			// Clearing the key makes the clone a new record; NUFIN is generated further down.
			novoFinVO.setPrimaryKey(null);
			novoFinVO.clearReferences();
			
			// Read before CODPARC may be replaced by the recipient, so the GNRE check compares
			// against the original partner.
			BigDecimal codParcAnterior = novoFinVO.asBigDecimalOrZero("CODPARC");
			if (cfg.isFaturarDestinatario()) {
				novoFinVO.setProperty("CODPARC", cabVO.asInt("CODPARC"));
			}

			double vlrBaixado = getVlrBaixado(finVO).doubleValue();
			// Already paid amounts count toward the base; e.g. 300 open plus 100 paid at ratio 0.5
			// gives 200.
			novoFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded((finVO.asDouble("VLRDESDOB") + vlrBaixado) * notaNovaDivAntiga, 2));
			novoFinVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(finVO.asDouble("VLRVENDOR") * notaNovaDivAntiga, 2));
			// Remessa, serviço and conhecimento undo the ratio and keep only the open part: 200 /
			// 0.5 - 100 gives 300. Because the scaled value was rounded first, the result is
			// rounded again.
			if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
				double vlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB").doubleValue();
				if (vlrBaixado > 0) {
					vlrDesdob /= notaNovaDivAntiga;
					vlrDesdob -= vlrBaixado;
				}
				// Redondar o valor da parcela 
				vlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob, 2);
				novoFinVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrDesdob));
			}

			total = total.add(novoFinVO.asBigDecimalOrZero("VLRDESDOB"));
			vendor = vendor.add(novoFinVO.asBigDecimalOrZero("VLRVENDOR"));

			novoFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			novoFinVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));
			novoFinVO.setProperty("DTENTSAI", cabVO.asTimestamp("DTENTSAI"));
			novoFinVO.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));

			// Fills DTVENCINIC from DTVENC on the source title so the shift and the copy below
			// always have a start date.
			if (finVO.getProperty("DTVENC") != null) {
				if (finVO.asTimestamp("DTVENCINIC") == null) {
					finVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENC"));
				}
				// Desloca os vencimentos, exceto em venda à vista com baixa na confirmação
				// (a menos que o parâmetro mande manter a regra também para títulos à vista)
				if (dtFixParcelasVazia
						&& (MGECoreParameter.getParameterAsBoolean("com.manter.util.data.vencimento.titulo.avista")
						|| !ComercialUtils.isVendaAvista(cabVO) || !baixaNaConfirmacao(cabVO))) {
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(finVO.asTimestamp("DTVENCINIC").getTime());
					//Aumenta as datas com base na data de movimentação
					cal.add(Calendar.DATE, dias);
					Timestamp dtVencInic = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					dtVencInic = FeriadoUtil.vencimentoParaSegunda(dtVencInic, (BigDecimal) finVO.asBigDecimal("CODPARC"), false);
					cal.setTimeInMillis(finVO.asTimestamp("DTVENC").getTime());
					cal.add(Calendar.DATE, dias);
					Timestamp dtVenc = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					//Ajustar o vencimento para segunda-feira, se necessário
					dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, (BigDecimal) finVO.asBigDecimal("CODPARC"), false);
					novoFinVO.setProperty("DTVENCINIC", dtVencInic);
					novoFinVO.setProperty("DTVENC", dtVenc);
				} else {
					// Mantém os vencimentos do título original
					novoFinVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENCINIC"));
					novoFinVO.setProperty("DTVENC", finVO.asTimestamp("DTVENC"));
				}
			}
			
			novoFinVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
			novoFinVO.setProperty("DHBAIXA", null);
			novoFinVO.setProperty("VLRBAIXA", null);
			novoFinVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
			novoFinVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
			novoFinVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			// Every new title gets the same fixed DHTIPOPERBAIXA with cleared time, paired with
			// CODTIPOPERBAIXA zero.
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.YEAR, 1998);
			novoFinVO.setProperty("DHTIPOPERBAIXA", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
			novoFinVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			novoFinVO.setProperty("NUBCO", null);
			novoFinVO.setProperty("NURENEG", null);
			novoFinVO.setProperty("NUDEV", null);
			novoFinVO.setProperty("NOSSONUM", null);
			FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
			// The key generator receives this wrapper in its event, so the session is opened
			// first.
			jdbcWrapper.openSession();
			BigDecimal nuFin = (BigDecimal) finKeyGen.generateKey(new KeyGenerateEvent(dwfEntityFacade.getDAOInstance("Financeiro"), jdbcWrapper, null));
			novoFinVO.setProperty("NUFIN", nuFin);
			novoFinVO.setProperty("PROVISAO", provisao);

// Se a nota não está liberada e o título não é provisão ...
			if (!"L".equals(cabVO.asString("STATUSNOTA")) && ("N".equals(novoFinVO.asString("PROVISAO")))) {
				novoFinVO.setProperty("RECDESP", BigDecimal.ZERO);
			} else {
				int tipTitGNREST = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();

				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });

				// A zero parameter turns off GNRE handling.
				boolean ehCodTipTitGNRE = (tipTitGNREST != 0) && (novoFinVO.asInt("CODTIPTIT") == tipTitGNREST);
				boolean ehNotaGnre = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE")
						&& ((cabVO.asDouble("VLRSUBST") != 0) || (cabVO.asDouble("VLRSTEXTRANOTATOT") != 0));
				boolean ehParceiroGnre = (BigDecimalUtil.getValueOrZero(ComercialUtils.getParceiroGNRE(cabVO)).intValue() == codParcAnterior.intValue()) && (codParcAnterior.intValue() != 0);
				// All three conditions must hold; otherwise RECDESP follows ATUALFIN of the
				// invoicing operation type.
				if (ehCodTipTitGNRE && ehNotaGnre && ehParceiroGnre) {
					// O parceiro para os titulos de tipo de titulo GNRE
					// devem ser iguais aos da nota original, diferente dos demais que podem ser alterados
					// de acordo com a regra do uniao nota.
					finVO.setProperty("CODPARC", codParcAnterior);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				} else {
					novoFinVO.setProperty("RECDESP", (BigDecimal) topFaturaVO.asBigDecimal("ATUALFIN"));
				}
			}
			if ("D".equals(cabVO.asString("TIPMOV")) && (paramNatDevolucao != 0)) {
				novoFinVO.setProperty("CODNAT", new BigDecimal(paramNatDevolucao));
			}
			novoFinVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			novoFinVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			novoFinVO.setProperty("NUMCONTRATO", finVO.asBigDecimal("NUMCONTRATO"));
			novoFinVO.setProperty("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));
			if ("D".equals(cabVO.asString("TIPMOV"))) {
				novoFinVO.setProperty("TIPMARCCHEQ", "I");
			}
			// Advancing before the adjustment lets a null finVO mark the current title as the last
			// one.
			finEntity = pesqFin.hasNext() ? (PersistentLocalEntity)pesqFin.next() : null;
			finVO = finEntity != null ? (DynamicVO) finEntity.getValueObject() : null;

			// Ajusta diferenca de arredondamento aplicado se for o último
			// financeiro sobre a soma da parte, caso ele exista
			if ((finVO == null)) {
				if (ehFinIgualNota && (total.doubleValue() != cabVO.asDouble("VLRNOTA"))) {
					novoFinVO.setProperty("VLRDESDOB", novoFinVO.asBigDecimalOrZero("VLRDESDOB").add(cabVO.asBigDecimalOrZero("VLRNOTA")).subtract(total));
				}
				if (ehVendorIgualNota && (vendor.doubleValue() != cabVO.asDouble("VLRVENDOR"))) {
					novoFinVO.setProperty("VLRVENDOR", novoFinVO.asBigDecimalOrZero("VLRVENDOR").add(cabVO.asBigDecimalOrZero("VLRVENDOR")).subtract(vendor));
				}
			}

			// The currency value is copied only when the note carries a positive one.
			if (cabVO.asBigDecimalOrZero("VLRMOEDA").floatValue() > 0) {
				novoFinVO.setProperty("VLRMOEDA", cabVO.asBigDecimal("VLRMOEDA"));
			}

			// Fees and taxes are set on the VO before it is written, so they are saved with it.
			centralFinanceiro.calcularTaxaBoleta(novoFinVO, topFaturaVO.asInt("ATUALFIN"));
			centralFinanceiro.gerarImpostosNoFinanceiro(novoFinVO);
			
			// NUFIN was just generated, so the lookup normally fails and the title is created. If
			// a record with that key exists, it is overwritten.
			try {
				PersistentLocalEntity novoFinEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { novoFinVO.asBigDecimal("NUFIN") });
				novoFinEntity.setValueObject((EntityVO) novoFinVO);
			} catch (FinderException e) {
				dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
			}

			// gerou um só
			if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
				break;
			}
		}
		
		// Accounts are changed only if at least one of the two is configured as nonzero.
		if(BigDecimalUtil.getValueOrZero(cfg.getConta1()).doubleValue() != 0 || BigDecimalUtil.getValueOrZero(cfg.getConta2()).doubleValue() != 0) {
			this.alterarContas(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	/**
	 * Provisional financial batching is switched on for the item inclusion and always processed,
	 * even if the inclusion throws.
	 */
	private void incluiItens(DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota,
			int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception {
		try {
			ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
			doIncluirItens(cabVO, queSomaIte, queSomaIteGrupo, totalServicosNota, totalItensNota, notasSelecao);
		} finally {
			ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
		}
	}
}
