package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;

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

/**
 * Classe responsavel pelo faturamento de notas, e apuracao de impostos.
 */

public class CentralFaturamento {

	private ConfiguracaoFaturamento cfg;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;

	private int paramNatDevolucao;

	/**
	 * Inclui os financeiros da nota faturada a partir dos financeiros da nota de origem.
	 * 
	 * @param provisao
	 *            O valor do campo PROVISAO, podendo ser 'S' ou 'N'.
	 * @param cabVO
	 *            O value object da nota utilizada.
	 * @param financeiros
	 *            A coleÃ§Ã£o contendo os objetos financeiros.
	 * @throws Exception
	 *             Caso ocorra algum erro de banco de dados
	 */
	private void incluiFinanceiro(final String provisao, final DynamicVO cabVO, Collection<?> financeiros)
			throws Exception {
		// verifica a origem do faturamento
		Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);

		// Pega a diferenÃ§a em dias da data dos financeiros originais e
		// comparando com a data da nota original
		// Adicionando a diferenÃ§a na data da nota nova
		Iterator<?> ite;
		PersistentLocalEntity finEntity;
		DynamicVO finVO;
		int dias = 0;
		boolean temDtFixEmpty = dtFixIsEmpty(cabVO);
		dtFixIsEmpty(cabVO);
		if (temDtFixEmpty) {
			dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
		}
		DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");
		if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
			// Os serviÃ§os sempre vÃ£o vencer na data prevista
			dias = 0;
		}

		// Ratio of the new note value to the origin note value, used to scale every copied title.
		// Equal values give exactly 1.0 so no floating error creeps in; e.g. new 500.00 over
		// origin 1000.00 gives 0.5.
		double notaNovaDivAntiga;
		if (cabVO.asDouble("VLRNOTA") == cabOrigemVO.asDouble("VLRNOTA")) {
			notaNovaDivAntiga = 1.0;
		} else {
			notaNovaDivAntiga = cabVO.asDouble("VLRNOTA") / cabOrigemVO.asDouble("VLRNOTA");
		}

		BigDecimal total = BigDecimal.ZERO;
		BigDecimal vendor = BigDecimal.ZERO;

		ite = financeiros.iterator();
		while (ite.hasNext()) {
			finEntity = (PersistentLocalEntity) ite.next();
			finVO = (DynamicVO) finEntity.getValueObject();
			// Antes de somar, insere o valor baixado ao valor desdobrado do
			// financeiro original
			total = total.add(finVO.asBigDecimalOrZero("VLRDESDOB").add(getVlrBaixado(finVO)));
			vendor = vendor.add(finVO.asBigDecimalOrZero("VLRVENDOR"));
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					cabVO.asBigDecimalOrZero("NUNOTA").toString());
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					"CentralFaturamento.incluiFinanceiro.finVO1: " + TimeUtils.formataDDMMYYYY(finVO.asTimestamp("DTVENC")));
		}

		// Computed before the second pass. Only when the original titles matched the origin note
		// to 2 decimals will the last new title absorb the rounding remainder.
		boolean ehFinIgualNota = BigDecimalUtil.getRoundedDouble(total.doubleValue(), 2)
				== BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRNOTA"), 2);
		boolean ehVendorIgualNota = BigDecimalUtil.getRoundedDouble(vendor.doubleValue(), 2)
				== BigDecimalUtil.getRoundedDouble(cabOrigemVO.asDouble("VLRVENDOR"), 2);

		// Reset so the second pass sums the new, scaled titles instead of the originals.
		total = BigDecimal.ZERO;
		vendor = BigDecimal.ZERO;

		Iterator<?> pesqFin = financeiros.iterator();
		// An empty collection leaves finEntity null, so no CentralFinanceiro is created and the
		// copy loop never runs.
		finEntity = (pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null);
		finVO = (finEntity != null ? (DynamicVO) finEntity.getValueObject() : null);

		// For P, titles that already have DHBAIXA are skipped and only the first open one is
		// copied; the loop breaks after it.
		if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
			// Se for para faturar em um sÃ³ pode faturar apenas o primeiro
			// financeiro
			while (finVO != null) {
				if (finVO.asTimestamp("DHBAIXA") == null) {
					break;
				}
				finEntity = (pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null);
				finVO = (finEntity != null ? (DynamicVO) finEntity.getValueObject() : null);
			}
		}
		CentralFinanceiro centralFinanceiro = null;
		if (finEntity != null) {
			centralFinanceiro = new CentralFinanceiro();
			centralFinanceiro.inicializaNota(cabVO, null);
		}

		// Buscar caracteristicas Tipo de Negociação
		DynamicVO tpvVO = ComercialUtils
				.getTipoNegociacao(BigDecimal.valueOf(cabVO.asInt("CODTIPVENDA")));

		boolean contaInfoFaturamento = BigDecimalUtil.getValueOrZero(cfg.getConta1()).intValue() != 0
				|| BigDecimalUtil.getValueOrZero(cfg.getConta2()).intValue() != 0;

		while (finEntity != null) {
			finVO = (DynamicVO) finEntity.getValueObject();
			DynamicVO novoFinVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			// The clone replaces the default instance, so every field of the source title is
			// carried over unless overwritten below.
			novoFinVO = finVO.buildClone();

			// Clearing the key makes the clone a new record; NUFIN is assigned from the key
			// generator further down.
			novoFinVO.setPrimaryKey(null);
			novoFinVO.clearReferences();

			// Captured before CODPARC can be overwritten by the destination or NUREM rules,
			// because the GNRE partner check needs the original partner.
			BigDecimal codParcAnterior = novoFinVO.asBigDecimalOrZero("CODPARC");

			if (cfg.isFaturarDestinatario()) {
				novoFinVO.setProperty("CODPARC", cabVO.asInt("CODPARC"));
			}

			// Antes de calcular o valor desdobrado do financeiro novo acumula o
			// valor baixado ao do financeiro original
			// Isto faz com que o novo valor desdobrado seja a soma das baixas
			// + o desdobramento atual
			double vlrBaixado = getVlrBaixado(finVO).doubleValue();
			novoFinVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(
					(finVO.asDouble("VLRDESDOB") + vlrBaixado) * notaNovaDivAntiga,
					2));
			novoFinVO.setProperty("VLRVENDOR",
					BigDecimalUtil.getRounded(finVO.asDouble("VLRVENDOR") * notaNovaDivAntiga, 2));

			if ("P-S-U".indexOf(topOrigemVO.asString("TIPFATSERV")) > -1) {
				// Se for um agendamento de serviÃ§os subtrai o valor baixado do
				// valor desdobrado
				// TambÃ©m faz a diferenÃ§a na nota para manter propocional
				double vlrDesdob = novoFinVO.asBigDecimalOrZero("VLRDESDOB").doubleValue();

				// For services with payments, the ratio is undone and the paid part removed. E.g.
				// desdob 300, paid 100, ratio 0.5: (400*0.5)=200, 200/0.5=400, 400-100=300.
				if (vlrBaixado > 0) {
					vlrDesdob = vlrDesdob / notaNovaDivAntiga;
					vlrDesdob = vlrDesdob - vlrBaixado;
				}

				vlrDesdob = BigDecimalUtil.getRoundedDouble(vlrDesdob, 2);
				novoFinVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrDesdob));
			}

			total = total.add(novoFinVO.asBigDecimalOrZero("VLRDESDOB"));
			vendor = vendor.add(novoFinVO.asBigDecimalOrZero("VLRVENDOR"));

			// Mantem a diferenca em dias entre o DTPRAZO e a DTNEG do financeiro
			// caso tenha alterado a data de vencimento
			int diasPrazo = 0;
			// Must run before DTNEG is replaced with the new note date, since it measures DTPRAZO
			// against the title's own DTNEG.
			if (dias > 0) {
				if (novoFinVO.asTimestamp("DTPRAZO") != null) {
					diasPrazo = TimeUtils.getDifference(novoFinVO.asTimestamp("DTPRAZO"), novoFinVO.asTimestamp("DTNEG"));
				}
			}

			novoFinVO.setProperty("NUMNOTA", BigDecimal.ZERO);
			//Parâmetro para manter as datas do financeiro de origem no faturamento.
			final boolean manterDtVencFaturamento = MGECoreParameter.getParameterAsBoolean("com.manter.data.vencimento.copia.financeiros.faturamento")
					&& ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));

			//Quando setada mantém a data de vencimento da nota de origem no financeiro da nota de faturamento.
			if(!manterDtVencFaturamento)
				novoFinVO.setProperty("DTNEG", cabVO.asTimestamp("DTNEG"));

			if (novoFinVO.asTimestamp("DTPRAZO") != null) {

				Timestamp dtPrazo = cabVO.asTimestamp("DTNEG");

				// A zero gap leaves DTPRAZO as cloned; otherwise it is rebuilt from the new note
				// DTNEG plus the same gap.
				if (diasPrazo > 0) {
					dtPrazo = new Timestamp(TimeUtils.add(dtPrazo.getTime(), diasPrazo, Calendar.DAY_OF_MONTH));
					novoFinVO.setProperty("DTPRAZO", dtPrazo);
				}
			}

			novoFinVO.setProperty("DTENTSAI", cabVO.asTimestamp("DTENTSAI"));
			novoFinVO.setProperty("SERIENOTA", cabVO.asString("SERIENOTA"));

			if (cabVO.asBigDecimalOrZero("NUREM").compareTo(BigDecimal.ZERO) != 0) {
				novoFinVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
				novoFinVO.setProperty("CODPARC", cabVO.asBigDecimal("CODPARC"));
			}

			if (finVO.getProperty("DTVENC") != null) {

				ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
						cabVO.asBigDecimalOrZero("NUNOTA").toString());
				ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
						"CentralFaturamento.incluiFinanceiro.finVO2: " + finVO.asTimestamp("DTVENC"));

				DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
				boolean vencido = TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"),
						cabVO.asTimestamp("DTNEG")) < 0;
				boolean ehDevolucaoDeVenda = "D".indexOf(topVO.asString("TIPMOV")) > -1;
				boolean ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));

				// When this holds, dias is recomputed and stays changed for every later title in
				// the loop.
				boolean forcaCalculoDtvencDtFix = !temDtFixEmpty
						&& vencido && (ehDevolucaoDeVenda || ehComplemento);

				if (forcaCalculoDtvencDtFix) {
					dias = ComercialUtils.diffDataBaseVencimento(cabVO, cabOrigemVO);
				}

				// Fills DTVENCINIC on the source VO because both branches below read it, and the
				// calendar shift would fail on a null.
				if (finVO.asTimestamp("DTVENCINIC") == null) {
					finVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENC"));
				}

				/*
				 * NÃ£o faz o ajuste da 'Data de Vencimento' pela regra do DT FIX do parceiro
				 * quando o parÃ¢metro com.manter.util.data.vencimento.titulo.avista estiver
				 * desmarcado e a nota for uma venda Ã  vista com a baixa na confirmaÃ§Ã£o
				 */
				boolean manterDiaUtilVendaAVista = !MGECoreParameter.getParameterAsBoolean("com.manter.util.data.vencimento.titulo.avista")
						&& ComercialUtils.isVendaAvista(cabVO)
						&& baixaNaConfirmacao(cabVO);

				// Keeps the source due dates when the partner fixed-date rule applies and no
				// recalculation is forced, for cash sales settled on confirmation, or when the
				// keep-dates parameter is on.
				if ((!temDtFixEmpty && !forcaCalculoDtvencDtFix)
						|| manterDiaUtilVendaAVista || manterDtVencFaturamento) {
					novoFinVO.setProperty("DTVENCINIC", finVO.asTimestamp("DTVENCINIC") );
					novoFinVO.setProperty("DTVENC", finVO.asTimestamp("DTVENC"));
				} else {

					// Read before DTVENC is replaced, and after DTNEG became the new note date.
					int diasAteVenc = TimeUtils.getDifference(novoFinVO.asTimestamp("DTVENC"),
							novoFinVO.asTimestamp("DTNEG"));

					Timestamp dtVencInic;
					Timestamp dtVenc;

					// Both dates are shifted by dias, time-cleared and passed through
					// FeriadoUtil.vencimentoParaSegunda for the source partner.
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(finVO.asTimestamp("DTVENCINIC").getTime());
					cal.add(Calendar.DAY_OF_MONTH, dias);

					dtVencInic = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					dtVencInic = FeriadoUtil.vencimentoParaSegunda(dtVencInic, finVO.asBigDecimal("CODPARC"), false);


					cal.setTimeInMillis(finVO.asTimestamp("DTVENC").getTime());
					cal.add(Calendar.DAY_OF_MONTH, dias);

					dtVenc = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
					dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, finVO.asBigDecimal("CODPARC"), false);

					if ((MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos"))
							&& ("1".equals(tpvVO.asString("SUBTIPOVENDA")) == false || MGECoreParameter
									.getParameterAsBoolean("mgecom.usa.venc.dias.fixos.pgto.avista"))) {

						Calendar calOriginal = new GregorianCalendar();
						calOriginal.setTimeInMillis(dtVenc.getTime());
						// E.g. diasAteVenc 45 gives 15; with dias 20 the payment day may move to
						// the next month, with dias 10 it may not.
						int maximoDifParaDiaPag = diasAteVenc % 30;
						boolean podeAvancarMesDiaPagamento = diasAteVenc > 30 && dias > maximoDifParaDiaPag;

						ComercialUtils.ajustaDiaPagamentoParceiro(cabVO.asDymamicVO("Parceiro"), calOriginal, podeAvancarMesDiaPagamento);
						dtVenc = new Timestamp(TimeUtils.clearTime(calOriginal.getTimeInMillis()));
						// The partner payment-day adjustment sets both dates to the same day,
						// dropping the separately shifted DTVENCINIC.
						dtVencInic = new Timestamp(TimeUtils.clearTime(calOriginal.getTimeInMillis()));
					}

					novoFinVO.setProperty("DTVENCINIC", dtVencInic);
					novoFinVO.setProperty("DTVENC", dtVenc);
				}

			}

			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					cabVO.asBigDecimalOrZero("NUNOTA").toString());
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO",
					"CentralFaturamento.incluiFinanceiro.novoFinVO1: " + novoFinVO.asTimestamp("DTVENC"));

			novoFinVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
			novoFinVO.setProperty("DHBAIXA", null);
			novoFinVO.setProperty("VLRBAIXA", null);
			novoFinVO.setProperty("CODTIPOPER", cabVO.getProperty("CODTIPOPER"));
			novoFinVO.setProperty("DHTIPOPER", cabVO.getProperty("DHTIPOPER"));
			novoFinVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			// The calendar keeps the current time of day until clearTime removes it.
			Calendar cal = new GregorianCalendar();
			cal.set(Calendar.DATE, 1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.YEAR, 1998);
			novoFinVO.setProperty("DHTIPOPERBAIXA", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
			novoFinVO.setProperty("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			novoFinVO.setProperty("NUBCO", null);

			// limpa as baixas automaticas

			novoFinVO.setProperty("NURENEG", null);
			novoFinVO.setProperty("NUDEV", null);
			novoFinVO.setProperty("NOSSONUM", null);
			novoFinVO.setProperty("RECEBCARTAO", null);
			novoFinVO.setProperty("NUANTBANC", null);

			novoFinVO.setProperty("PIXTEF", null);

			FinanceiroKeyGen finKeyGen = new FinanceiroKeyGen();
			// The key generator reads through jdbcWrapper, so the session is opened first.
			jdbcWrapper.openSession();
			BigDecimal nuFin = (BigDecimal) finKeyGen
					.generateKey(new KeyGenerateEvent(dwfEntityFacade.getDAOInstance("Financeiro"), jdbcWrapper, null));
			novoFinVO.setProperty("NUFIN", nuFin);

			novoFinVO.setProperty("PROVISAO", provisao);

			// O RECDESP so e ativado para nota liberada, financeiro nao provisionado
			// ou faturamento originado no PDV Web
			if ("L".equals(cabVO.asString("STATUSNOTA")) || !"N".equals(novoFinVO.asString("PROVISAO")) || isFromPDVWeb) {

				int tipTitGNREST = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.st")).intValue();
				int tipTitGNRECte = BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.gnre.cte")).intValue();
				DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
						new Object[] { cabVO.asBigDecimal("CODEMP") });

				boolean ehCodTipTitGNRE = tipTitGNREST != 0 && novoFinVO.asInt("CODTIPTIT") == tipTitGNREST;
				boolean ehCodTipTitGNRECte = tipTitGNRECte != 0 && novoFinVO.asInt("CODTIPTIT") == tipTitGNRECte;
				boolean ehNotaGnre = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE")
						&& (cabVO.asDouble("VLRSUBST") != 0 || cabVO.asDouble("VLRSTEXTRANOTATOT") != 0);
				boolean ehNotaGnreCte = topFaturaVO.asBoolean("GERAGNRE") && empVO.asBoolean("GERAGNRE");

				// A zero partner never counts as the GNRE partner.
				boolean ehParceiroGnre = BigDecimalUtil.getValueOrZero(ComercialUtils.getParceiroGNRE(cabVO))
						.intValue() == codParcAnterior.intValue() && codParcAnterior.intValue() != 0;

				if (ehCodTipTitGNRE && ehNotaGnre && ehParceiroGnre) {
					finVO.setProperty("CODPARC", codParcAnterior);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNREST));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				} else if (ehCodTipTitGNRECte && ehNotaGnreCte && ehParceiroGnre) {
					finVO.setProperty("CODPARC", codParcAnterior);
					finVO.setProperty("RECDESP", BigDecimal.valueOf(-1));
					finVO.setProperty("CODTIPTIT", BigDecimal.valueOf(tipTitGNRECte));
					finVO.setProperty("VLRVENDOR", BigDecimal.ZERO);
				} else if (!existeFormulaParcelaIndependente(cabVO.asBigDecimalOrZero("CODPARC"),
						novoFinVO.asBigDecimalOrZero("CODTIPTIT"))
						&& !existeConfTipoFinPpg(cabVO.asBigDecimalOrZero("CODTIPVENDA"))) {
					novoFinVO.setProperty("RECDESP", topFaturaVO.asBigDecimal("ATUALFIN"));
				}
			} else {
				novoFinVO.setProperty("RECDESP", BigDecimal.ZERO);
			}

			if ("D".equals(cabVO.asString("TIPMOV")) && paramNatDevolucao != 0) {
				novoFinVO.setProperty("CODNAT", BigDecimal.valueOf(paramNatDevolucao));
			}

			novoFinVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			novoFinVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			novoFinVO.setProperty("NUMCONTRATO", finVO.asBigDecimal("NUMCONTRATO"));
			novoFinVO.setProperty("ORDEMCARGA", finVO.asBigDecimal("ORDEMCARGA"));

			// Muda o marcador do cheque para Impresso no caso de devoluÃ§Ã£o
			if ("D".equals(cabVO.asString("TIPMOV"))) {
				novoFinVO.setProperty("TIPMARCCHEQ", "I");
			}

			boolean removeFinGnreDev = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st") == finVO.asInt("CODTIPTIT")
					&& MGECoreParameter.getParameterAsBoolean("com.remove.gnre.dev") && "D".equals(cabVO.asString("TIPMOV"));
			if (removeFinGnreDev) {
				// Removes the current source title from the collection; it must come before the
				// iterator advances, and the collection has to support removal.
				pesqFin.remove();
			}

			// Advancing here lets a null finVO mark the current new title as the last one.
			finEntity = (pesqFin.hasNext() ? (PersistentLocalEntity) pesqFin.next() : null);
			finVO = (finEntity != null ? (DynamicVO) finEntity.getValueObject() : null);

			// A removed GNRE title on a return is neither saved nor checked as last.
			if (removeFinGnreDev) {
				continue;
			}

			if (finVO == null) {
				// The last title takes the rounding remainder. E.g. note 100.00 in three titles of
				// 33.33 totals 99.99, so the last becomes 33.34.
				if (ehFinIgualNota && total.doubleValue() != cabVO.asDouble("VLRNOTA")) {
					novoFinVO.setProperty("VLRDESDOB", novoFinVO.asBigDecimalOrZero("VLRDESDOB")
							.add(cabVO.asBigDecimalOrZero("VLRNOTA")).subtract(total));
				}

				if (ehVendorIgualNota && vendor.doubleValue() != cabVO.asDouble("VLRVENDOR")) {
					novoFinVO.setProperty("VLRVENDOR", novoFinVO.asBigDecimalOrZero("VLRVENDOR")
							.add(cabVO.asBigDecimalOrZero("VLRVENDOR")).subtract(vendor));
				}
			}

			if (cabVO.asBigDecimalOrZero("VLRMOEDA").floatValue() > 0) {
				novoFinVO.setProperty("VLRMOEDA", cabVO.asBigDecimal("VLRMOEDA"));
			}

			if (contaInfoFaturamento && MGECoreParameter.getParameterAsBoolean("mgecom.prioriza.conta.faturamento")) {
				novoFinVO.setProperty("CODCTABCOINT", cfg.getConta1());
			}
			// centralFinanceiro is never null here, since the loop runs only when finEntity was
			// non-null at creation time.
			centralFinanceiro.calcularTaxaBoleta(novoFinVO, topFaturaVO.asInt("ATUALFIN"));

			// CÃ¡lculo dos impostos no financeiro
			centralFinanceiro.gerarImpostosNoFinanceiro(novoFinVO);

			// Updates a Financeiro already stored under this NUFIN, or creates it when the lookup
			// throws FinderException.
			try {
				PersistentLocalEntity novoFinEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
						new Object[] { novoFinVO.asBigDecimal("NUFIN") });
				novoFinEntity.setValueObject((EntityVO) novoFinVO);
			} catch (FinderException e) {
				dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoFinVO);
			}

			if ("P".equals(topOrigemVO.asString("TIPFATSERV"))) {
				break;
			}
		}

		// Account changes are applied once for the whole note, after all titles exist.
		if (contaInfoFaturamento) {
			alterarContas(cabVO.asBigDecimal("NUNOTA"));
		}
	}

	/**
	 * Inclui os itens da nota a ser gerada com a provisao financeira em lote.
	 * @param cabVO O value object da nota utilizada.
	 * @param queSomaIte O statement que devera ser criado antes de chamar este metodo.
	 * @param queSomaIteGrupo O statement correspondente ao groupos de produtos que deveram ser
	 *            considerados.
	 * @param totalServicosNota Total de servicos da nota
	 * @param totalItensNota Total de itens da nota
	 * @param notasSelecao As notas selecionadas para o faturamento
	 * @throws Exception Caso ocorra algum erro durante a execucao geral deste metodo.
	 */
	private void incluiItens(final DynamicVO cabVO, final ResultSet queSomaIte,
			final NativeSql queSomaIteGrupo, final int totalServicosNota, final int totalItensNota,
			final Collection<BigDecimal> notasSelecao) throws Exception {

		try {
			// Batch provisioning is switched on before the items are written.
			ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
			doIncluirItens(cabVO, queSomaIte, queSomaIteGrupo, totalServicosNota,	totalItensNota, notasSelecao);
		} finally {
			// In finally, so the pending batch is processed even when item inclusion throws.
			ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
		}
	}
}
