/*
 * Installs an EDI remittance layout from an XML template. The bytes are decoded as ISO-8859-1 and
 * parsed with external entities and external DTDs turned off. The root's `mascara` and `nome`
 * attributes and its detached `fieldsMetada` child drive the rest. Only a root named
 * `FormatadorRemessa` is acted on. That path reads the module, loads the stored code mask for that
 * module and picks a starting code. `criarEDIRemessa` then creates one record per `entidade`,
 * renumbering each one under the mask, and creates each nested field record under its parent's new
 * code.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SSEDIRemessaInstaller extends SSTemplateInstaller {
	
	/**
	 * Kept here as well as in the superclass because `install` and its helper use it directly for
	 * lookups and record creation.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Key of the session property that publishes the module read from the template to later code
	 * in the same `JapeSession`.
	 */
	private static final String CHAVE_MODULO_EDI = "br.com.meldaria.edi.modulo";

	public SSEDIRemessaInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		this.dwfFacade = dwfFacade;
	}

	@Override
	public int install(byte[] templateContent) throws Exception {
		// ISO-8859-1 maps every byte to exactly one char, so any byte content decodes without
		// error.
		String sTemplateContent = new String(templateContent, "ISO-8859-1");
		// Entidades externas desabilitadas para evitar leitura de arquivos/URLs pelo XML
		SAXBuilder saxBuilder = new SAXBuilder();
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document pkgContentAsXml = saxBuilder.build(new StringReader(sTemplateContent));
		Element entidadesElem = pkgContentAsXml.getRootElement();
		// Both attributes must be present on the root, since `getAttribute` returns null when an
		// attribute is missing.
		String maskOrig = entidadesElem.getAttribute("mascara").getValue();
		String nomeInstancia = entidadesElem.getAttribute("nome").getValue();
		String maskDestParam = DataDictionaryUtils.getMaskParameterByEntity(nomeInstancia);
		Element fieldsMetadataElement = entidadesElem.getChild("fieldsMetada");
		// Detached because `criarEDIRemessa` iterates over every child of the root and would
		// otherwise treat the metadata block as a record.
		entidadesElem.removeChild("fieldsMetada");
		String maskDest = null;

		// For `FormatadorRemessa` this value is replaced by the module's stored mask a few lines
		// below.
		if (maskDestParam != null) {
			// Na importação o contexto sempre vai ser 0
			maskDest = (String) MGECoreParameter.getParameter(maskDestParam, 0);
		}

		if ("FormatadorRemessa".equals(nomeInstancia)) {
			// The `MODULO` text of the first `entidade` decides the module for the whole template.
			String modulo = ((Element) entidadesElem.getChildren("entidade").get(0)).getChildTextTrim("MODULO");
			JapeSession.putProperty(CHAVE_MODULO_EDI, modulo);

			PersistentLocalEntity mascEntity = null;
			if ("B".equals(modulo)) {
				// Module `B` reads parameter `MASCREMBCO` and module `C` reads `MASCEDI`, both
				// with context 0.
				mascEntity = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "MASCREMBCO", new BigDecimal("0") });
			} else if ("C".equals(modulo)) {
				mascEntity = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { "MASCEDI", new BigDecimal("0") });
			}

			DynamicVO mascVO = (DynamicVO) mascEntity.getValueObject();
			maskDest = mascVO.asString("TEXTO");

			BigDecimal codigoLayout = SSInstallerExporterHelper.buildCodigoLayoutEDI(modulo);

			// A positive layout code becomes the code of the first-level records. Otherwise the
			// stored mask is overwritten with the template's mask when `comparaMascaras` reports a
			// difference, and numbering starts from zero. In both cases `criarEDIRemessa` receives
			// the mask read before any update.
			if (codigoLayout.intValue() > 0) {
				criarEDIRemessa(entidadesElem, codigoLayout, fieldsMetadataElement, dwfFacade, maskDest);
			} else {
				if (!SSInstallerExporterHelper.comparaMascaras(maskOrig, maskDest)) {
					mascVO.setProperty("TEXTO", maskOrig);
					mascEntity.setValueObject((EntityVO) mascVO);
				}
				criarEDIRemessa(entidadesElem, BigDecimal.ZERO, fieldsMetadataElement, dwfFacade, maskDest);
			}

		}

		return 0;
	}

	private void criarEDIRemessa(Element entidadesEdiElement, BigDecimal ultCod, Element fieldsMetadataElement, EntityFacade dwfFacade, String mascDest) throws Exception {

		// The parsed mask is what `buildCodigo` uses to derive each lower-level code.
		int[] mask = BuilderHierarqUtil.buildMascara(mascDest);

		List<Element> entidades = entidadesEdiElement.getChildren();
		String nomeInstancia = entidadesEdiElement.getAttribute("nome").getValue(); // Nome Body
		DynamicVO ediVO;
		String nomeInstancia2; // Nome Campo
		BigDecimal codReal;
		String anterior;
		BigDecimal oldPai;
		// Maps template codes to newly assigned codes. A parent's entry is also overwritten with
		// its latest child's code, so the next sibling derives from that child.
		HashMap<BigDecimal, BigDecimal> mapPKs = new HashMap<BigDecimal, BigDecimal>();

		for (Element entidadeElement : entidades) {
			// Tracks whether the current record is already created, so it is created exactly once.
			// That happens before its first nested block, because nested records take its
			// `CODIGO`, or at the end of the loop if it has no nested block.
			Boolean paiCriado = false;
			ediVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(nomeInstancia);
			List<Element> fields = entidadeElement.getChildren();
			Iterator<Element> fieldsIter = fields.iterator();
			while (fieldsIter.hasNext()) {

				Element field = fieldsIter.next();

				if ("CODIGO".equals(field.getName())) {
					// Every record with `GRAU` 1 takes `ultCod` as its code, whatever code the
					// template gave it.
					if ("1".equals(entidadeElement.getChildTextTrim("GRAU"))) {
						ediVO.setProperty(field.getName(), ultCod);
						mapPKs.put(new BigDecimal(field.getValue()), ultCod);
					} else {
						// The parent named by `CODPAI` must appear earlier in the document,
						// because its new code is looked up in `mapPKs`.
						int grau = Integer.parseInt(entidadeElement.getChildTextTrim("GRAU"));
						oldPai = new BigDecimal(entidadeElement.getChildTextTrim("CODPAI"));
						anterior = mapPKs.get(oldPai).toString();
						BigDecimal novoCod = new BigDecimal(SSInstallerExporterHelper.buildCodigo(mask, grau, anterior));
						// Example: parent template code 10 maps to 100. The first child derives
						// from 100 and gets code X, and entry 10 is set to X. The second child
						// then derives from X.
						mapPKs.put(oldPai, novoCod);
						mapPKs.put(new BigDecimal(field.getValue()), novoCod);
						ediVO.setProperty(field.getName(), novoCod);
					}
				} else if ("CODPAI".equals(field.getName())) {
					// The template's parent code is never copied onto the record; it is only used
					// above to find the parent's new code.
					continue;
				} else if ("entidades".equals(field.getName())) {

					nomeInstancia2 = field.getAttribute("nome").getValue();
					List<Element> entidades2 = field.getChildren("entidade");
					Element fieldsMetadaElement2 = field.getChild("fieldsMetada");

					if (!paiCriado) {
						try {
							// The parent must exist before its nested field records are inserted
							// below.
							dwfFacade.createEntity(nomeInstancia, (EntityVO) ediVO);
							logTemplateItem(nomeInstancia, ediVO.getPrimaryKey().toString());
						} catch (Exception e) {
							e.printStackTrace();
							StringBuilder msgSB = new StringBuilder(e.getMessage());
							msgSB.append("CODIGO: ").append(ediVO.asBigDecimal("CODIGO"));
							msgSB.append(", TITULO: ").append(ediVO.asString("TITULO"));
							// The original message gets `CODIGO` and `TITULO` appended and is
							// registered as `CORE_E03072`.
							throw SKError.registry(TSLevel.ERROR, "CORE_E03072", new MGEModelException(msgSB.toString()));
						}
						paiCriado = true;
					}

					for (Element entidadeElement2 : entidades2) {
						DynamicVO campoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(nomeInstancia2);
						List<Element> fields2 = entidadeElement2.getChildren();
						Iterator<Element> fieldsIter2 = fields2.iterator();
						while (fieldsIter2.hasNext()) {
							Element field2 = fieldsIter2.next();
							if ("CODIGO".equals(field2.getName())) {
								codReal = new BigDecimal(entidadeElement.getChildTextTrim("CODIGO"));
								// Each nested record is linked to its parent through the parent's
								// newly assigned code, not the code from the template.
								campoVO.setProperty(field2.getName(), ediVO.asBigDecimal("CODIGO"));
							} else {
								String fieldType = null;
								String fieldName = StringUtils.getEmptyAsNull(field2.getName());

								// The type comes from the nested block's own `fieldsMetada`. It
								// stays null when that block or the field's entry is absent.
								if (fieldsMetadaElement2 != null) {
									Element fieldMetadataElement = fieldsMetadaElement2.getChild(fieldName);
									if (fieldMetadataElement != null) {
										fieldType = fieldMetadataElement.getAttribute("tipo").getValue();
									}
								}

								// Empty names and values pass as null.
								SSInstallerExporterHelper.setVoProperty(campoVO, fieldName, StringUtils.getEmptyAsNull(field2.getValue()), fieldType);
							}
						}
						try {
							dwfFacade.createEntity(nomeInstancia2, (EntityVO) campoVO);
							logTemplateItem(nomeInstancia2, campoVO.getPrimaryKey().toString());
						} catch (Exception e) {
							e.printStackTrace();
							StringBuilder msgSB = new StringBuilder(e.getMessage());
							msgSB.append("CODIGO: ").append(campoVO.asBigDecimal("CODIGO"));
							msgSB.append(", SEQUENCIA: ").append(campoVO.getProperty("SEQUENCIA"));
							throw SKError.registry(TSLevel.ERROR, "CORE_E03072", new MGEModelException(msgSB.toString()));
						}

					}
				} else {
					String fieldType = null;
					String fieldName = StringUtils.getEmptyAsNull(field.getName());

					// Uses the root-level metadata detached in `install`.
					if (fieldsMetadataElement != null) {
						Element fieldMetadataElement = fieldsMetadataElement.getChild(fieldName);
						if (fieldMetadataElement != null) {
							fieldType = fieldMetadataElement.getAttribute("tipo").getValue();
						}
					}

					SSInstallerExporterHelper.setVoProperty(ediVO, fieldName, StringUtils.getEmptyAsNull(field.getValue()), fieldType);
				}
			}
			// Covers records with no nested `entidades` element, which have not been created yet
			// at this point.
			if (!paiCriado) {
				try {
					dwfFacade.createEntity(nomeInstancia, (EntityVO) ediVO);
					logTemplateItem(nomeInstancia, ediVO.getPrimaryKey().toString());
				} catch (Exception e) {
					e.printStackTrace();
					StringBuilder msgSB = new StringBuilder(e.getMessage());
					msgSB.append("CODIGO: ").append(ediVO.asBigDecimal("CODIGO"));
					msgSB.append(", DESCRNAT: ").append(ediVO.asString("TITULO"));
					throw SKError.registry(TSLevel.ERROR, "CORE_E03072", new MGEModelException(msgSB.toString()));
				}
				paiCriado = true;
			}
		}
	}

}
