/*
 * Exports one remittance layout as XML bytes. The item's CODIGO and MODULO choose a mask parameter
 * ("B" uses MASCREMBCO, "C" uses MASCEDI), and the mask is turned into an int array. That array
 * and the code set the upper bound of a FormatadorRemessa query restricted to the same module.
 * SSEntityHelper turns the rows found, with ItemRemessa named in its fetch map, into one element
 * that is tagged with the mask text and printed in ISO-8859-1 pretty format.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SSEDIRemessaExporter extends SSTemplateExporter
{
    /**
     * Fachada, recuperada em export, necessária na obtenção
     * da entidade EDI
     */
    private EntityFacade dwfFacade;


    @Override
    public byte[] export(DynamicVO itemVO) throws Exception
    {
        dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal codigo = itemVO.asBigDecimal("CODIGO");
        String modulo = itemVO.asString("MODULO");
        String maskString = null;

        // Any module other than "B" or "C" leaves maskString null, and that null goes into
        // buildMascara and the "mascara" attribute.
        if("B".equals(modulo))
        {
            maskString = (String) MGECoreParameter.getParameter("MASCREMBCO", 0);
        }
        else if("C".equals(modulo))
        {
            maskString = (String) MGECoreParameter.getParameter("MASCEDI", 0);
        }
        
        int[] mask = BuilderHierarqUtil.buildMascara(maskString);
        
        // The half-open range runs from codigo up to the value incrementaPrimeiroGrau derives from
        // the mask and codigo, so records from codigo up to that bound, in the same module, are
        // selected.
        FinderWrapper finder = new FinderWrapper("FormatadorRemessa", "this.CODIGO >= ? AND this.CODIGO < ? AND this.MODULO = ? ",
                    new Object[] { codigo, SSInstallerExporterHelper.incrementaPrimeiroGrau(mask, codigo), modulo });
                    
        finder.setMaxResults(-1);
        // The helper receives the rows sorted by GRAU first and then by CODIGO.
        finder.setOrderBy("this.GRAU, this.CODIGO ");
        Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);
       
        Map filedsToFecth = new HashMap();
        filedsToFecth.put("ItemRemessa", null);
        // Cria EDIHelper para recuperar o elemento a partir do VO.
        SSEntityHelper EDIHelper = new SSEntityHelper("FormatadorRemessa", entitiesVO, filedsToFecth);
        Element EDIElement = EDIHelper.getElement();
        Format format = Format.getPrettyFormat().setEncoding("ISO-8859-1");
        // The raw mask parameter text, not the int array, is written into the exported XML.
        EDIElement.setAttribute("mascara", maskString);
        XMLOutputter metadataOutputter = new XMLOutputter(format);
  

        return (metadataOutputter.outputString(EDIElement).getBytes());
    }

}
