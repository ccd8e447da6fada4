/*
 * Numbers a printed stock report and records which products appeared on each page. When the design
 * is loaded, it adds a yes/no prompt, GERAR_NUMERACAO. Before compiling or loading a compiled
 * report, it draws a print number in a transaction and adds a hidden element to the detail band.
 * For each detail row, that element calls canPrint, which collects the product under its page
 * number. After filling, afterFill writes the collected rows as ContagemPagina entities and clears
 * the shared numeroImpressao and produtoPorPagina state, so each fill starts empty.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class CopiaEstoqueListener extends Report.LifeCycleAdapter implements JasperReportPrintWhenResolver {
	/**
	 * Print number: set by gerarNumeracao, overwritten from args[1] on every canPrint call,
	 * checked by afterFill and reset to null there.
	 */
	private BigDecimal numeroImpressao;
	/**
	 * Products seen per page number, in the order canPrint received them.
	 */
	private Map<Integer, List<Produto>> produtoPorPagina = new HashMap<Integer, List<Produto>>();

	@Override
	public void afterLoadDesign(Report report) {
		JRDesignParameter gerarNumeracaoParam = new JRDesignParameter();
		gerarNumeracaoParam.setForPrompting(true);
		gerarNumeracaoParam.setName("GERAR_NUMERACAO");
		gerarNumeracaoParam.setDescription("Deseja gravar esta numeração?");
		gerarNumeracaoParam.setValueClass(Boolean.class);
		// JasperDesign.addParameter throws JRException, for example when a parameter with the same
		// name is already present; that exception is rethrown as a registered
		// IllegalStateException.
		try {
			report.getRootNode().design.addParameter(gerarNumeracaoParam);
		} catch (JRException e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03395", new IllegalStateException(
					"Erro ao adicionar parâmetro: " + gerarNumeracaoParam.getName()));
		}
		// Registering the parameter here is what makes the user get asked for the value.
		report.getPromptingParameters().put(gerarNumeracaoParam.getName(), new ReportParameter(gerarNumeracaoParam));

	}

	/**
	 * Both the compile path and the precompiled path run the same setup in before.
	 */
	@Override
	public void beforeLoadCompiled(final Report report) throws Exception {
		before(report);
	}

	@Override
	public void beforeCompile(final Report report) throws Exception {
		before(report);
	}

	public void before(final Report report) throws Exception {
		final JasperDesign design = report.getRootNode().design;
		final Map<?, ?> fieldsMap = design.getFieldsMap();
		// The generated expression reads these three fields unconditionally, so their absence is
		// rejected up front.
		if (!this.contemCamposObrigatorios(fieldsMap)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03396",
					new Exception("Os campos TGFCTE.CODPROD, TGFCTE.CODLOCAL e TGFCTE.CONTROLE são obrigatórios!"));
		}
		try {
			final Map<?, ?> parametersMap = design.getParametersMap();

			// The resolver parameter is added only when the design lacks it, so a design that
			// already declares it keeps its own declaration.
			if (!parametersMap.containsKey("PPRINT_WHEN_RESOLVER")) {
				design.addParameter(CopiaEstoqueListener.PRINT_WHEN_RESOLVER_PARAM);
			}

			if (!parametersMap.containsKey("NUMERO_IMPRESSAO")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03397",
						new IllegalStateException("Relatório de contagem de página deve conter o parâmetro"
								+ " NUMERO_IMPRESSAO do tipo java.math.BigDecimal"));
			}
			// A new number is drawn on every call, even if the user later answers no to
			// GERAR_NUMERACAO.
			this.gerarNumeracao(report);
		} catch (Exception e) {
			ReportException.throwMe(e);
		}

		// Invisible element whose print-when expression records each detail row through canPrint
		final JRDesignExpression expression = new JRDesignExpression();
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
		final JRDesignStaticText textoInvisivel = new JRDesignStaticText();
		// Zero height keeps the element from taking up space; it exists only so its print-when
		// expression runs for each row.
		textoInvisivel.setHeight(0);
		textoInvisivel.setPrintWhenExpression(expression);
		// The element goes only into the first band of the detail section.
		final List<JRStaticText> children = design.getDetailSection().getBands()[0].getChildren();
		((List) children).add(textoInvisivel);
		// Binds this instance as the value the expression calls canPrint on.
		report.putStaticParameter("PPRINT_WHEN_RESOLVER", this);
	}

	private void gerarNumeracao(final Report report) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					TgfNumKeyGen keyGen = new TgfNumKeyGen("ContagemPagina", "TGFCTP", "NUIMP");
					// Generation runs under a transaction lock, so concurrent prints are meant to
					// draw distinct NUIMP values.
					keyGen.setUseTxLock(true);
					KeyGenerateEvent event = new KeyGenerateEvent(dwfFacade.getDAOInstance("ContagemPagina"),
							dwfFacade.getJdbcWrapper(), null);
					CopiaEstoqueListener.this.numeroImpressao = (BigDecimal) keyGen.generateKey(event);
					report.putStaticParameter("NUMERO_IMPRESSAO", CopiaEstoqueListener.this.numeroImpressao);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	private boolean contemCamposObrigatorios(final Map<?, ?> fieldsMap) {
		return fieldsMap.containsKey("CODPROD") && fieldsMap.containsKey("CODLOCAL")
				&& fieldsMap.containsKey("CONTROLE");
	}

	@Override
	public void beforFill(final Report report) throws Exception {
	}

	@Override
	public void afterFill(final Report report) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			// Without a number from gerarNumeracao or canPrint, the rows could not be keyed, so
			// the fill is refused.
			if (this.numeroImpressao == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03398",
						new IllegalStateException("Número de impressão não pode ser nulo!"));
			}
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					// One ContagemPagina entity is created per recorded product, all sharing the
					// same NUIMP. When GERAR_NUMERACAO was false, the map is empty and nothing is
					// written.
					for (final Integer pagina : CopiaEstoqueListener.this.produtoPorPagina.keySet()) {
						final List<Produto> produtos = CopiaEstoqueListener.this.produtoPorPagina.get(pagina);
						for (final Produto p : produtos) {
							final DynamicVO paginacaoVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("ContagemPagina");
							paginacaoVO.setProperty("NUIMP", CopiaEstoqueListener.this.numeroImpressao);
							paginacaoVO.setProperty("PAGINA", BigDecimal.valueOf(pagina));
							paginacaoVO.setProperty("CODPROD", p.codigo);
							paginacaoVO.setProperty("CODLOCAL", p.local);
							paginacaoVO.setProperty("CONTROLE", p.controle);
							paginacaoVO.setProperty("CODVOL", p.volume);
							// The quantity goes through a double, so the 0.0 default becomes the
							// BigDecimal 0.0.
							paginacaoVO.setProperty("QTD", BigDecimal.valueOf(p.quantidade.doubleValue()));
							dwfFacade.createEntity("ContagemPagina", (EntityVO) paginacaoVO);
						}
					}
				}
			});
		} finally {
			// State is cleared even when saving fails, so the next fill never reuses an old number
			// or old rows.
			this.numeroImpressao = null;
			this.produtoPorPagina = new HashMap<Integer, List<Produto>>();
			JapeSession.close(hnd);
		}
	}

	@Override
	public Boolean canPrint(final Object[] args) {
		final Boolean gerarNumeracao = (Boolean) args[0];
		// Taken from the parameter on every row, so the number actually passed to the fill wins
		// over the generated one.
		this.numeroImpressao = (BigDecimal) args[1];
		if (gerarNumeracao) {
			final Integer numeroPagina = (Integer) args[2];
			List<Produto> produtos = this.produtoPorPagina.get(numeroPagina);
			if (produtos == null) {
				produtos = new ArrayList<Produto>();
				this.produtoPorPagina.put(numeroPagina, produtos);
			}
			final Produto prod = new Produto();
			prod.codigo = (Number) args[3];
			prod.local = (Number) args[4];
			// A null CONTROLE is stored as a single space, while a null CODVOL is stored as an
			// empty string.
			prod.controle = (args[5] != null) ? args[5].toString() : " ";
			prod.volume = ((args[6] != null) ? args[6].toString() : "");
			prod.quantidade = (Number) args[7];
			produtos.add(prod);
		}
		// Always true, so the hidden element prints; the call is used for its side effect only.
		return true;
	}

	/**
	 * Plain holder for one detail row's values between canPrint and afterFill.
	 */
	class Produto {
		Number codigo;
		Number local;
		String controle;
		String volume;
		Number quantidade;
	}
}
