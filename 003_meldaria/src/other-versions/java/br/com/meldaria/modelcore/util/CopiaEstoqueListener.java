/*
 * Report lifecycle hook that records, for each printed page of a stock-count report, which product
 * rows appeared on it, under a print number drawn from a key generator. afterLoadDesign adds a
 * Boolean prompt, GERAR_NUMERACAO. beforeCompile checks the required fields, generates NUIMP into
 * NUMERO_IMPRESSAO, and injects a zero-height static text whose print-when expression calls
 * canPrint for each detail row. canPrint collects products per page in memory, and afterFill
 * writes them as ContagemPagina records in one transaction. The page map and the print number are
 * fields shared across these calls, so the steps must run in this order on the same instance.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JasperDesign;

public class CopiaEstoqueListener extends Report.LifeCycleAdapter implements
		JasperReportPrintWhenResolver {

	/**
	 * Set by gerarNumeracao during beforeCompile and overwritten by canPrint from the report
	 * parameter. afterFill refuses to run while it is null.
	 */
	private BigDecimal numeroImpressao;
	/**
	 * Maps a page number (PAGE_NUMBER at fill time) to the products printed on that page, in row
	 * order.
	 */
	private Map<Integer, java.util.List<Produto>> produtoPorPagina = new HashMap<Integer, java.util.List<Produto>>();

	@Override
	public void afterLoadDesign(Report report) {
		// A prompting parameter, so the user decides whether the page numbering is recorded. When
		// the answer is false, canPrint collects nothing and afterFill writes no rows.
		JRDesignParameter gerarNumeracaoParam = new JRDesignParameter();
		gerarNumeracaoParam.setForPrompting(true);
		gerarNumeracaoParam.setName("GERAR_NUMERACAO");
		gerarNumeracaoParam.setDescription("Deseja gravar esta numeração?");
		gerarNumeracaoParam.setValueClass(Boolean.class);
		try {
			report.getRootNode().design.addParameter(gerarNumeracaoParam);
		} catch (JRException e) {
			throw new IllegalStateException("Erro ao adicionar parâmetro: "
					+ gerarNumeracaoParam.getName());
		}
		report.getPromptingParameters().put(gerarNumeracaoParam.getName(),
				new ReportParameter(gerarNumeracaoParam));
	}

	@Override
	public void beforeCompile(final Report report) throws Exception {
		JasperDesign design = report.getRootNode().design;
		Map<?, ?> fieldsMap = design.getFieldsMap();
		// CODPROD, CODLOCAL and CONTROLE are checked first because the injected expression
		// references them unconditionally.
		if (!contemCamposObrigatorios(fieldsMap)) {
			throw new Exception(
					"Os campos TGFCTE.CODPROD, TGFCTE.CODLOCAL e TGFCTE.CONTROLE são obrigatórios!");
		}
		try {
			Map<?, ?> parametersMap = design.getParametersMap();
			if (!parametersMap.containsKey("PPRINT_WHEN_RESOLVER")) {
				design.addParameter(PRINT_WHEN_RESOLVER_PARAM);
			}
			if (!parametersMap.containsKey("NUMERO_IMPRESSAO")) {
				throw new IllegalStateException(
						"Relatório de contagem de página deve conter o parâmetro NUMERO_IMPRESSAO "
								+ "do tipo java.math.BigDecimal");
			}
			// The print number is generated and stored before fill, even if the user later answers
			// no to GERAR_NUMERACAO.
			gerarNumeracao(report);
		} catch (Exception e) {
			ReportException.throwMe(e);
		}

		// Builds PPRINT_WHEN_RESOLVER.canPrint(new Object[]{GERAR_NUMERACAO, NUMERO_IMPRESSAO,
		// PAGE_NUMBER, CODPROD, CODLOCAL, CONTROLE, CODVOL or null, QTDEST or 0.0}). The argument
		// order must match the indexes read in canPrint.
		JRDesignExpression expression = new JRDesignExpression();
		expression.setValueClass(Boolean.class);
		expression.addParameterChunk("PPRINT_WHEN_RESOLVER");
		expression.addTextChunk(".canPrint(new Object[]{");
		expression.addParameterChunk("GERAR_NUMERACAO");
		expression.addTextChunk(",");
		expression.addParameterChunk("NUMERO_IMPRESSAO");
		expression.addTextChunk(",");
		expression.addVariableChunk("PAGE_NUMBER");
		expression.addTextChunk(",");
		expression.addFieldChunk("CODPROD");
		expression.addTextChunk(",");
		expression.addFieldChunk("CODLOCAL");
		expression.addTextChunk(",");
		expression.addFieldChunk("CONTROLE");
		if (fieldsMap.containsKey("CODVOL")) {
			expression.addTextChunk(",");
			expression.addFieldChunk("CODVOL");
		} else {
			expression.addTextChunk(",null");
		}
		if (fieldsMap.containsKey("QTDEST")) {
			expression.addTextChunk(",");
			expression.addFieldChunk("QTDEST");
		} else {
			expression.addTextChunk(",0.0");
		}
		expression.addTextChunk("})");

		// Zero height means the element takes no space. It exists only so its print-when
		// expression runs for each detail row.
		JRDesignStaticText textoInvisivel = new JRDesignStaticText();
		textoInvisivel.setHeight(0);
		textoInvisivel.setPrintWhenExpression(expression);

		// The hidden text is attached to the first band of the detail section only.
		java.util.List<JRStaticText> children = design.getDetailSection()
				.getBands()[0].getChildren();

		children.add(textoInvisivel);

		// Passes this instance as the resolver, so canPrint runs on the same object whose map
		// afterFill later reads.
		report.putStaticParameter("PPRINT_WHEN_RESOLVER", this);
	}

	private void gerarNumeracao(final Report report) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The key is generated inside the transaction opened by execWithTX, and the session is
			// closed in finally even when generation fails.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory
							.getDWFFacade();
					TgfNumKeyGen keyGen = new TgfNumKeyGen("ContagemPagina",
							"TGFCTP", "NUIMP");
					keyGen.setUseTxLock(true);
					KeyGenerateEvent event = new KeyGenerateEvent(
							dwfFacade.getDAOInstance("ContagemPagina"),
							dwfFacade.getJdbcWrapper(), null);
					numeroImpressao = (BigDecimal) keyGen.generateKey(event);
					report.putStaticParameter("NUMERO_IMPRESSAO",
							numeroImpressao);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private boolean contemCamposObrigatorios(Map<?, ?> fieldsMap) {
		if (fieldsMap.containsKey("CODPROD")
				&& fieldsMap.containsKey("CODLOCAL")
				&& fieldsMap.containsKey("CONTROLE")) {
			return true;
		}
		return false;
	}

	@Override
	public void beforFill(Report report) throws Exception {
		// Método não requer implementações antes de preencher o report.
	}

	/**
	 * Creates one ContagemPagina per collected product, with NUIMP, page, product, location,
	 * control, volume and QTD, all within a single transaction.
	 */
	@Override
	public void afterFill(final Report report) throws Exception {
		if (numeroImpressao == null) {
			throw new IllegalStateException(
					"Número de impressão não pode ser nulo!");
		}
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					DynamicVO paginacaoVO;
					EntityFacade dwfFacade = EntityFacadeFactory
							.getDWFFacade();
					for (Integer pagina : produtoPorPagina.keySet()) {
						java.util.List<Produto> produtos = produtoPorPagina
								.get(pagina);
						for (Produto p : produtos) {
							paginacaoVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("ContagemPagina");
							paginacaoVO.setProperty("NUIMP", numeroImpressao);
							paginacaoVO.setProperty("PAGINA",
									BigDecimal.valueOf(pagina));
							paginacaoVO.setProperty("CODPROD", p.codigo);
							paginacaoVO.setProperty("CODLOCAL", p.local);
							paginacaoVO.setProperty("CONTROLE", p.controle);
							paginacaoVO.setProperty("CODVOL", p.volume);
							// QTD passes through doubleValue, so the default 0.0 becomes
							// BigDecimal 0.0, and decimal quantities carry double precision.
							paginacaoVO.setProperty("QTD",
									BigDecimal.valueOf(p.quantidade.doubleValue()));
							dwfFacade.createEntity("ContagemPagina",
									(EntityVO) paginacaoVO);
						}
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Override
	public Boolean canPrint(Object[] args) {
		java.util.List<Produto> produtos;
		Boolean gerarNumeracao = (Boolean) args[0];
		numeroImpressao = (BigDecimal) args[1];
		if (gerarNumeracao) {
			Integer numeroPagina = (Integer) args[2];
			produtos = produtoPorPagina.get(numeroPagina);
			if (produtos == null) {
				produtos = new ArrayList<Produto>();
				produtoPorPagina.put(numeroPagina, produtos);
			}
			Produto prod = new Produto();
			prod.codigo = (Number) args[3];
			prod.local = (Number) args[4];
			// A null CONTROLE is stored as a single space, and a null CODVOL is stored as an empty
			// string.
			prod.controle = (args[5] != null ? args[5].toString() : " ");
			prod.volume = (args[6] != null ? args[6].toString() : "");
			prod.quantidade = (Number) args[7];
			produtos.add(prod);
		}
		return true;
	}

	/**
	 * Plain holder for the values of one detail row, as captured by canPrint.
	 */
	class Produto {
		Number codigo;
		Number local;
		String controle;
		String volume;
		Number quantidade;
	}
}
