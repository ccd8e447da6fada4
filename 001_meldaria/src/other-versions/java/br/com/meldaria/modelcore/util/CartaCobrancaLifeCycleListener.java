/*
 * Marks the financial titles printed by a collection-letter report with the letter type configured
 * on the report. beforeCompile adds a zero-height detail text whose print condition calls canPrint
 * with each row's NUFIN. canPrint records that number in a per-thread set and always answers
 * false, so nothing is drawn. afterFill then writes the configured type into CARTA of each
 * Financeiro record it recorded, so recording and update must run on the same thread.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignStaticText;

import org.jdom.Document;
import org.jdom.Element;

public class CartaCobrancaLifeCycleListener extends Report.LifeCycleAdapter implements JasperReportPrintWhenResolver {

	/**
	 * Only the keys are used, as the set of NUFIN values seen in this thread; every value is null.
	 */
	private static ThreadLocal<Map<BigDecimal, Object>> titulosImpressos = new ThreadLocal<Map<BigDecimal,Object>>() {
		@Override
		protected Map<BigDecimal, Object> initialValue() {
			return new HashMap<BigDecimal, Object>();
		}
	};
	
	/**
	 * Runs the update in a new transaction when the session has none, otherwise in the existing
	 * one. The handle is closed even if the update throws.
	 */
	@Override
	public void afterFill(final Report report) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (!JapeSession.getCurrentSession().hasTransaction()) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						registraTipoCarta(report);
					}
				});
			} else {
				registraTipoCarta(report);
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Takes the number in the "tipocarta" child of the report's CONFIG XML. A missing config or
	 * child raises CORE_E01221 and a NumberFormatException raises CORE_E01222, in each case before
	 * any title changes.
	 */
	@SuppressWarnings("unchecked")
	private void registraTipoCarta(Report report) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		RelatorioVO relatorioVO = (RelatorioVO) dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] { report.getNuRfe() }, RelatorioVO.class);
		char[] cartaConfig = relatorioVO.getCONFIG();
		if (cartaConfig == null) {
			throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E01221", new ReportException("Relatório não possui configuração de tipo de carta!"));
		}
		Document xmlConfig = XMLUtils.buildDocumentFromString(String.copyValueOf(cartaConfig));
		Element tipoCartaElement = xmlConfig.getRootElement().getChild("tipocarta");
		if (tipoCartaElement == null) {
			throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E01221", new ReportException("Relatório não possui configuração de tipo de carta!"));
		}
		String tipoCartaStr = XMLUtils.getContentAsString(tipoCartaElement);
		BigDecimal tipoCarta = null;
		try {
			tipoCarta = BigDecimalUtil.valueOf(tipoCartaStr);
		} catch (NumberFormatException e) {
			throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E01222", new ReportException("Tipo de carta não é um número", e));
		}
		
		// Loads each Financeiro record whose NUFIN was collected, sets CARTA and stores the
		// changed value object back on its entity.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", new Object[] { titulosImpressos.get().keySet() });
		Collection<PersistentLocalEntity> titulosPendentes = dwfFacade.findByDynamicFinder(finder);
		for (PersistentLocalEntity financeiroEntity : titulosPendentes) {
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			financeiroVO.setProperty("CARTA", tipoCarta);
			financeiroEntity.setValueObject((EntityVO) financeiroVO);
		}
	}

	@SuppressWarnings("unchecked")
	public void beforeCompile(final Report report) throws ReportException {
		Map fields = report.getRootNode().design.getFieldsMap();
		if (fields.containsKey("NUFIN")) {
			
			// A height of 0 keeps this text invisible; it exists only for its print condition.
			JRDesignStaticText textoInvisivel = new JRDesignStaticText();
			textoInvisivel.setHeight(0);
			
			// This parameter is not prompted for; below, it is bound to this listener as a static
			// parameter.
			JRDesignParameter resolverParam = new JRDesignParameter();
			resolverParam.setName("PPRINT_WHEN_RESOLVER");
			resolverParam.setValueClass(JasperReportPrintWhenResolver.class);
			resolverParam.setValueClassName(JasperReportPrintWhenResolver.class.getName());
			resolverParam.setForPrompting(false);
			try {
				report.getRootNode().design.addParameter(resolverParam);
			} catch (Exception e) {
				ReportException.throwMe(e);
			}

			// Builds a Boolean expression that calls canPrint on the resolver parameter with a
			// one-element array holding the row's NUFIN.
			JRDesignExpression expression = new JRDesignExpression();
			expression.setValueClass(Boolean.class);
			expression.addParameterChunk("PPRINT_WHEN_RESOLVER");
			expression.addTextChunk(".canPrint(new Object[]{");
			expression.addFieldChunk("NUFIN");
			expression.addTextChunk("})");
			
			textoInvisivel.setPrintWhenExpression(expression);

			// Placing the text in the detail band makes the condition run once per row.
			report.getRootNode().design.getDetail().getChildren().add(textoInvisivel);
			report.putStaticParameter("PPRINT_WHEN_RESOLVER", this);
		} else {
			throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E01223", new ReportException("O campo TGFFIN.NUFIN deve estar presente na consulta do relatório."));
		}
	}

	/**
	 * Expects args[0] to be a BigDecimal NUFIN, and a repeated value is stored once. Returning
	 * false keeps the text from printing.
	 */
	public Boolean canPrint(Object[] args) {
		titulosImpressos.get().put((BigDecimal)args[0], null);
		return false;
	}

	/**
	 * Empties this thread's set so that titles from an earlier fill on the same thread are not
	 * updated again.
	 */
	public void beforFill(Report report) throws Exception {
		titulosImpressos.get().clear();
	}
}
