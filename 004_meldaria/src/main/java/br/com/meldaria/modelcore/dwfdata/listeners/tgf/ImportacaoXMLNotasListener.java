/*
 * Validates and cascades changes to XML note-import records before they are persisted. On delete,
 * a CT-e cancellation import is refused once imported, any other CT-e import that has a NUFIN has
 * its financial entry removed unless it is already settled, and every other record has its linked
 * note header removed through deletarCabecalhoNota. On update, CONFIG arriving from the window is
 * Base64-decoded and its coletaEntrega municipalities are checked against the chosen pickup and
 * delivery partners. Changes to the operation type and to the CT-e import type are then gated.
 * Every refusal throws an exception registered through SKError out of the callback.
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

public class ImportacaoXMLNotasListener extends PersistenceEventAdapter
{

	/**
	 * TIPO values for CT-e and NF-e imports; CTE and TIP_IMPORTACAO_CTE_CANCELAMENTO share "C" but
	 * are compared against different fields (TIPO versus TIPIMPCTE).
	 */
	private static final String CTE = "C";
	private static final String NFE = "N";
	private static final String TIP_IMPORTACAO_CTE_CANCELAMENTO = "C";
	private static final String TIP_IMPORTACAO_CTE_TERCEIROS = "T";
	private static final String EMPRESA_TOMADORA_CTE_NAO_SE_APLICA = "A";
	private static final String IMPORTADO_MDE_SIM = "S";

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		DynamicVO importacaoNotaVO = (DynamicVO) event.getVo();

		// Both fields must match: TIPO "C" with TIPIMPCTE "C" is a cancellation, while TIPO "C"
		// with TIPIMPCTE "T" falls to the financial branch.
		boolean importacaoCancelamentoCTe = CTE.equals(importacaoNotaVO.asString("TIPO")) && TIP_IMPORTACAO_CTE_CANCELAMENTO.equals(importacaoNotaVO.asString("TIPIMPCTE"));

		if (importacaoCancelamentoCTe)
		{
			// Only the IMPORTADO status blocks the delete; a cancellation import in any other
			// status is deleted without touching financial data or a note header.
			if (StatusImportacao.IMPORTADO.getCodigo() == importacaoNotaVO.asBigDecimalOrZero("STATUS").intValue())
			{
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04300",
						new Exception("Importação de XML de cancelamento de CT-e não pode ser excluída depois de concluída."));
			}
		}
		else if (CTE.equals(importacaoNotaVO.asString("TIPO")) && importacaoNotaVO.asBigDecimal("NUFIN") != null)
		{
			//Exclui o financeiro
			try
			{
				// A NUFIN that no longer matches a financial row raises FinderException, which is
				// swallowed so the import record is still deleted; this branch never removes a
				// note header.
				PersistentLocalEntity finEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { importacaoNotaVO.asBigDecimal("NUFIN") });
				DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

				// A set DHBAIXA means the entry was settled, so the whole delete is refused rather
				// than leaving an orphan settlement.
				if (finVO.asTimestamp("DHBAIXA")!= null)
				{
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04299", new Exception("O financeiro de Nro. Único "
							+ importacaoNotaVO.asBigDecimal("NUFIN").toString() + " já foi baixado e não pode ser excluído pelo Portal de importação de XML."));
				}

				finEntity.remove();
			}
			catch (FinderException e)
			{
			}
		} 
		else{
			// Covers NF-e imports and CT-e imports without NUFIN.
			deletarCabecalhoNota(importacaoNotaVO);
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO xmlNotaOldVO = (DynamicVO) event.getOldVO();
		DynamicVO xmlNotaVO = (DynamicVO) event.getVo();

		ModifingFields modFields = event.getModifingFields();

		// CONFIG is decoded and validated only when the VO carries the WINDOWCHANGE property;
		// other updates skip straight to the operation-type checks.
		if (xmlNotaVO.containsProperty("WINDOWCHANGE"))
		{
			char[] configCLob = xmlNotaVO.asClob("CONFIG");
			if (configCLob != null)
			{
				String config = new String(configCLob);

				if (modFields.isModifing("CONFIG"))
				{
					// Asks the framework to re-evaluate the modified fields, because CONFIG is
					// rewritten below.
					modFields.setReavaliate(true);

					// An empty or null-equivalent CONFIG is stored as is; otherwise the Base64
					// payload is decoded as ISO-8859-1 text.
					if (StringUtils.getEmptyAsNull(config) != null)
					{
						config = new String(Base64Impl.decode(config), "ISO-8859-1");
					}
					xmlNotaVO.setProperty("CONFIG", config.toCharArray());
				}

				// When CONFIG was not modified, the stored text is parsed as XML unchanged.
				// Missing coletaEntrega or municipality elements skip the partner check.
				if (modFields.isModifingAny("CODPARCCOLETACTE,CODPARCENTREGACTE"))
				{
					Document doc = XMLUtils.buildDocumentFromString(config);
					Element element = doc.getRootElement();
					Element coletaEntrega = XMLUtils.getChild(element,"coletaEntrega");
					if (coletaEntrega != null)
					{
						// A zero or empty partner code is not validated, so clearing the field is
						// always accepted.
						if(modFields.isModifing("CODPARCCOLETACTE") && xmlNotaVO.asBigDecimalOrZero("CODPARCCOLETACTE").compareTo(BigDecimal.ZERO) != 0 ) {
							Element municipioInicio = XMLUtils.getChild(coletaEntrega,"municipioInicio");
							if (municipioInicio != null) {
								BigDecimal codMunColeta = XMLUtils.getAttributeAsBigDecimal(municipioInicio, "codMunicipio");
								String descrMunColeta = XMLUtils.getAttributeAsString(municipioInicio, "descrMun");
								validarParcColetaEntreta(xmlNotaVO.asBigDecimal("CODPARCCOLETACTE"), codMunColeta, descrMunColeta);
							}
						}

						if(modFields.isModifing("CODPARCENTREGACTE") && xmlNotaVO.asBigDecimalOrZero("CODPARCENTREGACTE").compareTo(BigDecimal.ZERO) != 0 ) {
							Element municipioFim = XMLUtils.getChild(coletaEntrega,"municipioFim");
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

		// Read on every update, even when CODTIPOPER is not changing.
		boolean permiteAlterarTop = MGECoreParameter.getParameterAsBoolean("mgecom.permitir.alterar.top.importacao.xml");

		// Applies only once a note exists (NUNOTA non-zero) and the new operation type is
		// non-zero.
		if (modFields.isModifing("CODTIPOPER") && xmlNotaVO.asInt("NUNOTA") != 0 && xmlNotaVO.asInt("CODTIPOPER") != 0)
		{
			if (!permiteAlterarTop)
			{
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04302",
						new Exception("A nota Nro. Unico: " + xmlNotaVO.asInt("NUNOTA") + " já foi criada e não pode ser alterado Tipo de Operação."));
			}
			else
			{
				if (NFE.equals(xmlNotaVO.asString("TIPO")))
				{

					int status = xmlNotaVO.asInt("STATUS");
					// Example: a record in any status other than COM_DIVERGENCIA or PENDENTE is
					// refused, and the message includes that status's description.
					if ((StatusImportacao.COM_DIVERGENCIA.getCodigo() != status) && (StatusImportacao.PENDENTE.getCodigo() != status))
					{
						String msg = "O parâmetro \"PERMALTTOPXML\", que permite alteração da TOP no Portal de Importação de XML, está ligado porém o \"Status\" do registro é \""
								+ StatusImportacao.getStatusImportacao(status).getDescricao()
								+ "\" e a alteração é permitida apenas para registro com Status \"Com divergência\" ou \"Pendente\".";
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04301", new Exception(msg));
					}

					// The record is forced back to PENDENTE and its generated note header is
					// removed, so the operation-type change leaves no note behind.
					xmlNotaVO.setProperty("STATUS", BigDecimal.valueOf(StatusImportacao.PENDENTE.getCodigo()));

					deletarCabecalhoNota(xmlNotaVO);
				}
			}
		}

		// Compares the stored import type with "C", the cancellation code; once stored that way,
		// any change to TIPIMPCTE is refused.
		if(xmlNotaOldVO != null && xmlNotaOldVO.asString("TIPIMPCTE")!=null && CTE.equals(xmlNotaOldVO.asString("TIPIMPCTE")))
		{
			if(!xmlNotaOldVO.asString("TIPIMPCTE").equals(xmlNotaVO.asString("TIPIMPCTE")))
			{
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04303",
						new Exception("Não pode ser alterado o 'Tipo de Importação CT-e' de um XML de cancelamento de CT-e"));
			}
		}
		// For a CT-e not imported through MDE, switching TIPIMPCTE to anything but third-party
		// ("T") resets TOMADORCTE to "A".
		if(modFields.isModifing("TIPIMPCTE") && CTE.equals(xmlNotaVO.asString("TIPO")) && !TIP_IMPORTACAO_CTE_TERCEIROS.equals(xmlNotaVO.asString("TIPIMPCTE")) 
				&& !IMPORTADO_MDE_SIM.equals(xmlNotaVO.asString("IMPORTADOMDE")))
		{
			xmlNotaVO.setProperty("TOMADORCTE", EMPRESA_TOMADORA_CTE_NAO_SE_APLICA);
		}

	}

	/**
	 * Passes only when a partner row with this code exists whose city has CODMUNFIS equal to the
	 * XML codMunicipio; the description appears only in the error text.
	 */
	private void validarParcColetaEntreta(BigDecimal codParc, BigDecimal codMun, String descrMun) throws Exception {
		FinderWrapper finder = new FinderWrapper("Parceiro", "this.CODPARC = ? AND Cidade->CODMUNFIS = ?", new Object[]{ codParc, codMun});
		Collection<DynamicVO> parceiro = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		if(parceiro.isEmpty()) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04304",
					new Exception("O parceiro " + codParc + " não está vinculado a cidade de 'Mun. domicílio fiscal' = " + codMun + " (" + descrMun + ")."));
		}
	}

	private void deletarCabecalhoNota(DynamicVO importacaoNotaVO) throws Exception {

		//Exclui o cabeçalho da nota
		if (importacaoNotaVO.asBigDecimal("NUNOTA") != null)
		{
			// The session flag is set before the lookup and is not cleared here, so it stays
			// visible to the header's own delete handling.
			JapeSession.putProperty("br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", true);

			try
			{
				PersistentLocalEntity cabEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { importacaoNotaVO.asBigDecimal("NUNOTA") });

				DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
				// A header with STATUSNOTA "L" is refused as confirmed, which aborts the whole
				// delete or update that called this.
				if ("L".equals(cabVO.asString("STATUSNOTA")))
				{
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04305",
							new Exception("A nota de Nro. Único " + importacaoNotaVO.asBigDecimal("NUNOTA").toString()
									+ " está confirmada e não pode ser excluída pelo Portal de importação de XML."));
				}

				// CT-e relationships are removed before the header so that no reference to the
				// deleted note remains.
				ComercialUtils.removeRelacionamentosCTe(cabVO, EntityFacadeFactory.getDWFFacade());

				cabEntity.remove();
			}
			catch (FinderException e)
			{
			}
		}

	}
}
