/*
 * Installs a template of financial-nature records ("Natureza") from ISO-8859-1 XML bytes,
 * renumbering their codes to fit the destination code mask. install parses the root element, reads
 * the source mask and entity name from its attributes, and looks up the destination mask through
 * the entity's mask parameter. It then finds the highest level-1 code already stored and hands the
 * XML children to criarNaturezas, which builds new codes level by level. A map from old to new
 * codes lets each child find its parent's new code. Each created record is logged through the
 * inherited logTemplateItem.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SSNaturezasInstaller extends SSTemplateInstaller
{
	private EntityFacade dwfFacade;
	
	public SSNaturezasInstaller (EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		
		this.dwfFacade = dwfFacade;
	}
	
	public int install(byte[] templateContent) throws Exception{
		
		String sTemplateContent = new String(templateContent, "ISO-8859-1");
		
		SAXBuilder builder = new SAXBuilder();
		Document pkgContentAsXml = builder.build(new StringReader(sTemplateContent));
		Element entidadesElem = pkgContentAsXml.getRootElement();

		// getAttribute returns null when the attribute is absent, so templates without "mascara"
		// or "nome" fail here with a NullPointerException.
		String maskOrig = entidadesElem.getAttribute("mascara").getValue();
		String nomeInstancia = entidadesElem.getAttribute("nome").getValue();
		String maskDestParam = DataDictionaryUtils.getMaskParameterByEntity(nomeInstancia);
		
		// The field-metadata child is dropped so that criarNaturezas, which treats every remaining
		// child as a record, does not try to create an entity from it.
		entidadesElem.removeChild("fieldsMetada");
		
		String maskDest = null;
		// With no mask parameter for the entity, maskDest stays null and is passed to buildMascara
		// unchanged.
		if (maskDestParam != null) {
			maskDest = (String) MGECoreParameter.getParameter(maskDestParam, 0);
		}

		// Only the "Natureza" entity is processed; any other name installs nothing and still
		// returns 0.
		if("Natureza".equals(nomeInstancia)) {
			StringBuilder whereMaxNatSB = new StringBuilder();
			
			whereMaxNatSB.append("this.CODNAT = (SELECT MAX(NAT2.CODNAT) ");
			whereMaxNatSB.append("\t\t\t\t FROM  TGFNAT NAT2 ");
			whereMaxNatSB.append("\t\t\t\t WHERE NAT2.GRAU = 1 )");
			
			FinderWrapper finder = new FinderWrapper("Natureza", whereMaxNatSB.toString());
			Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);
		
			// When level-1 records already exist, new level-1 codes continue from the highest one,
			// so the source mask parameter is left as it is.
			if(entitiesVO.size() > 0) {
				BigDecimal ultCod = ((DynamicVO)entitiesVO.iterator().next()).asBigDecimal("CODNAT");
				criarNaturezas(entidadesElem, ultCod, dwfFacade, maskDest);
			} else {
				// With an empty table the destination mask parameter (company 0) is overwritten
				// with the source mask when the two differ; maskDest keeps the value read earlier
				// and is what criarNaturezas receives.
				if(!SSInstallerExporterHelper.comparaMascaras(maskOrig, maskDest)) {
					PersistentLocalEntity mascEntity = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] {
						maskDestParam, 
						new BigDecimal("0")
					});
					
					DynamicVO mascVO = (DynamicVO) mascEntity.getValueObject();
					
					mascVO.setProperty("TEXTO", maskOrig);
					mascEntity.setValueObject((EntityVO) mascVO);
				}
				criarNaturezas(entidadesElem, BigDecimal.ZERO, dwfFacade, maskDest);
			}
		}
				
		return 0;
	}
	
	@SuppressWarnings("unchecked")
	private void criarNaturezas(Element entidadesNaturezaElement, BigDecimal ultCod, EntityFacade dwfFacade, String mascDest) throws Exception {
		int[] mask = BuilderHierarqUtil.buildMascara(mascDest);
		
		List<Element> entidadesNatureza = (List<Element>) entidadesNaturezaElement.getChildren();
		
		HashMap<BigDecimal, BigDecimal> mapPKs = new HashMap<BigDecimal, BigDecimal>();
		
		for(Element entidadeElement : entidadesNatureza) {
			DynamicVO naturezaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Natureza");
			
			List<Element> fields = (List<Element>) entidadeElement.getChildren();
			int countNatureza = 0;
			for(Iterator<Element> fieldsIter = fields.iterator(); fieldsIter.hasNext();) {
				Element field = fieldsIter.next();
				// Example: old 1 (level 1) maps 1 to N1. Old 101 (level 2, parent 1) builds N2
				// from N1 and stores 1 to N2 and 101 to N2. Old 102 with parent 1 then builds from
				// N2, so siblings number consecutively.
				if("CODNAT".equals(field.getName()) ) {
					if("1".equals( entidadeElement.getChildTextTrim("GRAU") )) {
						ultCod = new BigDecimal(SSInstallerExporterHelper.buildCodigo(mask, 1, ultCod.toString()));
						naturezaVO.setProperty(field.getName(), ultCod);
						mapPKs.put( new BigDecimal(field.getValue()), ultCod);
						continue;
					} else {
						int grau = Integer.parseInt( entidadeElement.getChildTextTrim("GRAU") );
						BigDecimal oldPai = new BigDecimal(entidadeElement.getChildTextTrim("CODNATPAI"));
						String anterior = mapPKs.get(oldPai).toString();
						BigDecimal novoCod = new BigDecimal(SSInstallerExporterHelper.buildCodigo(mask, grau, anterior));
						mapPKs.put(oldPai, novoCod);
						mapPKs.put( new BigDecimal(field.getValue()), novoCod);
						naturezaVO.setProperty(field.getName(), novoCod);
						continue;
					}
				} else if("CODNATPAI".equals(field.getName()) ||
						  "CODGRUPONAT".equals(field.getName()) ) {
					continue;
				} else {
					naturezaVO.setProperty(field.getName(), field.getValue());
				}
			}
			
			try {
				dwfFacade.createEntity("Natureza", (EntityVO)naturezaVO);
				logTemplateItem("Natureza", naturezaVO.asBigDecimal("CODNAT").toString());
				countNatureza++;
			} catch(Exception e) {
				e.printStackTrace();
				StringBuilder msgSB = new StringBuilder(e.getMessage());
				msgSB.append(", CODNAT "); 
				msgSB.append(naturezaVO.asBigDecimal("CODNAT"));
				msgSB.append(", DESCRNAT "); 
				msgSB.append(naturezaVO.asString("DESCRNAT"));
				
				throw new MGEModelException(msgSB.toString());
			}
		}
	}

}
