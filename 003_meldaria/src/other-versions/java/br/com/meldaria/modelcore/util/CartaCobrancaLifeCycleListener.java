/*
 * Marks the titles printed by a collection-letter report with the report's letter type. Before
 * compiling, it adds a hidden element to the detail band whose print-when expression passes each
 * row's NUFIN to canPrint. canPrint records that NUFIN in a per-thread map. beforFill empties the
 * map. afterFill reads the letter type from the report's XML configuration and writes it into
 * CARTA on every Financeiro record whose NUFIN was recorded.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;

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

@SuppressWarnings("serial")
public class CartaCobrancaLifeCycleListener extends Report.LifeCycleAdapter implements JasperReportPrintWhenResolver{
	
	/**
	 * Per-thread set of NUFIN values seen during the current fill. Only the keys matter and the
	 * values are always null, so concurrent fills on different threads keep separate lists.
	 */
	private static ThreadLocal<Map<BigDecimal, Object>> titulosImpressos = new ThreadLocal<Map<BigDecimal, Object>>(){
		@Override
		protected Map<BigDecimal, Object> initialValue() {
			return new HashMap<BigDecimal, Object>();
		}
	};
	
	@Override
	public void afterFill(final Report report) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// When no transaction exists, the update runs in a new one. Otherwise it joins the
			// caller's transaction, so the CARTA changes commit or roll back with it.
			if( ! JapeSession.getCurrentSession().hasTransaction() ){
				hnd.execWithTX(new JapeSession.TXBlock(){
					@Override
					public void doWithTx() throws Exception {
						registraTipoCarta(report);						
					}					
				});
			}else{
				registraTipoCarta(report);
			}
		}finally{
			JapeSession.close(hnd);
		}
	}

	private void registraTipoCarta(final Report report) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		RelatorioVO relatorioVO = (RelatorioVO) dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{report.getNuRfe()}, RelatorioVO.class);
		char[] cartaConfig = relatorioVO.getCONFIG();
		// A missing CONFIG and a missing tipocarta element both abort with the same message before
		// any title is changed.
		if(cartaConfig == null){
			throw new ReportException("Relatório não possui configuração de tipo de carta!");
		}
		Document xmlConfig = XMLUtils.buildDocumentFromString(String.copyValueOf(cartaConfig));
		Element tipoCartaElement = xmlConfig.getRootElement().getChild("tipocarta");
		if(tipoCartaElement == null){
			throw new ReportException("Relatório não possui configuração de tipo de carta!");
		}
		String tipoCartaStr = XMLUtils.getContentAsString(tipoCartaElement);
		BigDecimal tipoCarta = null;
		try{
			// Non-numeric content such as "A1" is rethrown as ReportException, with the
			// NumberFormatException kept as its cause.
			tipoCarta = BigDecimalUtil.valueOf(tipoCartaStr);
		}catch(NumberFormatException e){
			throw new ReportException("Tipo de carta não é um número", e);
		}
		// Matches the Financeiro rows whose NUFIN was collected by canPrint on this thread. A
		// title printed twice is updated once, because the keys form a set.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUFIN inCollection[0]", new Object[]{titulosImpressos.get().keySet()});
		Collection<PersistentLocalEntity> titulosPendentes = dwfFacade.findByDynamicFinder(finder);
		for(PersistentLocalEntity financeiroEntity : titulosPendentes){
			DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
			financeiroVO.setProperty("CARTA", tipoCarta);
			// Writing the value object back is what applies the new CARTA to each entity.
			financeiroEntity.setValueObject((EntityVO) financeiroVO);
		}
	}

	@Override
	public void beforeCompile(Report report) throws ReportException {		
		Map fields = report.getRootNode().design.getFieldsMap();
		// The injected expression reads NUFIN, so a query without that field is rejected at
		// compile time.
		if (fields.containsKey("NUFIN")) {
			final JRDesignStaticText textoInvisivel = new JRDesignStaticText();
			// A zero-height element takes no space in the layout.
			textoInvisivel.setHeight(0);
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
			// Builds an expression that calls canPrint on the resolver parameter with the row's
			// NUFIN in a one-element array, evaluated for each detail row.
			JRDesignExpression expression = new JRDesignExpression();
			expression.setValueClass(Boolean.class);
			expression.addParameterChunk("PPRINT_WHEN_RESOLVER");
			expression.addTextChunk(".canPrint(new Object[]{");
			expression.addFieldChunk("NUFIN");
			expression.addTextChunk("})");
			textoInvisivel.setPrintWhenExpression(expression);
			report
				.getRootNode()
				.design
				.getDetail()
				.getChildren()
				.add(textoInvisivel);
			// Binds this listener as the resolver's value, so each evaluation reaches canPrint.
			report.putStaticParameter("PPRINT_WHEN_RESOLVER", this);
		} else {
			throw new ReportException(
					"O campo TGFFIN.NUFIN deve estar presente na consulta do relatório.");
		}				
	}
	
	@Override	
	public Boolean canPrint(Object[] args) {
		// Records args[0] as a NUFIN and returns false, so the element never prints and the call
		// serves only to collect titles.
		titulosImpressos.get().put((BigDecimal) args[0], null);
		return false;
	}

	@Override
	public void beforFill(Report report) throws Exception {
		// Discards titles left on this thread by an earlier fill, so afterFill updates only this
		// fill's titles.
		titulosImpressos.get().clear();
	}
	
	
}
