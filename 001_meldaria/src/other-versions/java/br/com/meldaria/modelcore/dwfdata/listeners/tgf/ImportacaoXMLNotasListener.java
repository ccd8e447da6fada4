/*
 * Guards deletion and editing of XML import records for NF-e ("N") and CT-e ("C") documents. On
 * delete it refuses, removes the linked financial record, or removes the note header generated
 * from the import, depending on TIPO, TIPIMPCTE and NUFIN. On update it decodes an edited Base64
 * CONFIG, checks collection and delivery partners against the municipalities in that CONFIG XML,
 * limits operation type changes once a note exists, and rejects changing a stored TIPIMPCTE of
 * "C". The private helpers run inside these handlers and raise registered errors that abort the
 * operation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.StatusImportacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	private static final String NFE = "N";
	private static final String TIP_IMPORTACAO_CTE_CANCELAMENTO = "C";
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO importacaoNotaVO = (DynamicVO) event.getVo();
		// A cancellation import is a CT-e whose TIPIMPCTE is "C"; it never reaches the financial
		// or header removal below.
		boolean importacaoCancelamentoCTe = CTE.equals(importacaoNotaVO.asString("TIPO")) && TIP_IMPORTACAO_CTE_CANCELAMENTO.equals(importacaoNotaVO.asString("TIPIMPCTE"));
		
		if (importacaoCancelamentoCTe) {
			// Only an imported cancellation is blocked; in any other status it is deleted without
			// touching other records.
			if (StatusImportacao.IMPORTADO.getCodigo() == importacaoNotaVO.asBigDecimalOrZero("STATUS").intValue()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04300", new Exception("Importação de XML de cancelamento de CT-e não pode ser excluída depois de concluída."));
			}
		}
		else if (CTE.equals(importacaoNotaVO.asString("TIPO")) && importacaoNotaVO.asBigDecimal("NUFIN") != null) {
			// Reached by non-cancellation CT-e imports carrying NUFIN; a missing financial record
			// raises FinderException, which is swallowed, so the delete goes on.
			try {
				PersistentLocalEntity finEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { importacaoNotaVO.asBigDecimal("NUFIN") });
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
				// A settled entry (DHBAIXA set) stops the delete before remove is called.
				if (finVO.asTimestamp("DHBAIXA") != null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04299", new Exception("O financeiro de Nro. Único " + importacaoNotaVO.asBigDecimal("NUFIN").toString() + " já foi baixado e não pode ser excluído pelo Portal de importação de XML."));
				}
				finEntity.remove();
			}
			catch (FinderException finderException) {
				// financeiro not found: nothing to remove
			}
		} else {
			// NF-e imports, and CT-e imports without NUFIN, remove the generated note header
			// instead.
			deletarCabecalhoNota(importacaoNotaVO);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO xmlNotaOldVO = (DynamicVO) event.getOldVO();
		DynamicVO xmlNotaVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		
		// CONFIG and partner handling runs only when the value object carries the WINDOWCHANGE
		// property, whatever its value.
		if(xmlNotaVO.containsProperty("WINDOWCHANGE")) {
			char[] configCLob = xmlNotaVO.asClob("CONFIG");
			
			if(configCLob != null) {
				String config = new String(configCLob);
				
				// An edited, non-empty CONFIG is Base64-decoded as ISO-8859-1 and written back, so
				// the parsing below reads the decoded text; when CONFIG is not modified, the
				// stored text is parsed as is.
				if (modFields.isModifing("CONFIG")) {
					modFields.setReavaliate(true);
					if(StringUtils.getEmptyAsNull(config) != null) {
						config = new String(Base64Impl.decode(config), "ISO-8859-1");
					}
					xmlNotaVO.setProperty("CONFIG", config.toCharArray());	
				}
				
				// The XML is parsed only when a partner field changes; a CONFIG without
				// coletaEntrega, or without the municipality child, skips the check.
				if(modFields.isModifingAny("CODPARCCOLETACTE,CODPARCENTREGACTE")) {
					Document doc = XMLUtils.buildDocumentFromString(config);
					Element element = doc.getRootElement();
					
					Element coletaEntrega = XMLUtils.getChild(element, "coletaEntrega");
					
					if (coletaEntrega != null) {
						// A zero or null partner is not validated.
						if (modFields.isModifing("CODPARCCOLETACTE") && xmlNotaVO.asBigDecimalOrZero("CODPARCCOLETACTE").compareTo(BigDecimal.ZERO) != 0) {
							Element municipioInicio = XMLUtils.getChild(coletaEntrega, "municipioInicio");
							if (municipioInicio != null) {
								BigDecimal codMunColeta = XMLUtils.getAttributeAsBigDecimal(municipioInicio,"codMunicipio");
								String descrMunColeta = XMLUtils.getAttributeAsString(municipioInicio,"descrMun");
								validarParcColetaEntreta(xmlNotaVO.asBigDecimal("CODPARCCOLETACTE"), codMunColeta,descrMunColeta);
							}
						}
						// The delivery partner is checked against municipioFim just as the
						// collection partner is checked against municipioInicio.
						if (modFields.isModifing("CODPARCENTREGACTE") && xmlNotaVO.asBigDecimalOrZero("CODPARCENTREGACTE").compareTo(BigDecimal.ZERO) != 0) {
							Element municipioFim = XMLUtils.getChild(coletaEntrega, "municipioFim");
							if (municipioFim != null) {
								BigDecimal codMunColeta = XMLUtils.getAttributeAsBigDecimal(municipioFim,"codMunicipio");
								String descrMunColeta = XMLUtils.getAttributeAsString(municipioFim,"descrMun");
								validarParcColetaEntreta(xmlNotaVO.asBigDecimal("CODPARCENTREGACTE"), codMunColeta,descrMunColeta);
							}
						}
					}
				}
			}
		}
		
		boolean permiteAlterarTop = MGECoreParameter.getParameterAsBoolean("mgecom.permitir.alterar.top.importacao.xml");
		// The TOP rule applies only when a note already exists (NUNOTA non-zero) and the new
		// CODTIPOPER is non-zero; with the parameter off the change is refused, and with it on
		// only NF-e imports get further checks while CT-e changes pass.
		if (modFields.isModifing("CODTIPOPER") && xmlNotaVO.asInt("NUNOTA") != 0 && xmlNotaVO.asInt("CODTIPOPER") != 0) {
			if (!permiteAlterarTop) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04302", new Exception("A nota Nro. Unico: " + xmlNotaVO.asInt("NUNOTA") + " já foi criada e não pode ser alterado Tipo de Operação."));
			}
			else if (NFE.equals(xmlNotaVO.asString("TIPO"))) {
				int status = xmlNotaVO.asInt("STATUS");
				if (StatusImportacao.COM_DIVERGENCIA.getCodigo() != status && StatusImportacao.PENDENTE.getCodigo() != status) {
					String msg = "O parâmetro \"PERMALTTOPXML\", que permite alteração da TOP no Portal de Importação de XML, está ligado porém o \"Status\" do registro é \"" + StatusImportacao.getStatusImportacao(status).getDescricao() + "\" e a alteração é permitida apenas para registro com Status \"Com divergência\" ou \"Pendente\".";
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04301", new Exception(msg));
				}
				// An accepted NF-e change resets the status to pending and removes the header
				// generated under the old operation type.
				xmlNotaVO.setProperty("STATUS", BigDecimal.valueOf(StatusImportacao.PENDENTE.getCodigo()));
				deletarCabecalhoNota(xmlNotaVO);
			}
		}
		
		// Once the stored TIPIMPCTE is "C", any different new value, including null, is rejected.
		if (xmlNotaOldVO != null && xmlNotaOldVO.asString("TIPIMPCTE") != null && CTE.equals(xmlNotaOldVO.asString("TIPIMPCTE")) && !xmlNotaOldVO.asString("TIPIMPCTE").equals(xmlNotaVO.asString("TIPIMPCTE"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04303", new Exception("Não pode ser alterado o 'Tipo de Importação CT-e' de um XML de cancelamento de CT-e"));
		}
	}

	/**
	 * Passes only when the partner's city has the given fiscal municipality code; an empty result
	 * raises CORE_E04304 naming the partner, code and description.
	 */
	private void validarParcColetaEntreta(BigDecimal codParc, BigDecimal codMun, String descrMun) throws Exception {
		FinderWrapper finder = new FinderWrapper("Parceiro", "this.CODPARC = ? AND Cidade->CODMUNFIS = ?",
				new Object[] { codParc, codMun });
		Collection<DynamicVO> parceiro = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if (parceiro.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04304", new Exception("O parceiro " + codParc + " não está vinculado a cidade de 'Mun. domicílio fiscal' = " + codMun + " (" + descrMun + ")."));
		}
	}

	/**
	 * Does nothing when NUNOTA is null.
	 */
	private void deletarCabecalhoNota(DynamicVO importacaoNotaVO) throws Exception {
		if (importacaoNotaVO.asBigDecimal("NUNOTA") != null) {
			// The session flag is set before the lookup and removal, and this method never resets
			// it.
			JapeSession.putProperty("br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", true);
			// A missing header raises FinderException, which is swallowed, so there is nothing to
			// remove and the operation continues.
			try {
				PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { importacaoNotaVO.asBigDecimal("NUNOTA") });
				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				// Headers with STATUSNOTA "L" are refused before anything is removed.
				if ("L".equals(cabVO.asString("STATUSNOTA"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04305", new Exception("A nota de Nro. Único " + importacaoNotaVO.asBigDecimal("NUNOTA").toString() + " está confirmada e não pode ser excluída pelo Portal de importação de XML."));
				}
				// CT-e relationships are removed through ComercialUtils before the header itself.
				ComercialUtils.removeRelacionamentosCTe(cabVO, EntityFacadeFactory.getDWFFacade());
				cabEntity.remove();
			}
			catch (FinderException finderException) {
				// nota not found: nothing to remove
			}
		}
	}
}
