/*
 * Apportions the amount of a transport-document (CT) financial entry across a list of note headers
 * and records each share in TGFFNF, or undoes that link. The constructor loads the CT entry and,
 * when linking, sums the chosen basis (value, weight or cubic metres) over the notes.
 * ratearValorFrete divides by those totals to get each note's share, detaches any freight entry
 * already tied to a note, queues freight data for the headers and inserts the TGFFNF rows.
 * desvincularFinCT reverses a link by subtracting each note's TGFFNF freight from TGFCAB.VLRFRETE
 * and deleting the row for this CT.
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

/**
 * 
 *         Esta classe é responsável por vincular o financeiro CT com as notas,
 *         rateando o valor do frete em todas as notas.
 *
 */
public class VinculoFinCTHelper {

	private EntityFacade dwfEntityFacade;
	/**
	 * Running totals filled by resolveTotaisPorTipoRateio; only the one matching
	 * tipoCriterioRateio is summed, and the others stay zero.
	 */
	private BigDecimal vlrTotalNotas = BigDecimal.ZERO;
	private BigDecimal pesoTotalNotas = BigDecimal.ZERO;
	private BigDecimal metroCubicoTotalNotas = BigDecimal.ZERO;
	private String tipoCriterioRateio;
	/**
	 * The CT financial entry; its NUFIN, VLRDESDOB, DTVENC, BASEICMS and VLRICMS feed every share
	 * and TGFFNF row.
	 */
	private DynamicVO finVO;
	private List<BigDecimal> notas;

	/**
	 * 
	 * 
	 * @param notasParaVincular Lista de notas para vincular
	 * @param nuFin             Numero Unico do financeiro CT
	 * @throws Exception
	 */
	public VinculoFinCTHelper(List<BigDecimal> notasParaVincular, BigDecimal nuFin, String criterioRateio,
			Boolean isVinculo) throws Exception {

		// The CT entry is loaded first, so an unknown nuFin fails before any total is summed.
		// Totals are computed only when isVinculo is true, because only ratearValorFrete divides
		// by them.
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.finVO = this.getFinVO(nuFin);
		this.tipoCriterioRateio = criterioRateio;
		this.notas = notasParaVincular;

		if (isVinculo) {
			this.resolveTotaisPorTipoRateio();
		}
	}

	/**
	 * 
	 * Calcula o valor do frete proporional em relação ao peso/valor/metro cúbico
	 * 
	 * @return lista com notas que já tem dados de frete
	 * @throws Exception
	 */
	public List<BigDecimal> ratearValorFrete() throws Exception {
		// valor total do desdobramento do conhecimento de transporte
		BigDecimal vlrDesdobramento = this.finVO.asBigDecimal("VLRDESDOB");
		BigDecimal vlrFreteProporcional = BigDecimal.ZERO;
		BigDecimal vlrAcumulado = BigDecimal.ZERO;
		List<BigDecimal> listaNotasJaTemDadosTGFFNF = new ArrayList<BigDecimal>();
		// Starts at 1 and grows after each note, so it equals notas.size() exactly on the last
		// note, which then takes the remainder instead of a computed share.
		int qtdNotasAnalisadas = 1;
		DynamicVO cabVO;

		// Rows to insert into TGFFNF; a note with an existing freight entry contributes two rows,
		// one for that entry and one for this CT.
		List<FreteNotaFinanceiro> docs = new ArrayList<FreteNotaFinanceiro>();
		AtualizacaoDadosFreteHelper atualizacaoDadosFreteHelper = new AtualizacaoDadosFreteHelper(dwfEntityFacade);

		for (BigDecimal nuNota : this.notas) {
			cabVO = null;
			try {
				// A missing header aborts the apportionment with CORE_E03708 before any TGFFNF row
				// is inserted, since the inserts happen after the loop.
				cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
			} catch (FinderException e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03708",
						new Exception(
								"Nota não encontrada. Não foi possível ratear o valor do frete. Nro. Único: " + nuNota
										+ "."));
			}

			try {
				// verifica se a nota tem financeiro com origem de financeiro de frete
				StringBuilder whereFinDeFrete = new StringBuilder("this.NUNOTA = ?");
				whereFinDeFrete.append(" AND EXISTS (SELECT 1 FROM TGFTOP T ");
				whereFinDeFrete.append(" \t\t\t \tWHERE T.TIPMOV = '"
						+ ComercialUtils.TipoMovimentoEnum.Financeiro.getValue() + "'");
				whereFinDeFrete.append(" \t\t\t \t\t  AND T.CODMODDOC IN ( ");
				whereFinDeFrete.append(
						" \t\t\t \t\t  "+ ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rod_de_Cargas.getValue());
				whereFinDeFrete.append(
						" , \t\t\t \t\t  "+ ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Eletronico_Outros_Servicos.getValue());
				whereFinDeFrete.append(
						" , \t\t\t \t\t  "+ ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rodo_Eletronico.getValue());
				whereFinDeFrete.append(" \t\t\t\t\t  ) ");
				whereFinDeFrete.append(" \t\t\t\tAND this.CODTIPOPER = T.CODTIPOPER ");
				whereFinDeFrete.append("\t\t\t\tAND this.DHTIPOPER = T.DHALTER");
				whereFinDeFrete.append("\t\t\t)");

				Collection<PersistentLocalEntity> listfinanceiro = this.dwfEntityFacade
						.findByDynamicFinder(new FinderWrapper("Financeiro", whereFinDeFrete.toString(), nuNota));
                if(!listfinanceiro.isEmpty()) {
                	// Only the first matching entry is handled.
                	PersistentLocalEntity financeiroEntity = listfinanceiro.iterator().next();
        			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

               // como esse financeiro vai trocar a nota automaticamente, tem que validar se o financeiro de frete
            	// esta aberto ou baixado, desdobramento de adiantamento ou se esta baixado por renegociacao.
    			Boolean temRenegociacao = financeiroVO.asInt("NURENEG")!=0;
    			Boolean temCompensacao = financeiroVO.asInt("NUCOMPENS")!=0;
    			Boolean temVlrBaixa = financeiroVO.asDouble("VLRBAIXA")!=0;
    			Boolean temAdiantamento = "ZZ".equals(financeiroVO.asString("DESDOBDUPL"));
    			
    			// The link is refused if the freight entry is renegotiated, compensated, has any
    			// paid amount, or is an advance installment (DESDOBDUPL 'ZZ'); the exception stops
    			// the loop for all later notes.
    			if (temRenegociacao 
    					|| temCompensacao
    					|| temVlrBaixa
    					|| temAdiantamento) {
    				throw SKError.registry(TSLevel.ERROR, "CORE_E03709",
    						new Exception("Não é possível fazer o vínculo, pois para ser feito o vínculo das notas elas não podem:\n"
    								+ "Estar baixadas.\n"
    								+ "Estar compensadas.\n"
    								+ "Ter renegociação.\n"
    								+ "Tem adiantamento."));
    			}
    			//Criando a lista de fretes da nota
    			FreteNotaFinanceiro fnf = new FreteNotaFinanceiro(financeiroVO.asBigDecimal("NUFIN"),
    					cabVO.asBigDecimal("NUNOTA"), financeiroVO.asBigDecimal("VLRDESDOB"));

    			// CIF-included only when ComercialUtils reports CIF_FOB as CIF and TIPFRETE is
    			// 'S'; stored as TIPFRETE S or N in TGFFNF.
    			fnf.cifIncluso = ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB")) && "S".equals(cabVO.asString("TIPFRETE"));
    			docs.add(fnf);
    			// desvincula o financeiro de frete da nota
    			financeiroVO.setProperty("NUNOTA", null);
    			financeiroVO.setProperty("DESDOBDUPL", null);
    			financeiroVO.setProperty("NUMDUPL", null);
    			
    			// Writing back the value object with NUNOTA, DESDOBDUPL and NUMDUPL cleared
    			// detaches the freight entry from the note, after its amount was recorded in docs.
    			financeiroEntity.setValueObject((EntityVO) financeiroVO);
                }
	        			
			} catch (FinderException e) {
			}

			// Example with VLRDESDOB 100.00 and three notes of equal value: the first two get
			// 0.3333 × 100.00 = 33.33 each, and the last gets 100.00 − 66.66 = 33.34, so the
			// shares add up to VLRDESDOB despite rounding.
			if (qtdNotasAnalisadas != this.notas.size()) {
				vlrFreteProporcional = this.calculaValorFreteProporcional(vlrDesdobramento, cabVO);
			} else {
				// garantia de que o valor total de frete seja rateado nas notas
				vlrFreteProporcional = vlrDesdobramento.subtract(vlrAcumulado);
			}

			FreteNotaFinanceiro fnf = new FreteNotaFinanceiro(this.finVO.asBigDecimal("NUFIN"),
					cabVO.asBigDecimal("NUNOTA"), vlrFreteProporcional);

			fnf.cifIncluso = ComercialUtils.isFreteCIF(cabVO.asString("CIF_FOB")) && "S".equals(cabVO.asString("TIPFRETE"));

			docs.add(fnf);

			vlrAcumulado = vlrAcumulado.add(vlrFreteProporcional);
			qtdNotasAnalisadas++;

			// Each note is queued with its own share, the CT due date, and the CT's BASEICMS and
			// VLRICMS; nothing is written until atualizarDadosFreteNota runs after the loop.
			BigDecimal baseICMS = this.finVO.asBigDecimal("BASEICMS");
			
			BigDecimal vlrICMS = this.finVO.asBigDecimal("VLRICMS");
			
			atualizacaoDadosFreteHelper.addDadosFreteNota(nuNota, this.finVO.asTimestamp("DTVENC"), vlrFreteProporcional, baseICMS, vlrICMS);
			
			// Runs before criarFreteNotaFinanceiro inserts anything, so a non-zero value means the
			// note already had TGFFNF freight; such notes are returned to the caller.
			if (!this.verificaValorFreteTGFFNF(nuNota).equals(BigDecimal.ZERO)) {
				listaNotasJaTemDadosTGFFNF.add(nuNota);
			}
		}

		atualizacaoDadosFreteHelper.atualizarDadosFreteNota();
		
		//Cria a lista de fretes da nota financeiro
		this.criarFreteNotaFinanceiro(docs);
		return listaNotasJaTemDadosTGFFNF;
	}

	/**
	 * Reads VLRFRETE from TGFFNF for the note across all NUFIN values; with several rows the last
	 * one read wins, and with none the result is zero.
	 */
	public BigDecimal verificaValorFreteTGFFNF(BigDecimal nuNota) throws Exception {
		NativeSql selectTGFFNF = null;
		BigDecimal vlrFrete = BigDecimal.ZERO;
		ResultSet rsetVlrFrete = null;
		try {
			selectTGFFNF = new NativeSql(dwfEntityFacade.getJdbcWrapper());

			selectTGFFNF.appendSql("SELECT VLRFRETE FROM TGFFNF WHERE NUNOTA = :NUNOTA");
			selectTGFFNF.setNamedParameter("NUNOTA", nuNota);
			rsetVlrFrete = selectTGFFNF.executeQuery();

			while (rsetVlrFrete.next()) {
				vlrFrete = rsetVlrFrete.getBigDecimal("VLRFRETE");
			}

		} finally {
			NativeSql.releaseResources(selectTGFFNF);
		}

		return vlrFrete;
	}

	/**
	 * Subtracts the note's TGFFNF freight from TGFCAB.VLRFRETE in a batch of one statement; it
	 * must run while the TGFFNF row still exists, or zero would be subtracted.
	 */
	public void atualizaDadosCabFrete(BigDecimal nuNota) throws Exception {
		NativeSql updFreteNota = null;
		try {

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
	 * The header lookup checks that each note exists (CORE_E03710); the freight is then subtracted
	 * from the header before this CT's TGFFNF row is deleted, because the subtraction reads that
	 * row.
	 */
	public void desvincularFinCT() throws Exception {
		NativeSql queryDesvinculo = null;

		for (BigDecimal nuNota : this.notas) {
			DynamicVO vo;
			try {
				vo = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
			} catch (FinderException e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03710",
						new Exception(
								"Nota não encontrada. Não foi possível ratear o valor do frete. Nro. Único: " + nuNota
										+ "."));
			}

			atualizaDadosCabFrete(nuNota);

			try {
				queryDesvinculo = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				queryDesvinculo.setReuseStatements(true);
				queryDesvinculo.setBatchUpdateSize(1000);
				queryDesvinculo.appendSql("DELETE FROM TGFFNF WHERE NUNOTA = :NUNOTA AND NUFIN = :NUFIN");

				queryDesvinculo.setNamedParameter("NUNOTA", nuNota);
				queryDesvinculo.setNamedParameter("NUFIN", this.finVO.asBigDecimal("NUFIN"));

				queryDesvinculo.addBatch();
				queryDesvinculo.flushBatchTail();
			} finally {
				NativeSql.releaseResources(queryDesvinculo);
			}
		}
	}

	/**
	 * Divides the note's VLRNOTA, PESO or M3 by the matching total, rounds the ratio to four
	 * places, multiplies it by the CT amount and rounds to two places. Weight falls back to value
	 * when the weight total is not positive. An unknown criterion yields zero, leaving the whole
	 * amount to the last note. Example by weight: PESO 25 of a total of 100 gives 0.2500, and
	 * 0.2500 × 200.00 = 50.00.
	 */
	private BigDecimal calculaValorFreteProporcional(BigDecimal vlrDesdobramentoCTe, DynamicVO cabVO) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		BigDecimal percentual = BigDecimal.ZERO;
		String ratearPor = TipoRateioVincFinCT.RATEIO_POR_PESO.equals(tipoCriterioRateio)
				&& this.pesoTotalNotas.doubleValue() <= 0 ? TipoRateioVincFinCT.RATEIO_POR_VALOR
						: this.tipoCriterioRateio;

		if (TipoRateioVincFinCT.RATEIO_POR_VALOR.equals(ratearPor)) {
			percentual = BigDecimalUtil
					.getRounded(cabVO.asBigDecimal("VLRNOTA").divide(this.vlrTotalNotas, BigDecimalUtil.MATH_CTX), 4);
			result = BigDecimalUtil.getRounded(vlrDesdobramentoCTe.multiply(percentual, BigDecimalUtil.MATH_CTX), 2);
		} else if (TipoRateioVincFinCT.RATEIO_POR_PESO.equals(ratearPor)) {
			percentual = BigDecimalUtil.getRounded(
					cabVO.asBigDecimalOrZero("PESO").divide(this.pesoTotalNotas, BigDecimalUtil.MATH_CTX), 4);
			result = BigDecimalUtil.getRounded(vlrDesdobramentoCTe.multiply(percentual, BigDecimalUtil.MATH_CTX), 2);
		} else if (TipoRateioVincFinCT.METRO_CUBICO.equals(ratearPor)) {

			percentual = BigDecimalUtil.getRounded(
					cabVO.asBigDecimalOrZero("M3").divide(this.metroCubicoTotalNotas, BigDecimalUtil.MATH_CTX), 4);

			result = BigDecimalUtil.getRounded(vlrDesdobramentoCTe.multiply(percentual, BigDecimalUtil.MATH_CTX), 2);
		}

		return result;
	}

	/**
	 * Inserts all collected rows into TGFFNF with one batched statement; a null or empty list
	 * writes nothing.
	 */
	private void criarFreteNotaFinanceiro(List<FreteNotaFinanceiro> docs) throws Exception {
		if ((docs != null) && (docs.size() > 0)) {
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
					incFreteNotaFin.setNamedParameter("TIPFRETE", (doc.cifIncluso) ? "S" : "N");
					incFreteNotaFin.addBatch();
				}

				incFreteNotaFin.flushBatchTail();

			} finally {
				NativeSql.releaseResources(incFreteNotaFin);
			}
		}
	}

	/**
	 * A null nuFin raises CORE_E03712 inside the try; lookup failures are rethrown as CORE_E03711
	 * wrapping the cause.
	 */
	private DynamicVO getFinVO(BigDecimal nuFin) throws Exception {
		DynamicVO finVO = null;

		try {

			if (nuFin == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03712",
						new Exception("Financeiro: " + nuFin + " não foi encontrado no sistema."));
			}

			PersistentLocalEntity finEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
					new Object[] { nuFin });

			finVO = (DynamicVO) finEntity.getValueObject();

			return finVO;
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03711",
					new Exception("Financeiro não foi encontrado no sistema.", e));
		}

	}

	/**
	 * 
	 * Faz a soma dos totais conforme o critério de rateio selecionado.
	 * 
	 * @throws Exception
	 */
	private void resolveTotaisPorTipoRateio() throws Exception {
		for (BigDecimal nota : notas) { // nesse loop soma valores/peso/metro cúbico de acordo com o tipo de rateio
			DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nota });

			// Any criterion other than V or P sums M3.
			if (TipoRateioVincFinCT.RATEIO_POR_VALOR.equals(this.tipoCriterioRateio)) {
				this.vlrTotalNotas = this.vlrTotalNotas.add(notaVO.asBigDecimalOrZero("VLRNOTA"));
			} else if (TipoRateioVincFinCT.RATEIO_POR_PESO.equals(this.tipoCriterioRateio)) {
				this.pesoTotalNotas = this.pesoTotalNotas.add(notaVO.asBigDecimalOrZero("PESO"));
			} else {
				this.metroCubicoTotalNotas = this.metroCubicoTotalNotas.add(notaVO.asBigDecimalOrZero("M3"));
			}

		}

		// Rejects a zero total for the chosen criterion, so the later division for that criterion
		// has a non-zero divisor.
		if (TipoRateioVincFinCT.RATEIO_POR_VALOR.equals(this.tipoCriterioRateio)
				&& this.vlrTotalNotas.compareTo(BigDecimal.ZERO) == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03715",
					new Exception(
							"Não foi possível ratear o valor do frete. As notas selecionadas não tem Valor da Nota (campo 'Vlr. Nota' no 'Cabeçaho da Nota') para serem rateadas. "));
		}

		if (TipoRateioVincFinCT.RATEIO_POR_PESO.equals(this.tipoCriterioRateio)
				&& this.pesoTotalNotas.compareTo(BigDecimal.ZERO) == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03714",
					new Exception(
							"Não foi possível ratear o valor do frete. As notas selecionadas não tem Valor de Peso (campo 'Peso' no 'Cabeçalho da Nota') para serem rateadas."));
		}

		if (TipoRateioVincFinCT.METRO_CUBICO.equals(this.tipoCriterioRateio)
				&& this.metroCubicoTotalNotas.compareTo(BigDecimal.ZERO) == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03713",
					new Exception(
							"Não foi possível ratear o valor do frete. As notas selecionadas não tem valor de Metro Cúbico (no campo 'Metro Cúbico' no 'Cabeçalho da Nota' para serem rateadas."));
		}
	}

	/**
	 * One TGFFNF row to insert: note, financial entry, freight amount and whether freight is
	 * CIF-included.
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

	/**
	 * Codes passed as criterioRateio to choose the apportionment basis: note value, weight or
	 * cubic metres.
	 */
	public interface TipoRateioVincFinCT {
		String RATEIO_POR_VALOR = "V";
		String RATEIO_POR_PESO  = "P";
		String METRO_CUBICO     = "M";
	}

}
