/*
 * Guards and cascades deletes and updates of imported XML note records. Before a delete, it either
 * blocks removal of a completed CT-e cancellation import or removes the Financeiro or
 * CabecalhoNota row linked to the import, refusing when that row is already settled or confirmed.
 * Before an update, it decodes a Base64 CONFIG, checks the chosen pickup and delivery partners
 * against the municipalities in the CONFIG XML, and forbids changing TIPIMPCTE away from C.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ImportacaoXMLNotasListener extends PersistenceEventAdapter {
	private static final String CTE = "C";
	private static final String TIP_IMPORTACAO_CTE_CANCELAMENTO = "C";
	/**
	 * STATUS value that marks an import as completed. It is compared after a null STATUS has been
	 * converted to zero.
	 */
	private static final int STATUS_IMPORTADO = 2;

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO importacaoNotaVO = (DynamicVO) event.getVo();
		// Cancellation imports go only through the status check below and never remove linked
		// records.
		boolean importacaoCancelamentoCTe = CTE.equals(importacaoNotaVO.asString("TIPO")) && TIP_IMPORTACAO_CTE_CANCELAMENTO.equals(importacaoNotaVO.asString("TIPIMPCTE"));
		if (importacaoCancelamentoCTe) {
			if (STATUS_IMPORTADO == importacaoNotaVO.asBigDecimalOrZero("STATUS").intValue()) {
				throw new Exception("Importação de XML de cancelamento de CT-e não pode ser excluída depois de concluída.");
			}
		} else {
			// A CT-e with NUFIN deletes its financial entry. Any other record, including a CT-e
			// without NUFIN, falls through to the note-header branch.
			if (CTE.equals(importacaoNotaVO.asString("TIPO")) && importacaoNotaVO.asBigDecimal("NUFIN") != null) {
				try {
					PersistentLocalEntity finEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { importacaoNotaVO.asBigDecimal("NUFIN") });
					DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
					if (finVO.asTimestamp("DHBAIXA") != null) {
						// This exception is not a FinderException, so it escapes the catch and
						// aborts the delete.
						throw new Exception("O financeiro de Nro. Único " + importacaoNotaVO.asBigDecimal("NUFIN").toString() + " já foi baixado e não pode ser excluído pelo Portal de importação de XML.");
					}
					finEntity.remove();
				} catch (FinderException e) {
					// Não foi encontrado financeiro algum, então não tem o que fazer.
				}
			} else {
				if (importacaoNotaVO.asBigDecimal("NUNOTA") != null) {
					try {
						PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { importacaoNotaVO.asBigDecimal("NUNOTA") });
						DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
						if ("L".equals(cabVO.asString("STATUSNOTA"))) {
							throw new Exception("A nota de Nro. Único " + importacaoNotaVO.asBigDecimal("NUNOTA").toString() + " está confirmada e não pode ser excluída pelo Portal de importação de XML.");
						}
						// The header's CT-e relationships are cleared before the header itself is
						// removed.
						ComercialUtils.removeRelacionamentosCTe(cabVO, EntityFacadeFactory.getDWFFacade());
						cabEntity.remove();
					} catch (FinderException e) {
						// Não foi encontrada nota alguma, então não tem o que fazer.
					}
				}
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO xmlNotaOldVO = (DynamicVO) event.getOldVO();
		DynamicVO xmlNotaVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		// CONFIG handling runs only when the VO carries WINDOWCHANGE. Other updates go straight to
		// the TIPIMPCTE check.
		if (xmlNotaVO.containsProperty("WINDOWCHANGE")) {
			char[] configCLob = xmlNotaVO.asClob("CONFIG");
			if (configCLob != null) {
				String config = new String(configCLob);
				if (modFields.isModifing("CONFIG")) {
					modFields.setReavaliate(true);
					if (StringUtils.getEmptyAsNull(config) != null) {
						// A non-empty CONFIG arrives Base64 encoded and is stored back as decoded
						// ISO-8859-1 text. An empty one is stored unchanged.
						config = new String(Base64Impl.decode(config), "ISO-8859-1");
					}
					xmlNotaVO.setProperty("CONFIG", config.toCharArray());
				}
				if (modFields.isModifingAny("CODPARCCOLETACTE,CODPARCENTREGACTE")) {
					// Parses the decoded text when CONFIG changed in this update, and otherwise
					// the stored text as it was read.
					Document doc = XMLUtils.buildDocumentFromString(config);
					Element element = doc.getRootElement();
					Element coletaEntrega = XMLUtils.getChild(element, "coletaEntrega");
					if (coletaEntrega != null) {
						// The check is skipped when the partner is set to zero or cleared, or when
						// the municipioInicio element is missing.
						if (modFields.isModifing("CODPARCCOLETACTE") && xmlNotaVO.asBigDecimalOrZero("CODPARCCOLETACTE").compareTo(BigDecimal.ZERO) != 0) {
							Element municipioInicio = XMLUtils.getChild(coletaEntrega, "municipioInicio");
							if (municipioInicio != null) {
								BigDecimal codMunColeta = XMLUtils.getAttributeAsBigDecimal(municipioInicio, "codMunicipio");
								String descrMunColeta = XMLUtils.getAttributeAsString(municipioInicio, "descrMun");
								validarParcColetaEntreta(xmlNotaVO.asBigDecimal("CODPARCCOLETACTE"), codMunColeta, descrMunColeta);
							}
						}
						// Runs the same check for the delivery partner against municipioFim.
						if (modFields.isModifing("CODPARCENTREGACTE") && xmlNotaVO.asBigDecimalOrZero("CODPARCENTREGACTE").compareTo(BigDecimal.ZERO) != 0) {
							Element municipioFim = XMLUtils.getChild(coletaEntrega, "municipioFim");
							if (municipioFim != null) {
								BigDecimal codMunColeta = XMLUtils.getAttributeAsBigDecimal(municipioFim, "codMunicipio");
								String descrMunColeta = XMLUtils.getAttributeAsString(municipioFim, "descrMun");
								validarParcColetaEntreta(xmlNotaVO.asBigDecimal("CODPARCENTREGACTE"), codMunColeta, descrMunColeta);
							}
						}
					}
				}
			}
		}
		if (xmlNotaOldVO != null && xmlNotaOldVO.asString("TIPIMPCTE") != null){
			// Once TIPIMPCTE is C, it may not take any other value, including null. Records whose
			// old value is null are free to change.
			if (CTE.equals(xmlNotaOldVO.asString("TIPIMPCTE")) && !xmlNotaOldVO.asString("TIPIMPCTE").equals(xmlNotaVO.asString("TIPIMPCTE"))){
				throw new Exception("Não pode ser alterado o 'Tipo de Importação CT-e' de um XML de cancelamento de CT-e");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void validarParcColetaEntreta(BigDecimal codParc, BigDecimal codMun, String descrMun) throws Exception {
		FinderWrapper finder = new FinderWrapper("Parceiro", "this.CODPARC = ? AND Cidade->CODMUNFIS = ?", new Object[] { codParc, codMun });
		Collection<DynamicVO> parceiro = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (parceiro.isEmpty()) {
			throw new Exception("O parceiro " + codParc + " não está vinculado a cidade de 'Mun. domicílio fiscal' = " + codMun+ " (" +descrMun + ").");
		}
	}
}
