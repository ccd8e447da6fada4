package br.com.meldaria.modelcore.comercial.centrais;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.dwfdata.listeners.tgf.FinanceiroListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

import org.apache.commons.fileupload.FileItem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Element;

/**
 * Helper for the purchase/sale center: import of serial numbers from a
 * spreadsheet, the flags that control order handling, and the freight
 * invoice (conhecimento de frete) logic that updates notes, freight records
 * and cost calculations.
 */
public class CACHelper {

	private boolean pedidoWeb = false;
	/**
	 * Defaults to true and has only a setter in this class.
	 */
	private boolean gerarFinanceiroItemAItem = true;
	private boolean aplicarDescontoUnidadesAlternativas;

	/**
	 * True when at least one DescontoProgressivo row exists for this note and sequence.
	 */
	private Boolean existeDescontoProgressivo(BigDecimal nuNota,
			BigDecimal sequencia) throws Exception {

		Boolean temDescontos = false;

		EntityFacade dwfentityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<?> percDescontos = dwfentityFacade
				.findByDynamicFinder(new FinderWrapper("DescontoProgressivo",
						"this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] {
								nuNota, sequencia }));

		if (percDescontos.size() > 0) {
			temDescontos = true;
		}

		return temDescontos;
	}

	/**
	 * Imports serial numbers from the first sheet of an xls/xlsx file into SerieProduto for the
	 * items of the note. Row 1, column 2 must hold the note number; serial data starts on the
	 * third row. It fails if the note is already confirmed (STATUSNOTA "L"), or if the sheet's
	 * serials do not match the note's quantities exactly.
	 */
	public static Element processaImportacaoNumeroSerie(FileItem arquivo,
			BigDecimal nuNota, BigDecimal numNota, String chaveSessao)
			throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoNota", new Object[] { nuNota });
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04200",
							new Exception(
									"A importação de número de série da planilha não pode ser realizada, pois a nota já está confirmada."));
		}

		// Inicia a leitura dos dados do arquivo
		InputStream inputStreamArquivoXls = arquivo.getInputStream();
		Workbook workbook = null;

		try {
			workbook = WorkbookFactory.create(inputStreamArquivoXls);
		} catch (Exception e) {
			// The original exception is only printed; the registered error does not carry it as
			// its cause.
			e.printStackTrace();
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04201",
							new Exception(
									"Não foi possivel carregar o arquivo. Verifique se o mesmo é um arquivo do Excel (xls/xlsx) válido."));
		}

		Sheet planilha = workbook.getSheetAt(0);

		/*
		 * Na linha 0, coluna 1, devemos ter o número da nota, e este deve ser
		 * igual ao NUMNOTA passado por parametro
		 */
		if (planilha.getRow(0).getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E04202",
							new Exception(
									"Não foi possível obter o Número Único da nota na planilha pois a célula está no formato inválido.\n"
											+ "O formato da célula deve ser do tipo numérico (Linha 1, Coluna 2)."));
		}
		// The cast drops any decimal part, so 1500.7 in the sheet is compared as 1500.
		int numNotaPlanilha = (int) planilha.getRow(0).getCell(1)
				.getNumericCellValue();

		if (numNota.intValue() != numNotaPlanilha) {
			throw (Exception) SKError
					.registry(TSLevel.ERROR, "CORE_E04203", new Exception(
							"O número da nota existente na planilha é diferente desta nota."));
		}

		Row currentRow = null;
		BigDecimal codProd = null;
		String serie = null;
		int qtdNumSeriePlanilha = 0;
		int qtdNumSerieImportado = 0;
		Map<BigDecimal, Set> seriesPorProduto = new HashMap<BigDecimal, Set>();

		// Rows 0 and 1 are header rows. linhaAtual is the 1-based row number shown to the user, so
		// index 2 is reported as row 3.
		for (int i = 2; i <= planilha.getLastRowNum(); i++) {
			currentRow = planilha.getRow(i); // linha do iterator
			Integer linhaAtual = i + 1;

			if (currentRow == null || (currentRow.getCell(2) == null)) {
				continue;
			}

			// A serial typed as a number is converted to text so it can be read as a string; 12345
			// becomes "12345".
			if (currentRow.getCell(2).getCellType() == Cell.CELL_TYPE_NUMERIC) {
				currentRow.getCell(2).setCellType(Cell.CELL_TYPE_STRING);
			}

			if ((currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_STRING)
					&& (currentRow.getCell(2).getCellType() != Cell.CELL_TYPE_BLANK)) {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04202",
								new Exception(
										"Não foi possível obter a Série do Produto na planilha pois a célula está no formato inválido.\n"
												+ "O formato da célula deve ser do tipo texto (Linha "
												+ linhaAtual + ", Coluna 3)."));
			}

			// An empty serial becomes null, and the row is then ignored and not counted.
			serie = StringUtils.getEmptyAsNull(currentRow.getCell(2)
					.getStringCellValue());

			if (serie != null) {

				if (currentRow.getCell(1).getCellType() != Cell.CELL_TYPE_NUMERIC) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04202",
									new Exception(
											"Não foi possível obter a Código do Produto na planilha pois a célula está no formato inválido.\n"
													+ "O formato da célula deve ser do tipo numérico (Linha "
													+ linhaAtual
													+ ", Coluna 2)."));
				}

				// The product code is truncated to an int in the same way.
				codProd = BigDecimal.valueOf((int) currentRow.getCell(1)
						.getNumericCellValue());

				Set<String> series = seriesPorProduto.get(codProd);

				if (series == null) {
					series = new HashSet<String>();
				}

				// The set drops repeated serials of one product, but qtdNumSeriePlanilha still
				// counts every row. Two rows with the same serial give a count of 2 and a set of
				// 1, which can then trip the quantity check.
				series.add(serie);

				seriesPorProduto.put(codProd, series);

				qtdNumSeriePlanilha++;
			}
		}

		// Only items whose stock control type is 'E' take serials. With per-company control, the
		// TGFPEM value for the company wins and the product's TIPCONTEST is the fallback.
		StringBuffer itemCriteriaBuff = new StringBuffer();
		itemCriteriaBuff.append("this.NUNOTA = ?");
		if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
			itemCriteriaBuff
					.append(" AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = this.CODEMP AND PEM.CODPROD = this.CODPROD), Produto->TIPCONTEST) = 'E'");
		} else {
			itemCriteriaBuff
					.append(" AND EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.TIPCONTEST = 'E')");
		}
		PersistentLocalEntity itemNota;
		Collection<PersistentLocalEntity> itensNota = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("ItemNota",
						itemCriteriaBuff.toString(), new Object[] { nuNota }));

		Iterator<PersistentLocalEntity> iterator = itensNota.iterator();

		Set<BigDecimal> produtosNota = new HashSet<BigDecimal>();

		while (iterator.hasNext()) {
			itemNota = iterator.next();
			DynamicVO itemVO = (DynamicVO) itemNota.getValueObject();
			codProd = itemVO.asBigDecimal("CODPROD");

			produtosNota.add(codProd);

			Set<String> series = seriesPorProduto.get(codProd);

			if (series == null) {
				throw (Exception) SKError
						.registry(TSLevel.ERROR, "CORE_E04205",
								new Exception("O produto " + codProd
										+ " não está na planilha."));
			}

			// QTDNEG is read as an int and may not exceed the serials available for the product.
			// For example, 3 negotiated against 2 serials is rejected.
			int qtdNegociadaParaImportar = itemVO.asInt("QTDNEG");

			if (qtdNegociadaParaImportar > series.size()) {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04204",
								new Exception(
										"O produto "
												+ codProd
												+ " está com a quantidade negociada maior do que a quantidade de séries disponíveis."));
			}

			Iterator<String> iteratorSeries = series.iterator();

			// Serials are drawn from the product's shared set and removed once used, so two items
			// of the same product never get the same serial. HashSet order is unspecified, so
			// which serial lands on which item is not fixed.
			while (iteratorSeries.hasNext() && qtdNegociadaParaImportar > 0) {
				String seriePosicionada = iteratorSeries.next();

				// Remove a série, caso já exista para este item.
				dwfEntityFacade
						.removeByCriteria(new FinderWrapper("SerieProduto",
								"this.NUNOTA = ? AND this.CODPROD = ? AND SERIE = ?",
								new Object[] { nuNota, codProd, seriePosicionada }));

				DynamicVO serieProdutoVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("SerieProduto");
				serieProdutoVO.setProperty("NUNOTA", nuNota);
				serieProdutoVO.setProperty("SEQUENCIA",
						itemVO.asBigDecimal("SEQUENCIA"));
				serieProdutoVO.setProperty("SERIE", seriePosicionada);
				serieProdutoVO.setProperty("CODPROD", codProd);
				serieProdutoVO.setProperty("ATUALESTOQUE",
						itemVO.asBigDecimal("ATUALESTOQUE"));

				dwfEntityFacade.createEntity("SerieProduto",
						(EntityVO) serieProdutoVO);

				qtdNumSerieImportado++;
				qtdNegociadaParaImportar--;
				iteratorSeries.remove();
			}
		}

		// Any serial left over for a product of the note means the sheet has more serials than the
		// note needs. Products in the sheet but absent from the note are not checked.
		for (BigDecimal codProdNota : produtosNota) {
			Set<String> seriePorProduto = seriesPorProduto.get(codProdNota);

			if (!seriePorProduto.isEmpty()) {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04206",
								new Exception(
										"A quantidade de séries presente na planilha está maior do que a quantidade na nota."));
			}
		}

		Element importacao = new Element("importacao");
		XMLUtils.addAttributeElement(importacao, "qtdNumSeriePlanilha",
				qtdNumSeriePlanilha);
		XMLUtils.addAttributeElement(importacao, "qtdNumSerieImportado",
				qtdNumSerieImportado);

		return importacao;
	}

	public boolean isAplicarDescontoUnidadesAlternativas() {
		return aplicarDescontoUnidadesAlternativas;
	}

	public void setAplicarDescontoUnidadesAlternativas(
			boolean aplicarDescontoUnidadesAlternativas) {
		this.aplicarDescontoUnidadesAlternativas = aplicarDescontoUnidadesAlternativas;
	}

	public boolean isPedidoWeb() {
		return pedidoWeb;
	}

	public void setPedidoWeb(boolean pedidoWeb) {
		this.pedidoWeb = pedidoWeb;
	}

	public void setGerarFinanceiroItemAItem(boolean gerarFinanceiroItemAItem) {
		this.gerarFinanceiroItemAItem = gerarFinanceiroItemAItem;
	}

	/**
	 * rateioPorPeso and rateioPorValor default to false and true. Neither is read by the freight
	 * method here.
	 */
	public static class NotasConhecimentoFrete {
		public BigDecimal nunota;
		public BigDecimal vlrfrete;
		public BigDecimal baseIcmsFrete;
		public BigDecimal icmsFrete;
		public Boolean rateioPorPeso = false;
		public Boolean rateioPorValor = true;

	}

	public void incluirAlterarConhecimentoFrete(
			Collection<NotasConhecimentoFrete> notas, BigDecimal nufinFrete,
			BigDecimal vlrFrete) throws Exception {
		incluirAlterarConhecimentoFrete(notas, nufinFrete, vlrFrete, null);
	}

	/**
	 * Works in its own JapeSession and JDBC session, both closed in finally even when a note
	 * fails. The first pass links each note to the freight financial and updates its header. Costs
	 * are recalculated only afterwards, once every header is saved.
	 */
	public void incluirAlterarConhecimentoFrete(
			Collection<NotasConhecimentoFrete> notas, BigDecimal nufinFrete,
			BigDecimal vlrFrete, BigDecimal nroConhecFrete) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Counts links of the note to any other freight financial. The statement is reused and
			// its parameters are cleared for each note.
			NativeSql sqlNotasFrete = new NativeSql(jdbc);
			sqlNotasFrete.setReuseStatements(true);
			sqlNotasFrete.appendSql(" SELECT COUNT(NUFIN) AS QTDFIN ");
			sqlNotasFrete.appendSql(" FROM TGFFNF ");
			sqlNotasFrete.appendSql(" WHERE NUNOTA = :NUNOTA ");
			sqlNotasFrete.appendSql("   AND NUFIN <> :NUFIN  ");

			boolean recalcularCusto = MGECoreParameter
					.getParameterAsBoolean("com.recalcular.custos.final.calc.frete");
			boolean isRatICMSFretCTE = MGECoreParameter
					.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
			PrecoCustoHelper precoCusto = null;
			Timestamp dtIniCM = new Timestamp(TimeUtils.getZeroDate());
			Iterator iterator = notas.iterator();
			while (iterator.hasNext()) {
				NotasConhecimentoFrete nota = (NotasConhecimentoFrete) iterator
						.next();

				sqlNotasFrete.cleanParameters();
				sqlNotasFrete.setNamedParameter("NUNOTA", nota.nunota);
				sqlNotasFrete.setNamedParameter("NUFIN", nufinFrete);

				ResultSet rsNotasFrete = sqlNotasFrete.executeQuery();

				// A note already tied to a different NUFIN is refused. Running again with the same
				// nufinFrete only updates the existing link.
				if (rsNotasFrete.next() && (rsNotasFrete.getInt("QTDFIN") > 0)) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04207",
									new Exception(
											"Programa não preparado para Múltiplas Notas X Múltiplos Fretes."));
				}

				rsNotasFrete.close();

				PersistentLocalEntity freteNotaFinanceiroEntity = null;
				DynamicVO freteNotaFinanceiroVO = null;

				try {
					freteNotaFinanceiroEntity = dwfEntityFacade
							.findEntityByPrimaryKey("FreteNotaFinanceiro",
									new Object[] { nufinFrete, nota.nunota });
					freteNotaFinanceiroVO = (DynamicVO) freteNotaFinanceiroEntity
							.getValueObject();
				} catch (FinderException e) {
					freteNotaFinanceiroVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("FreteNotaFinanceiro");
					freteNotaFinanceiroVO.setProperty("NUFIN", nufinFrete);
					freteNotaFinanceiroVO.setProperty("NUNOTA", nota.nunota);
				}

				// Rounding mode 4 is half-up, so 10.125 is stored as 10.13. vlrfrete must not be
				// null.
				freteNotaFinanceiroVO.setProperty("VLRFRETE",
						(nota.vlrfrete).setScale(2, 4));

				if (freteNotaFinanceiroEntity == null) {
					dwfEntityFacade.createEntity("FreteNotaFinanceiro",
							(EntityVO) freteNotaFinanceiroVO);
				} else {
					freteNotaFinanceiroEntity
							.setValueObject((EntityVO) freteNotaFinanceiroVO);
				}

				boolean permiteRateioExtraNotaFreteIncluso = MGECoreParameter
						.getParameterAsBoolean("mgecom.permite.rateio.frete.extra.nota.frete.incluso");
				PersistentLocalEntity cabecalhoNotaEntity = dwfEntityFacade
						.findEntityByPrimaryKey("CabecalhoNota",
								new Object[] { nota.nunota });
				DynamicVO cabecalhoNotaVO = (DynamicVO) cabecalhoNotaEntity
						.getValueObject();

				BigDecimal diferencaBaseIcmsFrete = BigDecimal.ZERO;
				BigDecimal diferencaIcmsFrete = BigDecimal.ZERO;

				FinanceiroListener.IcmsFrete objIcmsFrete = (FinanceiroListener.IcmsFrete) JapeSession.getProperty(
						"icms.frete.antes.atualizacao", null);

				// Header freight value and due date are overwritten unless extra apportionment is
				// allowed and the freight is included (TIPFRETE "S"). The due date is copied from
				// DTVENC of the freight financial.
				if (!permiteRateioExtraNotaFreteIncluso
						|| !isFreteIncluso(cabecalhoNotaVO)) {
					cabecalhoNotaVO.setProperty("VLRFRETE",
							nota.vlrfrete.setScale(2, 4));
					cabecalhoNotaVO.setProperty(
							"VENCFRETE",
							NativeSql.getColumnValue("DTVENC", "TGFFIN",
									"NUFIN=?", new Object[] { nufinFrete },
									jdbc));
				}

				// When the note has freight not included and no saved ICMS snapshot, the ICMS
				// values are replaced. Otherwise a differing new value is added on top of the
				// stored one. Stored base 100 with new 40 gives 140; new 100 leaves 100.
				if (isRatICMSFretCTE) {
					if (!isFreteIncluso(cabecalhoNotaVO)
							&& (objIcmsFrete == null)) {
						cabecalhoNotaVO.setProperty("BASEICMSFRETE",
								BigDecimalUtil.getValueOrZero(nota.baseIcmsFrete).setScale(2, 4));
						cabecalhoNotaVO.setProperty("ICMSFRETE",
								BigDecimalUtil.getValueOrZero(nota.icmsFrete).setScale(2, 4));
					} else {
						BigDecimal baseIcmsFreteOld = cabecalhoNotaVO
								.asBigDecimalOrZero("BASEICMSFRETE");
						BigDecimal icmsFreteOld = cabecalhoNotaVO
								.asBigDecimalOrZero("ICMSFRETE");

						diferencaBaseIcmsFrete = BigDecimalUtil.getValueOrZero(nota.baseIcmsFrete)
								.subtract(baseIcmsFreteOld);
						diferencaIcmsFrete = BigDecimalUtil.getValueOrZero(nota.icmsFrete).subtract(
								icmsFreteOld);

						cabecalhoNotaVO.setProperty(
								"BASEICMSFRETE",
								cabecalhoNotaVO
										.asBigDecimalOrZero("BASEICMSFRETE")
										.add(BigDecimalUtil.getValueOrZero(diferencaBaseIcmsFrete.compareTo(BigDecimal.ZERO)!= 0 ? nota.baseIcmsFrete
														: BigDecimal.ZERO))
										.setScale(2, 4));
						cabecalhoNotaVO.setProperty("ICMSFRETE",
								cabecalhoNotaVO
										.asBigDecimalOrZero("ICMSFRETE")
										.add(BigDecimalUtil.getValueOrZero(diferencaIcmsFrete.compareTo(BigDecimal.ZERO) != 0 ? nota.icmsFrete
														: BigDecimal.ZERO))
										.setScale(2, 4));
					}
				}

				// The three-argument overload passes null here and keeps the existing NUMCF.
				if (nroConhecFrete != null) {
					cabecalhoNotaVO.setProperty("NUMCF", nroConhecFrete);
				}

				cabecalhoNotaEntity.setValueObject((EntityVO) cabecalhoNotaVO);
			}

			// dtIniCM starts from the first note's cost date and moves whenever getDifference
			// against another note's date is positive.
			boolean primeiraNota = true;
			if (recalcularCusto) {
				if (precoCusto == null) {
					precoCusto = new PrecoCustoHelper();
				}
				BigDecimal codEmp = BigDecimal.ZERO;
				Iterator ite = notas.iterator();
				while (ite.hasNext()) {
					NotasConhecimentoFrete nota = (NotasConhecimentoFrete) ite
							.next();
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("CabecalhoNota",
									new Object[] { nota.nunota });
					if (primeiraNota) {
						dtIniCM = cabVO.asTimestamp(precoCusto
								.getNomeCampoDtCusto());
						codEmp = cabVO.asBigDecimal("CODEMP");
						primeiraNota = false;
					}

					if (TimeUtils.getDifference(dtIniCM,
							cabVO.asTimestamp(precoCusto.getNomeCampoDtCusto()),
							false) > 0) {
						dtIniCM = cabVO.asTimestamp(precoCusto
								.getNomeCampoDtCusto());
					}
					// codEmp drops to zero as soon as two notes have different companies;
					// companies 1 and 2 give 0.
					if (codEmp.intValue() != cabVO.asBigDecimal("CODEMP")
							.intValue()) {
						codEmp = BigDecimal.ZERO;
					}
					precoCusto.calcularCustoEntradaNota(nota.nunota, jdbc);
				}
				PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
				dadosCusto.setDtIni(dtIniCM);
				// The average-cost period always ends today.
				dadosCusto.setDtFim(new Timestamp(TimeUtils.getToday()));
				dadosCusto.setCodEmp(codEmp);
				precoCusto.calcularCustoMedio(dadosCusto, jdbc);
			}
		} finally {
			// The property is removed even when an error was thrown, so it does not leak into
			// later work in the context.
			JapeSessionContext
					.removeProperty("br.com.meldaria.com.CentralCompraVenda");
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Freight counts as included only when TIPFRETE is exactly "S"; null or any other value means
	 * not included.
	 */
	protected boolean isFreteIncluso(DynamicVO cabecalhoNotaVO) {
		return "S".equals(cabecalhoNotaVO.asString("TIPFRETE"));
	}
}
