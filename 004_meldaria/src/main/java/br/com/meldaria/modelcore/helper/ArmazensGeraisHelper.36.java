package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class ArmazensGeraisHelper {

	private static final String PARAMETRO_CODPRODIMPUREZA = I18nServerSideBundle.getString("msgParamCODPRODIMPUREZA",
			ArmazensGeraisHelper.class);
	private static final String PARAMETRO_CODIMPUREZA = I18nServerSideBundle.getString("msgParamCODIMPUREZA",
			ArmazensGeraisHelper.class);
	/**
	 * Holds the note number last set by criarNotaComercializacaoVenda and is shared by every
	 * caller. excluirNotaComercializacao returns it without changing it.
	 */
	private static BigDecimal nonuta = null;

	public static class DadosImpureza {

		BigDecimal codProd;		
		BigDecimal qtd;		
		BigDecimal vlrUnit;
		BigDecimal vlrTotal;
		public BigDecimal getCodProd() {
			return codProd;
		}
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}
		public BigDecimal getQtd() {
			return qtd;
		}
		public void setQtd(BigDecimal qtd) {
			this.qtd = qtd;
		}
		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}
		public void setVlrUnit(BigDecimal vlrUnit) {
			this.vlrUnit = vlrUnit;
		}
		public BigDecimal getVlrTotal() {
			return vlrTotal;
		}
		public void setVlrTotal(BigDecimal vlrTotal) {
			this.vlrTotal = vlrTotal;
		}		
	}

	public static BigDecimal calcularPesoCorrigido(EntityFacade dwfFacade, BigDecimal numPesagem, BigDecimal pesLiq,
			BigDecimal pesCorr, BigDecimal pesRateio, boolean isRomaneio) throws Exception {

		Collection<DynamicVO> itensPesagem = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItensPesagem", " this.NUMPESAGEM = ? ", new Object[] { numPesagem }));
		BigDecimal nunContrato = BigDecimalUtil.ZERO_VALUE;
		// Keeps the NUMCONTRATO of the last non-null item. With no items the contract stays zero.
		for (Iterator iterator = itensPesagem.iterator(); iterator.hasNext();) {
			DynamicVO pesagemItemVO = (DynamicVO) iterator.next();
			if (pesagemItemVO != null) {
				nunContrato = pesagemItemVO.asBigDecimal("NUMCONTRATO");
			}

		}
		// The impurity quantity replaces the weight only when the parameter is on and this is not
		// a romaneio. Otherwise the apportioned weight wins when positive, else pesCorr.
		if (MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza") && !isRomaneio ) {
			DadosImpureza dados = new DadosImpureza();
			BigDecimal pesLiqa = pesLiq;

			if(pesRateio != null && pesRateio.compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ) {
				// Scales the net weight by the apportioned share, e.g. pesLiq 1000, pesRateio 400,
				// pesCorr 800 gives 500. pesCorr must be nonzero here.
				pesLiqa = pesLiq.multiply(pesRateio, BigDecimalUtil.MATH_CTX).divide(pesCorr, BigDecimalUtil.MATH_CTX);		
				
				dados = gerarDadosNotaImpureza(dwfFacade, pesLiqa, nunContrato, NativeSql.getBigDecimal("NUCLL", "TGACLL", "NUMPESAGEM = :NUMPESAGEM", numPesagem));
				return getTruncarValores(dados.getQtd(),0);
				
			}else {
				dados = gerarDadosNotaImpureza(dwfFacade, pesLiq, nunContrato, NativeSql.getBigDecimal("NUCLL", "TGACLL", "NUMPESAGEM = :NUMPESAGEM", numPesagem));
				return getTruncarValores(dados.getQtd(), 0);
			}				
			
		}else if(pesRateio != null && pesRateio.compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ) {
			return getTruncarValores(pesRateio, 0);
		}else {
			return getTruncarValores(pesCorr,0);
		}
		

	}

	/**
	 * Returns true only when codparc is absent from the collection. compareTo ignores scale, so 5
	 * and 5.00 match.
	 */
	public static boolean verificaParceiro(Collection<BigDecimal> parceiro, BigDecimal codparc) {
		for (BigDecimal bigDecimal : parceiro) {
			if (bigDecimal.compareTo(codparc) == 0) {
				return false;
			}
		}
		return true;
	}

	static DadosImpureza gerarDadosNotaImpureza(EntityFacade dwfFacade, BigDecimal vlrTotal, BigDecimal numContrato,
			BigDecimal nuCll) throws Exception {
		DadosImpureza dados = new DadosImpureza();

		if (MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza")) {
			int codProdImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codProd");
			// A zero parameter counts as not configured and stops note generation.
			if (codProdImpureza == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07052",
						new Exception(PARAMETRO_CODPRODIMPUREZA));
			}
			int codImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codImpureza");
			if (codImpureza == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07053",
						new Exception(PARAMETRO_CODIMPUREZA));
			}
			BigDecimal vlrDescontar = BigDecimalUtil.ZERO_VALUE;
			Collection<DynamicVO> itenslaudo = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ItemLaudo", " this.NUCLL = ? ", new Object[] { nuCll }));
			for (Iterator iterator = itenslaudo.iterator(); iterator.hasNext();) {
				DynamicVO laudoItemVO = (DynamicVO) iterator.next();
				// When several laudo items carry the impurity code, the last one read sets the
				// discount percentage.
				if (codImpureza == laudoItemVO.asBigDecimal("CODCLC").intValue()) {
					vlrDescontar = laudoItemVO.asBigDecimal("DESCONTAR");
				}
			}

			dados.setCodProd(BigDecimalUtil.valueOf(codProdImpureza));
			// DESCONTAR is a percentage of vlrTotal, e.g. 1000 with DESCONTAR 2.5 gives 25 before
			// getTruncarValores with scale 0. With no matching laudo item the quantity is 0.
			dados.setQtd(getTruncarValores(vlrTotal.multiply(vlrDescontar.divide(BigDecimalUtil.CEM_VALUE), BigDecimalUtil.MATH_CTX), 0));
			dados.setVlrUnit(getValorUinitario(numContrato, dwfFacade));
			dados.setVlrTotal(dados.getQtd().multiply(dados.getVlrUnit(), BigDecimalUtil.MATH_CTX));

		}
		return dados;
	}

	public static Element atribuiListaNotas(BigDecimal nunota) {
		Element notaElement = new Element("nota").setText(nunota.toString()).setAttribute("message",
				nunota.toString());
		Element notaContainer = new Element("notas");
		notaContainer.addContent(notaElement);
		return notaContainer;
	}

	public static void atualizaNotasItensPesagem(BigDecimal numPesagem, BigDecimal numContrato, BigDecimal nunota) {

		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {

						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();
						Collection<PersistentLocalEntity> itensPesagem = EntityFacadeFactory.getDWFFacade()
								.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUMPESAGEM = ?",
										numPesagem));
						for (PersistentLocalEntity rom : itensPesagem) {
							DynamicVO romVO = (DynamicVO)rom.getValueObject();
							// BigDecimal.equals is scale-sensitive, so a contract of 5 does not
							// match 5.0 and that item keeps its NUNOTA.
							if (romVO.asBigDecimal("NUMCONTRATO").equals(numContrato)) {
								romVO.setProperty("NUNOTA", nunota);
								rom.setValueObject((EntityVO) romVO);
							}
						}
					} catch (Exception ex) {

						ex.printStackTrace();
						// Any failure cancels the whole transaction. The outer catch only prints
						// it, so the caller gets no exception.
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "ARM_E00034",
								new JapeSession.CanceledTransactionException());
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void gerarNaVarComercializacao(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal qtd,
			BigDecimal seq, BigDecimal nuNotaOrig, BigDecimal seqOrig) throws Exception {

		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					try {
						// A missing sequence defaults to 1.
						gerarNaVar(dwfFacade, nuNota, qtd, (seq != null ? seq : new BigDecimal(1)), nuNotaOrig,
								seqOrig);
					} catch (Exception ex) {

						ex.printStackTrace();
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "ARM_E00034",
								new JapeSession.CanceledTransactionException());
					}

				}
			});
		} finally {
			JapeSession.close(hnd);
		}

	}

	public static BigDecimal criarNotaComercializacaoVenda(JdbcWrapper jdbc, EntityFacade dwfFacade,
			BigDecimal numContrato, Map<String, Object> paramsGerarNota, Float ValorTotal, BigDecimal nuNotaOrig) throws Exception {
		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					try {
						// A local variable cannot be assigned from inside the TX block, so the
						// result passes through the static field.
						nonuta = criarNotaComercializacao(jdbc, dwfFacade, numContrato, paramsGerarNota, ValorTotal, null, nuNotaOrig);
					} catch (Exception ex) {

						throw ex;
					}

				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		return nonuta;
	}

	public static BigDecimal excluirNotaComercializacao(ServiceContext ctx, Collection<BigDecimal> notasFaturar)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					CACHelper cacHelper2 = new CACHelper();
					try {
						for (BigDecimal notaFatura : notasFaturar) {
							Element notas = new Element("notas");
							Element nota = new Element("nota");
							XMLUtils.addAttributeElement(nota, "NUNOTA", notaFatura);
							notas.addContent(nota);
							// Body content 0 is replaced on each pass, so excluirNotas receives
							// one note per call.
							ctx.getRequestBody().setContent(0, notas);
							cacHelper2.excluirNotas(ctx);
						}

					} catch (Exception e) {
						MGEModelException.throwMe(e);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

		return nonuta;
	}

	public static BigDecimal criarNotaComercializacao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario) throws Exception {
		// Passes no originating note.
		return criarNotaComercializacao(jdbc, dwfFacade, numContrato, paramsGerarNota, valorTotal, valorUnitario, null);
	}

	public static BigDecimal criarNotaComercializacao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario, BigDecimal nuNotaOrig) throws Exception {
		CACHelper cacHelper = new CACHelper();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// DTEMISSAO is read as dd/MM/yyyy text. When absent, all four note dates use the current
		// time.
		Timestamp dateEmissao = paramsGerarNota.get("DTEMISSAO") != null
				? new Timestamp(sdf.parse(paramsGerarNota.get("DTEMISSAO").toString()).getTime())
				: null;
		DynamicVO top = getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
		String serie = (String) paramsGerarNota.get("SERIE");
		BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");
		String controle = (String) paramsGerarNota.get("CONTROLE");
		DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		Timestamp now = TimeUtils.getNow();
		DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral",
				new Object[] { numContrato });

		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", (dateEmissao != null ? dateEmissao : now));
		cabVO.setProperty("DTFATUR", (dateEmissao != null ? dateEmissao : now));
		cabVO.setProperty("DTENTSAI", (dateEmissao != null ? dateEmissao : now));
		cabVO.setProperty("DTMOV", (dateEmissao != null ? dateEmissao : now));
		// HRMOV always takes the current time, even when DTEMISSAO supplies the date.
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
		cabVO.setProperty("VOLUME", "KILOS");
		cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
		cabVO.setProperty("SERIENOTA", serie);

		cabVO.setProperty("CODVEICULO", (BigDecimal) paramsGerarNota.get("CODVEICULO"));
		cabVO.setProperty("CODMOTORISTA", (BigDecimal) paramsGerarNota.get("CODMOTORISTA"));

		cacHelper.incluirAlterarCabecalho(authInfo,
				PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));
		BigDecimal vlrUnit = BigDecimalUtil.ZERO_VALUE;
		// Unit price per kilo is the sack price divided by UNICONVSC, e.g. VALNEGSC 120 and
		// UNICONVSC 60 give 2. The division runs in double, so the result can carry binary
		// rounding digits. A null or zero UNICONVSC leaves the price at 0.
		if (contratoVO.asBigDecimal("UNICONVSC") != null
				&& !contratoVO.asBigDecimal("UNICONVSC").equals(BigDecimal.ZERO)) {

			// Only type B contracts take the supplied unit price, and only when one is given.
			if ("B".equals(contratoVO.asString("TIPCON")) && valorUnitario != null) {
				vlrUnit = BigDecimal
						.valueOf(valorUnitario.doubleValue() / contratoVO.asBigDecimal("UNICONVSC").doubleValue());
			} else {
				vlrUnit = BigDecimal
						.valueOf(contratoVO.asBigDecimal("VALNEGSC").doubleValue() / contratoVO.asBigDecimal("UNICONVSC").doubleValue());
			}
		} else {
			vlrUnit = BigDecimal.ZERO;
		}

		// new BigDecimal(float) keeps the float's exact binary value, so 0.1f becomes
		// 0.100000001490116... rather than 0.1.
		BigDecimal qtdNeg = ((valorTotal != null) ? new BigDecimal(valorTotal.floatValue()) : contratoVO.asBigDecimal("QTDNEG"));
		BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");
		// The item total is qtdNeg times vlrUnit rounded to 2 places, e.g. 30 × 2 = 60.00.
		createItensNota(new CentralItemNota(), cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg,
				BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), codProd, codLocal,
				controle, nuNotaOrig);

		// NAOINCCONF comes from the latest version of the operation type, the one with the highest
		// DHALTER. The note is confirmed only when it is "N".
		String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP",
				" TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
				top.asBigDecimal("CODTIPOPER"));

		if ("N".equals(atuaEst)) {
			// confirma a nota
			boolean confirmarMesmoComAvisos = true;
			BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class,
					"regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
			// The previous value is restored in finally, so skipping approval does not outlast
			// this confirmation.
			Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
			try {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
				}

				ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
			} finally {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
				}
			}
		}

		return cabVO.asBigDecimal("NUNOTA");
	}

}
