package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

public class BaixaHelper implements Serializable {

	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private Collection liberacoesSolicitadas;
	private Collection mensagens;

	private FinanceiroVO tituloEmBaixaVO;
	private FinanceiroVO tituloEmBaixaVOOriginal;

	@SuppressWarnings("rawtypes")
	private static Collection getAcertosPorNuFin(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		// Only settlements of type 'P' for this NUFIN are returned.
		Collection acertos = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'P'", new Object[] { nuFin }));
		return acertos;
	}

	@SuppressWarnings("rawtypes")
	private static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade, Collection acertos) throws Exception {
		// Reuses the NUACERTO of the first settlement already tied to the title, so a new number
		// is generated only when none exists.
		if (CollectionUtils.isNotEmpty(acertos)) {
			DynamicVO acertoVO = (DynamicVO) acertos.iterator().next();
			return acertoVO.asBigDecimal("NUACERTO");
		}

		// Retrieves the number to use in the freight settlement
		return getProximoNumeroAcertoFrete(dwfFacade);
	}// end getProximoNumeroAcertoFrete

	public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO finDAO = dwfFacade.getDAOInstance("AcertoFrete");
			jdbc = finDAO.buildJdbcWrapper();
			TgfNumKeyGen keyGen = new TgfNumKeyGen("AcertoFrete", "TGFFRE", "NUACERTO");
			keyGen.setUseTxLock(true);
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, null));
		} finally {
			// The session is closed even when key generation throws.
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}// end getProximoNumeroAcertoFrete

	public boolean hasLiberacoesPendentes() {
		return !liberacoesSolicitadas.isEmpty();
	}

	public Collection getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}

	public Collection getMensagens() {
		return mensagens;
	}

	public boolean hasImpressoesPendentes() {
		return !impressoesSolicitadas.isEmpty();
	}

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica) throws MGEModelException {
		// Defaults to calculating interest, with no fourth argument.
		return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, true, null);
	}

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean ehBaixaAutomatica, boolean calcularJuros)
			throws MGEModelException {
		return montaDadosBaixa(dtBaixa, ehBaixaAutomatica, calcularJuros, null);
	}

	private BigDecimal aplicaCotacaoMoeda(BigDecimal valor, BigDecimal cotacaoDtNeg, BigDecimal cotacaoDtBaixa) {
		// The value is divided by the negotiation quotation and multiplied by the settlement
		// quotation. Nulls count as zero. The math is done in double and only then rounded to 2
		// places, e.g. 100 / 5.0 * 5.5 = 110.00.
		BigDecimal valorCotacaoMoeda = new BigDecimal((BigDecimalUtil.getValueOrZero(valor).doubleValue())
				/ (BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue())
				* (BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue()));
		return BigDecimalUtil.getRounded(valorCotacaoMoeda, 2);
	}

	private static boolean temMoeda(int moeda) throws Exception {
		// Only currencies of type "V" count here.
		return temMoeda(moeda, true);
	}

	public static boolean temMoeda(int moeda, boolean valor) throws Exception {
		// Code 0 means no currency and skips the lookup.
		if (moeda == 0) {
			return false;
		}

		boolean temMoeda;

		DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda",
				Integer.valueOf(moeda));

		// True when valor asks for a "V" currency and TIPMOEDA is "V", or when valor is false and
		// TIPMOEDA is anything else.
		if ((valor && ("V".equals(moedaVO.asString("TIPMOEDA"))))
				|| ((!(valor)) && (!("V".equals(moedaVO.asString("TIPMOEDA")))))) {
			temMoeda = true;
		} else {
			temMoeda = false;
		}

		return temMoeda;
	}

	private void alterarMoeda(Timestamp dtBaixa) throws Exception {
		if (temMoeda(tituloEmBaixaVO.getCODMOEDA().intValue())) {
			// Clone before any setter runs, so the pre-conversion values (including VLRMOEDA) stay
			// readable after the title is changed.
			tituloEmBaixaVOOriginal = (FinanceiroVO) tituloEmBaixaVO.buildClone();

			// Zeroed before the quotation checks; if either check throws, the title keeps this
			// zero and the clone already taken.
			tituloEmBaixaVO.setVLRVARCAMBIAL(BigDecimal.ZERO);
			BigDecimal cotacaoDtNeg;
			// A stored, non-zero VLRMOEDA on the title takes precedence over the quotation looked
			// up for DTNEG.
			if ((BigDecimalUtil.isEmpty(tituloEmBaixaVOOriginal.getVLRMOEDA()) == false)
					&& (tituloEmBaixaVOOriginal.getVLRMOEDA().doubleValue() != 0)) {
				cotacaoDtNeg = tituloEmBaixaVOOriginal.getVLRMOEDA();
			} else {
				cotacaoDtNeg = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), tituloEmBaixaVO.getDTNEG());
			}

			SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");

			// Also keeps aplicaCotacaoMoeda from dividing by zero.
			if (BigDecimalUtil.getValueOrZero(cotacaoDtNeg).doubleValue() == 0) {
				throw new Exception("Valor para conversão de moeda na data ".concat(df.format(tituloEmBaixaVO.getDTNEG()))
						.concat(" não foi encontrado."));
			}

			BigDecimal cotacaoDtBaixa = FinanceiroUtils.getCotacaoMoeda(tituloEmBaixaVO.getCODMOEDA(), dtBaixa);
			if (BigDecimalUtil.getValueOrZero(cotacaoDtBaixa).doubleValue() == 0) {
				throw new Exception(
						"Valor para conversão de moeda na data ".concat(df.format(dtBaixa)).concat(" não foi encontrado."));
			}

			BigDecimal vlrDesdobOriginal = tituloEmBaixaVO.getVLRDESDOB();

			tituloEmBaixaVO.setVLRMOEDA(cotacaoDtNeg);
			tituloEmBaixaVO.setVLRMOEDABAIXA(cotacaoDtBaixa);
			tituloEmBaixaVO.setVLRDESDOB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESDOB(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRJURO(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJURO(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRMULTA(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTA(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setDESPCART(aplicaCotacaoMoeda(tituloEmBaixaVO.getDESPCART(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRVENDOR(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRVENDOR(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRDESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRDESC(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRIRF(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRIRF(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRISS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRISS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRINSS(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRINSS(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setCARTAODESC(aplicaCotacaoMoeda(tituloEmBaixaVO.getCARTAODESC(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRMULTALIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRMULTALIB(), cotacaoDtNeg, cotacaoDtBaixa));
			tituloEmBaixaVO.setVLRJUROLIB(aplicaCotacaoMoeda(tituloEmBaixaVO.getVLRJUROLIB(), cotacaoDtNeg, cotacaoDtBaixa));
			// The variation is the converted principal minus the original, e.g. 100 at 5.0 then
			// 5.5 gives 110, so 10. VLRDESDOB is then set back to 100, so only the variation keeps
			// the conversion; the other fields above stay converted.
			tituloEmBaixaVO.setVLRVARCAMBIAL(tituloEmBaixaVO.getVLRDESDOB().subtract(vlrDesdobOriginal));
			tituloEmBaixaVO.setVLRDESDOB(vlrDesdobOriginal);
		}
	}
}
