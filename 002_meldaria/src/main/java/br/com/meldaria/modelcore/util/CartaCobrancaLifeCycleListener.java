/*
 * Records which NUFIN values a report printed and stamps those Financeiro records with a letter
 * type. beforeCompile adds a zero-height static text to the root detail band and registers this
 * object as the static parameter its print-when expression calls. beforFill clears a per-thread
 * set, and canPrint adds each row's NUFIN during the fill. afterFill then sets CARTA on the
 * collected records to the type read from the report's configuration XML.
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

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CartaCobrancaLifeCycleListener extends Report.LifeCycleAdapter implements JasperReportPrintWhenResolver {
	
	// One map per thread, used as a set because its values are always null, so fills on different
	// threads keep separate lists; entries stay until the next beforFill on that thread.
	private static ThreadLocal<Map<BigDecimal, Object>> titulosImpressos = new ThreadLocal<Map<BigDecimal, Object>>() {
		@Override
		protected Map<BigDecimal, Object> initialValue() {
			return new HashMap<BigDecimal, Object>();
		}
	}; 
	
	@Override
	public void afterFill(final Report report) throws Exception {
		
		JapeSession.SessionHandle hnd = null;
		try{
			// When the session has no transaction, the update runs inside a new one; otherwise it
			// joins the caller's transaction. The handle is closed in finally in both cases.
			hnd = JapeSession.open();
			
			if (!JapeSession.getCurrentSession().hasTransaction()) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						registraTipoCarta(report);
					}});
			} else {
				registraTipoCarta(report);
			}
		} finally{
			JapeSession.close(hnd);
		}
	}

	
	// Loads the Relatorio record by the report's number. Its CONFIG XML must contain a tipocarta
	// child holding a number; otherwise a registered ReportException is thrown.
	private void registraTipoCarta(Report report) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		RelatorioVO relatorioVO = (RelatorioVO)dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[] {report.getNuRfe()}, RelatorioVO.class);
		char[] cartaConfig = relatorioVO.getCONFIG();
		if (cartaConfig == null) {
			throw (ReportException)SKError.registry(TSLevel.ERROR, "CORE_E01221", new ReportException("Relatório não possui configuração de tipo de carta!"));	
		}
		Document xmlConfig = XMLUtils.buildDocumentFromString(String.copyValueOf(cartaConfig));
		Element tipoCartaElement = xmlConfig.getRootElement().getChild("tipocarta");
		if (tipoCartaElement == null) {
			throw (ReportException)SKError.registry(TSLevel.ERROR, "CORE_E01221", new ReportException("Relatório não possui configuração de tipo de carta!"));	
		}
		
		String tipoCartaStr = XMLUtils.getContentAsString(tipoCartaElement);
		
		BigDecimal tipoCarta = null;
		
		try{
			tipoCarta = BigDecimalUtil.valueOf(tipoCartaStr);
		} catch (NumberFormatException e) {
			throw (ReportException)SKError.registry(TSLevel.ERROR, "CORE_E01222", new ReportException("Tipo de carta não é um número", e));
		}
		
		// Selects the Financeiro rows whose NUFIN was collected by canPrint during this thread's
		// fill.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", new Object[] {titulosImpressos.get().keySet()});
		Collection<PersistentLocalEntity> titulosPendentes = dwfFacade.findByDynamicFinder(finder);
		 
		
		for (PersistentLocalEntity financeiroEntity : titulosPendentes) {
			DynamicVO financeiroVO = (DynamicVO)financeiroEntity.getValueObject();
			// The changed VO is set back on the entity so the record takes the new CARTA value.
			financeiroVO.setProperty("CARTA", tipoCarta);			
			financeiroEntity.setValueObject((EntityVO)financeiroVO);
		}
	}
	
	@Override
	public void beforeCompile(Report report) throws ReportException {
		Map fields = report.getRootNode().design.getFieldsMap();
		// The print-when expression needs the NUFIN field, so a root query without it fails
		// compilation with a registered error.
		if (fields.containsKey("NUFIN")) {
			JRDesignStaticText textoInvisivel = new JRDesignStaticText();
			textoInvisivel.setHeight(0);
			
			JRDesignParameter resolverParam = new JRDesignParameter();
			resolverParam.setName("PPRINT_WHEN_RESOLVER");
			resolverParam.setValueClass(JasperReportPrintWhenResolver.class);
			resolverParam.setValueClassName(JasperReportPrintWhenResolver.class.getName());
			// The parameter is not prompted; its value is this listener, supplied by
			// putStaticParameter below.
			resolverParam.setForPrompting(false);
			try {
				report.getRootNode().design.addParameter(resolverParam);
			} catch (Exception e) {
				ReportException.throwMe(e);
			}
			
			JRDesignExpression  expression = new JRDesignExpression();
			expression.setValueClass(Boolean.class);
			expression.addParameterChunk("PPRINT_WHEN_RESOLVER");
			expression.addTextChunk(".canPrint(new Object[]{");
			expression.addFieldChunk("NUFIN");
			expression.addTextChunk("})");

			
			textoInvisivel.setPrintWhenExpression(expression);
			
			// Being in the detail band makes the expression run once per detail row, which feeds
			// each row's NUFIN to canPrint.
			report.getRootNode().design.getDetail().getChildren().add(textoInvisivel);
			
			report.putStaticParameter("PPRINT_WHEN_RESOLVER", this);
		}
		else {
			throw (ReportException)SKError.registry(TSLevel.ERROR, "CORE_E01223", new ReportException("O campo TGFFIN.NUFIN deve estar presente na consulta do relatório."));
		}
	}
	
	// Records the row's NUFIN and returns false, so the zero-height text is never printed; the
	// useful effect is the recording.
	@Override
	public Boolean canPrint(Object[] args) {
		BigDecimal nuFin = (BigDecimal)args[0];
		
		titulosImpressos.get().put(nuFin, null);
			
		return false;
	}



	// Clears the previous fill's entries so that afterFill updates only the titles from this fill.
	@Override
	public void beforFill(Report report) throws Exception {
		titulosImpressos.get().clear();
	}
}
