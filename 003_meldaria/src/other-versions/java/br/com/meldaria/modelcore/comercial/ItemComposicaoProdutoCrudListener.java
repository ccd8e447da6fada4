/*
 * Works out quantity and cost figures for the raw-material items that make up a product's
 * composition, and converts item quantities when they are loaded or saved. When the session
 * carries a parent quantity, afterResult only scales each item's QTDMISTURA by it. Otherwise it
 * opens one JDBC session, prepares two reusable queries from PrecoCustoHelper and reads the cost
 * company from the user's saved screen state. It then fills the CALC* fields of each row through
 * montaCamposCalc. interceptMetadata hides the MANTEMQTD field unless a parameter allows it. The
 * before* hooks convert QTDMISTURA through ConversorUnidadeProduto.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.AtributoCampo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ItemComposicaoProdutoCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * Sixty-four digits keep the products and quotients exact enough before the final rounding; a
	 * plain BigDecimal.divide with no context would throw on results like 1/3 that never
	 * terminate.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	@SuppressWarnings("rawtypes")
	@Override
	public void afterResult(Collection result) throws Exception {
		// When this property is set, only the quantities are scaled and the whole cost branch is
		// skipped.
		String qtdNegStr = (String) JapeSession.getProperty("quantidade.neg.produto.pai");
		if (qtdNegStr != null) {
			BigDecimal qtdNeg = BigDecimalUtil.valueOf(qtdNegStr);
			// The property is parsed before this check, so an unparseable value fails even when
			// there are no rows.
			if (result == null || result.isEmpty())
				return;

			Iterator ite = result.iterator();
			while (ite.hasNext()) {
				DynamicVO vo = (DynamicVO) ite.next();
				BigDecimal qtdMistura = (BigDecimal) vo.getProperty("QTDMISTURA");
				// Example: QTDMISTURA 0.5 with a parent quantity of 4 becomes 2.0.
				qtdMistura = qtdMistura.multiply(qtdNeg, mathCtx);
				vo.setProperty("QTDMISTURA", qtdMistura);
			}
		} else {

			// Declared outside the try so the finally block can close the session even if
			// preparing a query fails.
			JdbcWrapper jdbc = null;
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				PrecoCustoHelper precoCusto = new PrecoCustoHelper();

				NativeSql queCustoMP = precoCusto.abreQueUltCus(jdbc);
				// Statement reuse lets each row's call to montaCamposCalc rebind parameters on the
				// same prepared statement.
				queCustoMP.setReuseStatements(true);

				NativeSql queSomaCusto = precoCusto.abreQueSomaCustoFormula(jdbc);
				queSomaCusto.setReuseStatements(true);

				// Company 1 stays in use whenever the preference lookup below throws for any
				// reason, such as a missing configuration record or XML element.
				BigDecimal codEmpSaldo = BigDecimal.ONE;
				
				try {
					BigDecimal codigoUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
					// The key is the screen's resource name, "T" and the logged-in user's ID.
					DynamicVO confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"ConfiguracaoRecurso",
							new Object[] { "br.com.meldaria.formula.composicao.produto.PopUpAlteraEmpresaCusto_estado",
									"T", codigoUsuarioLogado });
					// CONFIG is stored as a char array; it is turned into a String, parsed as XML,
					// and empCusto is read from its estadoTela element.
					Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
					Element rootElement = doc.detachRootElement();
					Element prefsElement = rootElement.getChild("estadoTela");
					codEmpSaldo = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(prefsElement, "empCusto"));
				} catch(Exception e) {
		         //	  Exceção irrelevante
				}
				
				
				// Number of decimal places every cost field is rounded to.
				int fCustoDecimal = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
				if (result == null || result.isEmpty())
					return;
				Iterator ite = result.iterator();
				while (ite.hasNext()) {
					DynamicVO vo = (DynamicVO) ite.next();
					DynamicVO prodVo = (DynamicVO) vo.getProperty("ProdutoMateriaPrima");
					// CALCATIVO mirrors the raw material's ATIVO flag as "S" or "N".
					if (prodVo.asBoolean("ATIVO"))
						vo.setProperty("CALCATIVO", "S");
					else
						vo.setProperty("CALCATIVO", "N");
					vo.setProperty("CALCMARCA", prodVo.asString("MARCA"));
					vo.setProperty("CALCCODVOLPRO", prodVo.asString("CODVOL"));
					vo.setProperty("CALCREFERENCIA", prodVo.asString("REFERENCIA"));
					montaCamposCalc(vo, queCustoMP, queSomaCusto, codEmpSaldo, fCustoDecimal);
				}

			} catch (Exception e) {
				// Any failure is passed to MGEModelException.throwMe, and the finally block still
				// closes the session.
				MGEModelException.throwMe(e);
			} finally {
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}
		}
	}

	/**
	 * The raw-material cost query is bound to the item's CODMATPRIMA, CODLOCALMP and CONTROLEMP.
	 * The formula-sum query is bound to the parent's CODPROD, CODLOCAL, CONTROLE and VARIACAO.
	 * Both use codEmpSaldo and the end of today.
	 */
	private void montaCamposCalc(DynamicVO vo, NativeSql queCustoMP, NativeSql queSomaCusto, BigDecimal codEmpSaldo,
			int fCustoDecimal) throws Exception {
		Timestamp dayEnd = new Timestamp(TimeUtils.getDayEnd(TimeUtils.getToday()));
		queCustoMP.setNamedParameter("CODPROD", vo.asBigDecimal("CODMATPRIMA"));
		queCustoMP.setNamedParameter("CODLOCAL", vo.asBigDecimal("CODLOCALMP"));
		queCustoMP.setNamedParameter("CONTROLE", vo.asString("CONTROLEMP"));
		queCustoMP.setNamedParameter("CODEMP", codEmpSaldo);
		queCustoMP.setNamedParameter("DT", dayEnd);

		queSomaCusto.setNamedParameter("CODPROD", vo.asBigDecimal("CODPROD"));
		queSomaCusto.setNamedParameter("CODLOCAL", vo.asBigDecimal("CODLOCAL"));
		queSomaCusto.setNamedParameter("CONTROLE", vo.asString("CONTROLE"));
		queSomaCusto.setNamedParameter("CODEMP", codEmpSaldo);
		queSomaCusto.setNamedParameter("VARIACAO", vo.asBigDecimal("VARIACAO"));
		queSomaCusto.setNamedParameter("DATA", dayEnd);

		ResultSet rsetCustoMP = queCustoMP.executeQuery();

		// A null quantity counts as zero, so every total cost comes out as zero.
		BigDecimal qtdMistura = vo.asBigDecimalOrZero("QTDMISTURA");

		if (rsetCustoMP.next()) {
			// Each total is unit cost × quantity, rounded to fCustoDecimal. Example: CUSGER 2.50,
			// QTDMISTURA 3 and 2 decimals give CALCCUSGER 7.50.
			vo.setProperty("CALCCUSGER", BigDecimalUtil
				   .getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSGER")).multiply(qtdMistura, mathCtx), fCustoDecimal));
			vo.setProperty("CALCCUSREP", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSREP")).multiply(qtdMistura, mathCtx), fCustoDecimal));
			vo.setProperty("CALCCUSVAR", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSVARIAVEL")).multiply(qtdMistura, mathCtx), fCustoDecimal));
			vo.setProperty("CALCVLRVENDAFIXO", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("VLRVENDAFIXO")).multiply(qtdMistura, mathCtx), fCustoDecimal));
			vo.setProperty("CALCCUSMED", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSMED")).multiply(qtdMistura, mathCtx), fCustoDecimal));
			
			
			// The *UNID fields keep the unrounded-by-quantity unit cost, 2.50 in the example
			// above.
			vo.setProperty("CALCCUSGERUNID",   BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSGER")), fCustoDecimal));
			vo.setProperty("CALCCUSREPUNID",   BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSREP")), fCustoDecimal));
			vo.setProperty("CALCCUSVARUNID",   BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSVARIAVEL")), fCustoDecimal));
			vo.setProperty("CALCVLRVENDAFIXOUNID", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("VLRVENDAFIXO")), fCustoDecimal));
			vo.setProperty("CALCCUSMEDUNID",   BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsetCustoMP.getBigDecimal("CUSMED")), fCustoDecimal));
			
		} else {
			// With no cost row for the raw material, all ten fields are set to zero at the cost
			// precision, so later percentage steps still find a value.
			vo.setProperty("CALCCUSGER", BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCCUSREP", BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCCUSVAR", BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCVLRVENDAFIXO", BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCCUSMED", BigDecimalUtil.getRounded(0D, fCustoDecimal));

			vo.setProperty("CALCCUSGERUNID",        BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCCUSREPUNID",        BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCCUSVARUNID",        BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCVLRVENDAFIXOUNID",  BigDecimalUtil.getRounded(0D, fCustoDecimal));
			vo.setProperty("CALCCUSMEDUNID",        BigDecimalUtil.getRounded(0D, fCustoDecimal));
		}

		// Percentages are this item's total as a share of the formula's summed cost × 100, rounded
		// to 3 decimals. Example: CALCCUSGER 7.50 against a sum of 30 gives 25.000. A null or zero
		// sum skips the division and leaves that field unset. CUSMED gets no percentage.
		ResultSet rsetSomaCusto = queSomaCusto.executeQuery();
		if (rsetSomaCusto.next()) {
			if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSGER")).signum() != 0) {
				vo.setProperty("CALCPERCUSCGER",
						BigDecimalUtil.getRounded(vo.asBigDecimal("CALCCUSGER")
								.divide(rsetSomaCusto.getBigDecimal("CUSGER"), mathCtx).multiply(BigDecimal.valueOf(100), mathCtx), 3));
			}
			if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSREP")).signum() != 0) {
				vo.setProperty("CALCPERCCUSREP",
						BigDecimalUtil.getRounded(vo.asBigDecimal("CALCCUSREP")
								.divide(rsetSomaCusto.getBigDecimal("CUSREP"), mathCtx).multiply(BigDecimal.valueOf(100), mathCtx), 3));
			}
			if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("CUSVARIAVEL")).signum() != 0) {
				vo.setProperty("CALCPERCCALCCUSVAR",
						BigDecimalUtil.getRounded(vo.asBigDecimal("CALCCUSVAR")
								.divide(rsetSomaCusto.getBigDecimal("CUSVARIAVEL"), mathCtx).multiply(BigDecimal.valueOf(100), mathCtx), 3));
			}
			if (BigDecimalUtil.getValueOrZero(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO")).signum() != 0) {
				vo.setProperty("CALCPERCVLRVENDAFIXO",
						BigDecimalUtil.getRounded(vo.asBigDecimal("CALCVLRVENDAFIXO")
								.divide(rsetSomaCusto.getBigDecimal("VLRVENDAFIXO"), mathCtx).multiply(BigDecimal.valueOf(100), mathCtx), 3));
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		// Looks up the dictionary entry for field MANTEMQTD of table TGFICP.
		Object[] params = { "TGFICP", "MANTEMQTD" };
		Collection campos = EntityFacadeFactory.getCoreFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

		// When this parameter is false, the MANTEMQTD field is marked not visible in the returned
		// metadata.
		Boolean mantemQtd = (Boolean) MGECoreParameter.getParameter("mge.prod.mantem.quantidade.mp.altera.pa");

		Iterator ite = campos.iterator();
		while (ite.hasNext()) {
			CampoVO campoVO = (CampoVO) ite.next();

			Map attributesByField = ((DataSetEntity) dataSetMetadata.getEntities().get("ItemComposicaoProduto"))
					.getAttributesByField();
			// Field attributes are keyed by the field's number; a field absent from the metadata
			// is left untouched.
			Map referenciaAttributes = (Map) attributesByField.get(campoVO.getNumero());
			if (referenciaAttributes != null) {
				AtributoCampo ac = (AtributoCampo) referenciaAttributes.get("visivel");
				if (ac != null && !mantemQtd) {
					ac.setValor("N");
				}
			}
		}
		return dataSetMetadata;
	}
	
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// The converter takes its unit setup from the item's raw material (CODMATPRIMA);
		// quantities are converted with the flag false on load.
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		conversor.configurarPeloItemVO(vo, "CODMATPRIMA");
		vo.setProperty("QTDMISTURA", conversor.converte(vo.asBigDecimalOrZero("QTDMISTURA"), false));
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		conversor.configurarPeloItemVO(vo, "CODMATPRIMA");
		// On save the conversion runs with the flag true, the opposite of beforeLoadRecord.
		vo.setProperty("QTDMISTURA", conversor.converte(vo.asBigDecimalOrZero("QTDMISTURA"), true));
	}

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		// Inserts get the same quantity conversion as updates.
		beforeUpdate(vo);
	}

}
