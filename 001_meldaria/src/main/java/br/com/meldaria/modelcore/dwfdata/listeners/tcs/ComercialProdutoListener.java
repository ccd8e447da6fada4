/*
 * Guards a contract's negotiated product rows before they are saved. Delete and insert first call
 * ContratoHelper.validaStatusLiberacaoContrato for the row's NUMCONTRATO. Delete is then refused
 * while any quantity has been ordered, and insert requires a product whose USOPROD passes the
 * "I-M-S" lookup. An update is refused when the ordered plus requested quantity exceeds the
 * negotiated one; otherwise it applies the same product rule, and when a parameter and session
 * flags ask for it, it also checks the contract's approval record. Each rule aborts the operation
 * by throwing an exception registered through SKError.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.ContratoHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class ComercialProdutoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO comercialProdutoVO = (DynamicVO) event.getVo();
		// verifica se o contrato está liberado
		ContratoHelper.validaStatusLiberacaoContrato(comercialProdutoVO.asBigDecimalOrZero("NUMCONTRATO"));
		// QTDPED is read as zero when null, so a row with no ordered quantity can be deleted,
		// while any positive value, such as 0.5, blocks the delete.
		if (comercialProdutoVO.asBigDecimalOrZero("QTDPED").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01023", new Exception(
					I18nServerSideBundle.getString("msgEsteGrupoExistePedCompras", ComercialProdutoListener.class)));
		}

	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO comercialProdutoVO = (DynamicVO) event.getVo();
		// verifica se o contrato está liberado
		ContratoHelper.validaStatusLiberacaoContrato(comercialProdutoVO.asBigDecimalOrZero("NUMCONTRATO"));

		// Loads the product by CODPROD through the DWF facade so its USOPROD can be checked.
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { comercialProdutoVO.asBigDecimal("CODPROD") });

		// The insert is rejected when USOPROD is null or when indexOf does not find it in the
		// string "I-M-S".
		if (prodVO.asString("USOPROD") == null || "I-M-S".indexOf(prodVO.asString("USOPROD")) == -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01024", new Exception(
					I18nServerSideBundle.getString("msgProdImobMatPrimaServ", ComercialProdutoListener.class)));
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO comercialProdutoVO = (DynamicVO) event.getVo();

		boolean gerPedVend = true;
		// Nulls count as zero, and the update continues only while QTDNEG >= QTDPED + QTDPEDIR:
		// with QTDNEG 10 and QTDPED 6, a QTDPEDIR of 4 passes (10 >= 10), but 5 fails (10 < 11)
		// and goes to the else branch.
		if (comercialProdutoVO.asBigDecimalOrZero("QTDNEG").compareTo(comercialProdutoVO.asBigDecimalOrZero("QTDPED").add(comercialProdutoVO.asBigDecimalOrZero("QTDPEDIR"))) >= 0) {
			gerPedVend = false;

			// The approval checks run only when this parameter is on and at least one of the three
			// session properties is true; otherwise the product rule below is the only other
			// check.
			if (MGECoreParameter.getParameterAsBoolean("com.exige.liberacao.lancar.compras")&&
					(JapeSession.getPropertyAsBoolean("br.com.meldaria.grupo.instalacao.alterando.pela.tela", false) ||
							JapeSession.getPropertyAsBoolean("br.com.meldaria.comercial.produto.alterando.pela.tela", false) ||
							JapeSession.getPropertyAsBoolean("br.com.meldaria.comercial.parceiro.instalacao.alterando.pela.tela", false))) {
				// Whether the blocks below apply depends only on whether this lookup for the
				// contract returns an entity or null.
				PersistentLocalEntity libEntity = LiberacaoAlcadaHelper.buscaTSILIB(comercialProdutoVO.asBigDecimalOrZero("NUMCONTRATO"), "TCSCON", 20, BigDecimal.ZERO);
				ModifingFields mf = event.getModifingFields();
				// This is true unless QTDPEDIR is the only changed field. Changing only QTDPEDIR
				// passes, but changing QTDPEDIR together with QTDNEG (size 2) is rejected once an
				// approval record exists.
				if (!mf.isModifing("QTDPEDIR") || mf.size() > 1) {
					//se outro campo além de QTDPEDIR está sendo modificado e o negócio já foi liberado, bloqueia a alteração
					if (libEntity != null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01026", new Exception("Negócio já foi liberado, o unico campo que pode ser alterado é a 'Quantidade P/ Gerar Ped'"));
					}
				}
				if (libEntity != null && gerPedVend) {
					DynamicVO libVO = (DynamicVO) libEntity.getValueObject();
					if ((libVO.asTimestamp("DHLIB") != null && libVO.asDouble("VLRLIBERADO") > 0)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01027", new Exception(
								I18nServerSideBundle.getString("msgNegLiberado", ContratoHelper.class)));
					}

				}
			}

			// The USOPROD rule from insert is repeated on every update that passes the quantity
			// check.
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { comercialProdutoVO.asBigDecimal("CODPROD") });
			if (prodVO.asString("USOPROD") == null || "I-M-S".indexOf(prodVO.asString("USOPROD")) == -1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01028", new Exception(
						I18nServerSideBundle.getString("msgProdImobMatPrimaServ", ComercialProdutoListener.class)));
			}
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01025", new Exception(
					"Para o produto " + comercialProdutoVO.getProperty("CODPROD") + " a quantidade solicitada é maior que a quantidade negociada."));
		}
	}
}
