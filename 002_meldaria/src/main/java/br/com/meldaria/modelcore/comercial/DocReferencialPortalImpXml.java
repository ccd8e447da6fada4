/*
 * Detaches a note from the imported documents that reference a given access key. Each
 * DocReferenciadoPortImportacao row whose CHAVEREF equals the key is visited in turn. The method
 * loads its ImportacaoXMLNotas entity through NUARQUIVO and parses that entity's CONFIG XML. It
 * drops the first chaveNFe entry under the first validacoesCteVinculoNota whose NUNOTASELECIONADA
 * equals the note number, and writes the XML back. It then deletes the referencing row. Build the
 * object with the key and note number, then call desvincularDocReferencial.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.util.Collection;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class DocReferencialPortalImpXml {

	private final String chaveAcesso;
	private final BigDecimal nuNota;

	public DocReferencialPortalImpXml(String chaveAcesso, BigDecimal nuNota) {
		this.chaveAcesso = chaveAcesso;
		this.nuNota = nuNota;
	}

	public void desvincularDocReferencial() throws Exception {
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

		// A null key makes the whole method a no-op.
		if(chaveAcesso != null) {
			Collection<DynamicVO> docsRefVO = dwf.findByDynamicFinderAsVO(new FinderWrapper("DocReferenciadoPortImportacao", "CHAVEREF = ? ", new Object[] { chaveAcesso }));
			if(docsRefVO.size() > 0) {
				try {
					for(DynamicVO docRefVO : docsRefVO) {
						BigDecimal nuArquivoIXN = docRefVO.asBigDecimal("NUARQUIVO");
	
						PersistentLocalEntity importacaoXmlEntity = dwf.findEntityByPrimaryKey("ImportacaoXMLNotas", new Object[] { nuArquivoIXN });
						DynamicVO importacaoXMLVO = (DynamicVO) importacaoXmlEntity.getValueObject();
	
						Element configElement = null;
						// Entities without a CONFIG clob skip the XML edit but still lose their
						// referencing row below.
						char[] config = importacaoXMLVO.asClob("CONFIG");
						if(config != null) {
							SAXBuilder builder = new SAXBuilder();
							// external entities are not resolved when parsing the stored configuration
							builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
							builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							configElement = builder.build(new CharArrayReader(config)).getRootElement();
						}
	
						if(configElement != null) {
							Collection<Element> validacoesCteVinculoNota = XMLUtils.SimpleXPath.selectNodes(configElement, ".//validacoesCteVinculoNota");
							if(validacoesCteVinculoNota.size() > 0) {
								Collection<Element> chavesNFe = XMLUtils.SimpleXPath.selectNodes(validacoesCteVinculoNota.iterator().next(), ".//chaveNFe");
								if(chavesNFe.size() > 0) {
									for(Element chaveNFe : chavesNFe) {
										// A missing attribute reads as zero, so it only matches a
										// note number of zero; compareTo ignores scale, so 10 and
										// 10.00 match.
										if(XMLUtils.getAttributeAsBigDecimalOrZero(chaveNFe, "NUNOTASELECIONADA").compareTo(nuNota) == 0) {
											chaveNFe.detach();
											chavesNFe.remove(chaveNFe);
	
											XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
											importacaoXMLVO.setProperty("CONFIG", xmlOut.outputString(configElement).toCharArray());
											importacaoXmlEntity.setValueObject((EntityVO) importacaoXMLVO);
											// Only the first matching key is removed, and leaving
											// here stops the loop right after the collection was
											// changed.
											break;
										}
									}
								}
							}
						}
						// The referencing row is deleted whether or not any key matched.
						dwf.removeEntity("DocReferenciadoPortImportacao", (EntityPrimaryKey) docRefVO.getPrimaryKey());
					}
				}
                catch (Exception ignore) {
                    // The catch sits outside the loop, so the first failure abandons the remaining
                    // rows while earlier ones stay changed; the error is printed and not rethrown.
                    System.out.println("### Deleção Nota Referênciada ### ERRO: " + ignore.getMessage());
                    ignore.printStackTrace();
                }
			}
		}
	}

}
