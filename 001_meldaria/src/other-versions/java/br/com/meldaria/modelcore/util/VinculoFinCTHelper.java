/*
 * Links a set of note headers to one parent financial record and splits that record's VLRDESDOB
 * among them as freight, or undoes such a link. The constructor loads the parent record and, when
 * linking, sums the chosen apportionment field over every note. ratearValorFrete then uses those
 * totals per note, detaches each note's own financial record, queues header freight updates
 * through AtualizacaoDadosFreteHelper and batch-inserts TGFFNF rows. desvincularFinCT reverses a
 * link by taking each note's TGFFNF freight back out of TGFCAB.VLRFRETE and deleting the TGFFNF
 * row for the parent. ratearValorFrete divides by totals that are computed only when the
 * constructor gets isVinculo true.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AtualizacaoDadosFreteHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

public class VinculoFinCTHelper {

	private EntityFacade dwfEntityFacade;
	/**
	 * Sums of VLRNOTA, PESO and M3 over notas; only the one matching the criterion is filled, and
	 * only when isVinculo is true, so the others stay zero.
	 */
	private BigDecimal vlrTotalNotas = BigDecimal.ZERO;
	private BigDecimal pesoTotalNotas = BigDecimal.ZERO;
	private BigDecimal metroCubicoTotalNotas = BigDecimal.ZERO;
	private String tipoCriterioRateio;
	/**
	 * Parent financial record whose VLRDESDOB is split and whose NUFIN goes into the per-note
	 * TGFFNF rows built by ratearValorFrete.
	 */
	private DynamicVO finVO;
	private List<BigDecimal> notas;

	/**
	 * The parent record is loaded before the totals, so a missing nuFin fails first;
	 * resolveTotaisPorTipoRateio then reads every note header and throws if the chosen total is
	 * zero.
	 */
	public VinculoFinCTHelper(List<BigDecimal> notasParaVincular, BigDecimal nuFin, String criterioRateio, Boolean isVinculo) throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.finVO = getFinVO(nuFin);
		this.tipoCriterioRateio = criterioRateio;
		this.notas = notasParaVincular;
		if(isVinculo) {
			resolveTotaisPorTipoRateio();
		}
	}

	/**
	 * Realiza o rateio do valor do frete pai ( nro Unico ) entre as notas.
	 */
	public Boolean ratearValorFrete() throws Exception {
		BigDecimal vlrDesdobramento = finVO.asBigDecimal("VLRDESDOB");

		BigDecimal vlrFreteProporcional = BigDecimal.ZERO;
		BigDecimal vlrAcumulado = BigDecimal.ZERO;
		// Notes that already had freight in TGFFNF; only whether it is empty decides the return
		// value.
		List<BigDecimal> listaNotasJaTemDadosTGFFNF = new ArrayList<BigDecimal>();

		// Starts at 1 so it equals notas.size() exactly on the last note, which takes the
		// remainder; with a single note that note gets the whole value.
		int qtdNotasAnalisadas = 1;

		List<FreteNotaFinanceiro> docs = new ArrayList<FreteNotaFinanceiro>();

		AtualizacaoDadosFreteHelper atualizacaoDadosFreteHelper = new AtualizacaoDadosFreteHelper(dwfEntityFacade);

		for (BigDecimal nuNota : notas) {
			DynamicVO cabVO = null;

			try {
				cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			} catch (FinderException e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03708", new Exception("Nota não encontrada. Não foi possível ratear o valor do frete. Nro. Único: " + nuNota + "."));
			}

			try {
				// Financial records of the note itself; only the first one returned is checked and
				// detached.
				Collection listfinanceiro = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ?", nuNota));

				if (!listfinanceiro.isEmpty()) {
					PersistentLocalEntity financeiroEntity;
					financeiroEntity = (PersistentLocalEntity) listfinanceiro.iterator().next();

					DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

					Boolean temRenegociacao = financeiroVO.asInt("NURENEG") != 0;
					Boolean temCompensacao = financeiroVO.asInt("NUCOMPENS") != 0;
					Boolean temVlrBaixa = financeiroVO.asDouble("VLRBAIXA") != 0;
					Boolean temAdiantamento = "ZZ".equals(financeiroVO.asString("DESDOBDUPL"));

					// Any renegotiation, compensation, paid amount or advance (DESDOBDUPL "ZZ") on
					// the note's record stops the whole link with CORE_E03709.
					if (temRenegociacao || temCompensacao || temVlrBaixa || temAdiantamento) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03709", new Exception("Não é possível fazer o vínculo, pois para ser feito o vínculo das notas elas não podem:\n" + "Estar baixadas.\n"
								+ "Estar compensadas.\n" + "Ter renegociação.\n" + "Tem adiantamento."));
					}

					// Row for the note's own financial record with its original value; together
					// with the parent row added below, a note that has a financial record gets two
					// TGFFNF rows.
					FreteNotaFinanceiro fnf = new FreteNotaFinanceiro(financeiroVO.asBigDecimal("NUFIN"), cabVO.asBigDecimal("NUNOTA"), financeiroVO.asBigDecimal("VLRDESDOB"));
					// TIPFRETE "S" is stored only when the note is CIF and its TIPFRETE is "S".
					fnf.cifIncluso = ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB")) && ("S".equals(cabVO.asString("TIPFRETE")));
					docs.add(fnf);

					// libera o desdobramento para cobrado de futuro frete.
					financeiroVO.setProperty("NUNOTA", null);
					financeiroVO.setProperty("DESDOBDUPL", null);
					financeiroVO.setProperty("NUMDUPL", null);

					financeiroEntity.setValueObject((EntityVO) financeiroVO);
				}
			} catch (FinderException Ignored) {
			}

			// Se for o último registro atribui o resto ao último item
			if (qtdNotasAnalisadas != notas.size()) {
				// Example with VLRDESDOB 1000.00 and three notes worth 300 each (total 900): the
				// first two get 1000 × 0.3333 = 333.30 each and the last gets 1000.00 − 666.60 =
				// 333.40, so the shares add up to the parent value exactly.
				vlrFreteProporcional = calculaValorFreteProporcional(vlrDesdobramento, cabVO);
			} else {
				vlrFreteProporcional = vlrDesdobramento.subtract(vlrAcumulado);
			}

			// Pairs the note with the parent NUFIN and its proportional share; desvincularFinCT
			// later deletes TGFFNF rows by exactly this pair.
			FreteNotaFinanceiro fnf = new FreteNotaFinanceiro(finVO.asBigDecimal("NUFIN"), cabVO.asBigDecimal("NUNOTA"), vlrFreteProporcional);
			fnf.cifIncluso = ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB")) && ("S".equals(cabVO.asString("TIPFRETE")));
			docs.add(fnf);

			vlrAcumulado = vlrAcumulado.add(vlrFreteProporcional);
			qtdNotasAnalisadas++;

			// ICMS base and value are taken whole from the parent record for every note, not
			// apportioned.
			BigDecimal baseICMS = finVO.asBigDecimal("BASEICMS");
			BigDecimal vlrICMS = finVO.asBigDecimal("VLRICMS");

			// Only queued here; written for all notes by atualizarDadosFreteNota after the loop.
			atualizacaoDadosFreteHelper.addDadosFreteNota(nuNota, finVO.asTimestamp("DTVENC"), vlrFreteProporcional, baseICMS, vlrICMS);

			// Read before criarFreteNotaFinanceiro inserts this call's rows, so it reports TGFFNF
			// freight the note already had.
			if (!(verificaValorFreteTGFFNF(nuNota).equals(BigDecimal.ZERO))) {
				listaNotasJaTemDadosTGFFNF.add(nuNota);
			}
		}

		atualizacaoDadosFreteHelper.atualizarDadosFreteNota();

		criarFreteNotaFinanceiro(docs);

		// True when at least one note already had non-zero freight in TGFFNF, false otherwise.
		if (listaNotasJaTemDadosTGFFNF.isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * Looks at the note's TGFFNF rows for any NUFIN; with several rows the last one read wins, and
	 * with none the result is zero.
	 */
	public BigDecimal verificaValorFreteTGFFNF(BigDecimal nuNota) throws Exception {
		NativeSql selectTGFFNF = null;
		BigDecimal vlrFrete = BigDecimal.ZERO;
		ResultSet rsetVlrFrete = null;

		try {
			selectTGFFNF = new NativeSql(dwfEntityFacade.getJdbcWrapper());

			// Pega o valor do frete para retirar da nota novamente (estava dentro do vlr da
			// nota)
			selectTGFFNF.appendSql("SELECT VLRFRETE FROM TGFFNF WHERE NUNOTA = :NUNOTA");
			selectTGFFNF.setNamedParameter("NUNOTA", nuNota);
			rsetVlrFrete = selectTGFFNF.executeQuery();
			while (rsetVlrFrete.next()) {
				vlrFrete = rsetVlrFrete.getBigDecimal("VLRFRETE");
			}

			return vlrFrete;
		} finally {
			NativeSql.releaseResources(selectTGFFNF);
		}
	}

	/**
	 * Takes the note's TGFFNF freight back out of TGFCAB.VLRFRETE as a one-statement batch flushed
	 * at once.
	 */
	public void atualizaDadosCabFrete(BigDecimal nuNota) throws Exception {
		NativeSql updFreteNota = null;
		try {
			// chama o metodo que verifica na TGFFNF se o valor do frete esta incluso, e
			// retorna esse valor para ser subtraido no proximo update
			BigDecimal vlrFrete = verificaValorFreteTGFFNF(nuNota);

			updFreteNota = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			updFreteNota.setReuseStatements(true);
			updFreteNota.setBatchUpdateSize(1000);

			updFreteNota.appendSql("UPDATE TGFCAB SET VLRFRETE = (VLRFRETE - :VLRFRETE) WHERE NUNOTA = :NUNOTA");
			updFreteNota.setNamedParameter("NUNOTA", nuNota);
			updFreteNota.setNamedParameter("VLRFRETE", vlrFrete);
			updFreteNota.addBatch();

			updFreteNota.flushBatchTail();
		} finally {
			NativeSql.releaseResources(updFreteNota);
		}
	}

	/**
	 * Reverses the link for each note in order; a missing header aborts with CORE_E03710, leaving
	 * the notes before it already processed.
	 */
	public void desvincularFinCT() throws Exception {
		NativeSql queryDesvinculo = null;
		for (BigDecimal nuNota : notas) {
			try {
				// Looked up only to fail early when the header does not exist; the value itself is
				// not used.
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

			} catch (FinderException e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03710", new Exception("Nota não encontrada. Não foi possível ratear o valor do frete. Nro. Único: " + nuNota + "."));
			}

			// Must run before the DELETE below, because the amount it subtracts is read from the
			// TGFFNF row that the DELETE removes.
			atualizaDadosCabFrete(nuNota);

			try {
				queryDesvinculo = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				queryDesvinculo.setReuseStatements(true);
				queryDesvinculo.setBatchUpdateSize(1000);

				queryDesvinculo.appendSql("DELETE FROM TGFFNF WHERE NUNOTA = :NUNOTA AND NUFIN = :NUFIN");
				queryDesvinculo.setNamedParameter("NUNOTA", nuNota);
				queryDesvinculo.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
				queryDesvinculo.addBatch();

				queryDesvinculo.flushBatchTail();
			} finally {
				NativeSql.releaseResources(queryDesvinculo);
			}
		}
	}

	/**
	 * The percentage is rounded to 4 places before multiplying and the share to 2, so shares can
	 * be off by cents; ratearValorFrete absorbs that in the last note. A criterion matching no
	 * branch yields zero.
	 */
	private BigDecimal calculaValorFreteProporcional(BigDecimal vlrDesdobramentoCTe, DynamicVO cabVO) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		BigDecimal percentual = BigDecimal.ZERO;

		// A weight criterion with no positive weight total falls back to apportioning by value.
		String ratearPor = (TipoRateioVincFinCT.RATEIO_POR_PESO.equals(tipoCriterioRateio) && pesoTotalNotas.doubleValue() <= 0) ? TipoRateioVincFinCT.RATEIO_POR_VALOR : tipoCriterioRateio;

		if (TipoRateioVincFinCT.RATEIO_POR_VALOR.equals(ratearPor)) {
			percentual = BigDecimalUtil.getRounded(cabVO.asBigDecimal("VLRNOTA").divide(vlrTotalNotas, BigDecimalUtil.MATH_CTX), 4);
			result = BigDecimalUtil.getRounded(vlrDesdobramentoCTe.multiply(percentual, BigDecimalUtil.MATH_CTX), 2);
		} else if (TipoRateioVincFinCT.RATEIO_POR_PESO.equals(ratearPor)) {
			percentual = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("PESO").divide(pesoTotalNotas, BigDecimalUtil.MATH_CTX), 4);
			result = BigDecimalUtil.getRounded(vlrDesdobramentoCTe.multiply(percentual, BigDecimalUtil.MATH_CTX), 2);
		} else if (TipoRateioVincFinCT.METRO_CUBICO.equals(ratearPor)) {
			percentual = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("M3").divide(metroCubicoTotalNotas, BigDecimalUtil.MATH_CTX), 4);
			result = BigDecimalUtil.getRounded(vlrDesdobramentoCTe.multiply(percentual, BigDecimalUtil.MATH_CTX), 2);
		}

		return result;
	}

	/**
	 * A null or empty list writes nothing; otherwise each entry becomes one TGFFNF row in a single
	 * batch flushed at the end.
	 */
	private void criarFreteNotaFinanceiro(List<FreteNotaFinanceiro> docs) throws Exception {
		if (docs == null || docs.size() <= 0) {
			return;
		}
		NativeSql incFreteNotaFin = null;

		try {

			incFreteNotaFin = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			incFreteNotaFin.setReuseStatements(true);
			incFreteNotaFin.setBatchUpdateSize(1000);

			incFreteNotaFin.appendSql("INSERT INTO TGFFNF(NUNOTA, NUFIN, VLRFRETE, TIPFRETE) ");
			incFreteNotaFin.appendSql("\t\t\t   VALUES(:NUNOTA, :NUFIN, :VLRFRETE, :TIPFRETE) ");

			for (FreteNotaFinanceiro doc : docs) {
				incFreteNotaFin.setNamedParameter("NUNOTA", doc.nuNota);
				incFreteNotaFin.setNamedParameter("NUFIN", doc.nuFin);
				incFreteNotaFin.setNamedParameter("VLRFRETE", doc.vlrFrete);
				incFreteNotaFin.setNamedParameter("TIPFRETE", doc.cifIncluso ? "S" : "N");
				incFreteNotaFin.addBatch();
			}

			incFreteNotaFin.flushBatchTail();
		} finally {
			NativeSql.releaseResources(incFreteNotaFin);
		}

	}

	/**
	 * A null nuFin and any lookup failure both surface as CORE_E03711, because the null check's
	 * own error is thrown inside the try and rewrapped by the catch as its cause.
	 */
	private DynamicVO getFinVO(BigDecimal nuFin) throws Exception {

		DynamicVO finVO = null;

		try {
			if (nuFin == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03712", new Exception("Financeiro: " + nuFin + " não foi encontrado no sistema."));
			}

			PersistentLocalEntity finEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
			finVO = (DynamicVO) finEntity.getValueObject();

			return finVO;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03711", new Exception("Financeiro não foi encontrado no sistema.", e));
		}

	}

	/**
	 * Sums only the header field matching the criterion; any code other than V or P is summed as
	 * cubic metres. A zero total for V, P or M aborts with a registered error, since
	 * calculaValorFreteProporcional divides by it.
	 */
	private void resolveTotaisPorTipoRateio() throws Exception {
		for (BigDecimal nota : notas) {
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nota });

			if (TipoRateioVincFinCT.RATEIO_POR_VALOR.equals(tipoCriterioRateio)) {
				vlrTotalNotas = vlrTotalNotas.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
			} else if (TipoRateioVincFinCT.RATEIO_POR_PESO.equals(tipoCriterioRateio)) {
				pesoTotalNotas = pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESO"));
			} else {
				metroCubicoTotalNotas = metroCubicoTotalNotas.add(notaVO.asBigDecimalOrZero("M3"));
			}
		}

		if (TipoRateioVincFinCT.RATEIO_POR_VALOR.equals(tipoCriterioRateio) && vlrTotalNotas.compareTo(BigDecimal.ZERO) == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03715", new Exception(
					"Não foi possível ratear o valor do frete. As notas selecionadas não tem Valor da Nota (campo 'Vlr. Nota' no 'Cabeçaho da Nota') para serem rateadas. "));
		} else if (TipoRateioVincFinCT.RATEIO_POR_PESO.equals(tipoCriterioRateio) && pesoTotalNotas.compareTo(BigDecimal.ZERO) == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03714", new Exception(
					"Não foi possível ratear o valor do frete. As notas selecionadas não tem Valor de Peso (campo 'Peso' no 'Cabeçalho da Nota') para serem rateadas."));
		} else if (TipoRateioVincFinCT.METRO_CUBICO.equals(tipoCriterioRateio) && metroCubicoTotalNotas.compareTo(BigDecimal.ZERO) == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03713", new Exception("Não foi possível ratear o valor do frete. As notas selecionadas não tem valor de Metro Cúbico ("
					+ "no campo 'Metro Cúbico' no 'Cabeçalho da Nota' para serem rateadas."));
		}
	}

	/**
	 * Codes passed as criterioRateio: V apportions by note value, P by weight, M by cubic metres.
	 */
	public interface TipoRateioVincFinCT {
		String RATEIO_POR_VALOR = "V";
		String RATEIO_POR_PESO = "P";
		String METRO_CUBICO = "M";
	}

	/**
	 * One TGFFNF row waiting to be inserted; cifIncluso is written as TIPFRETE "S" or "N".
	 */
	class FreteNotaFinanceiro {
		BigDecimal nuFin = BigDecimal.ZERO;
		BigDecimal nuNota = BigDecimal.ZERO;
		BigDecimal vlrFrete = BigDecimal.ZERO;
		boolean cifIncluso;

		FreteNotaFinanceiro(BigDecimal nuFin, BigDecimal nuNota, BigDecimal vlrFrete) {
			this.nuFin = nuFin;
			this.nuNota = nuNota;
			this.vlrFrete = vlrFrete;
		}

	}
}
