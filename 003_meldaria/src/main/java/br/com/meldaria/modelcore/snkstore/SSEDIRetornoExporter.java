/*
 * Exports one remessa-return item as XML: the bank return movement record whose code is CODRET,
 * all records below it in the hierarchy, and their DetalheRetornoMovimentoBco details. The records
 * are selected by a code range. The lower bound is the item's code, and incre1Grau gives the
 * exclusive upper bound by adding one to the first mask segment. The current MASCRETBCO mask is
 * written as the root mascara attribute.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 
 * Responsavel pela exportacao dos retornos de movimento bancario e seus detalhes
 *
 */
public class SSEDIRetornoExporter extends SSTemplateExporter{

	private EntityFacade dwfFacade;
    
	public byte[] export(DynamicVO itemVO) throws Exception {
		
        dwfFacade = EntityFacadeFactory.getDWFFacade(); 
		BigDecimal codigo = itemVO.asBigDecimal("CODRET");
        
        String maskString = null;
		maskString = (String)MGECoreParameter.getParameter("MASCRETBCO",0);

		int[] mask = BuilderHierarqUtil.buildMascara(maskString);
		// With lower segments of codigo at zero, the half-open range from codigo to incre1Grau
		// covers the item and every descendant sharing its first segment.
		FinderWrapper finder = new FinderWrapper("RetornoMovimentoBancario", "this.CODIGO >= ? AND this.CODIGO < ? ", new Object[] {
				codigo, incre1Grau(mask, codigo) });
		// Ordering by GRAU then CODIGO puts every parent ahead of its children in the output.
		finder.setOrderBy("this.GRAU, this.CODIGO ");
        finder.setMaxResults(-1);

		Collection<DynamicVO> entitiesVO = dwfFacade.findByDynamicFinderAsVO(finder);

		Map filedsToFecth = new HashMap();
		filedsToFecth.put("DetalheRetornoMovimentoBco",null);
		
		SSEntityHelper EDIHelper = new SSEntityHelper("RetornoMovimentoBancario",entitiesVO,filedsToFecth);
		Element EDIElement = EDIHelper.getElement();

		Format format = Format.getPrettyFormat().setEncoding("ISO-8859-1");

		// The source mask travels with the export so an installer can compare it with the
		// destination mask.
		EDIElement.setAttribute("mascara", maskString);

		XMLOutputter metadataOutputter = new XMLOutputter(format);
		
		return metadataOutputter.outputString(EDIElement).getBytes();
	}
	
	
    /**
     * 
     * <p>Retorna o próximo código possível para o primeiro grau de uma hierarquia.</p>
     * 
     * @param mask mascara hierarquica
     * @param codigo codigo passado
     * 
     * @return BigDecimal representando novo codigo
     * 
     * @throws Exception representando falha na obtencao do novo codigo
     */
    public static BigDecimal incre1Grau(int[] mask, BigDecimal codigo) throws Exception {

        // Only the first segment is incremented; the other segments are copied unchanged, each
        // written by stringZero at its mask width.
        int maiorPossivel = maiorMascaraPossivel(mask, 1);
        int[] maskedValue = MGEUtils.getMaskedValue(mask, codigo);
        StringBuffer strCod = new StringBuffer();

        for (int i = 0; i < maskedValue.length; i++) {

            if (i == 0) {

                maskedValue[i]++;

                // Raising the first segment past the widest value its width allows, such as 99 for
                // width 2, throws.
                if (maskedValue[i] > maiorPossivel) {

                    throw new Exception("Máscara não comporta novo código para esse grau.");
                }
            }

            strCod.append(StringUtils.stringZero(Integer.valueOf(maskedValue[i]), mask[i]));

        }

        return new BigDecimal(strCod.toString());
    }

    /**
     * Builds as many 9s as the width of segment grau and returns them as an int; for example,
     * width 3 gives 999. It returns 0 when the mask has fewer segments than grau.
     */
    private static int maiorMascaraPossivel(int[] mask, int grau) {

        String maskNiel = "";
        int maiorPossivel = 0;

        if (mask.length >= grau) {

            for (int i = 0; i < mask[(grau - 1)]; ++i) {

                maskNiel = new StringBuilder(String.valueOf(maskNiel)).append("9").toString();

            }

            // A width of 10 or more exceeds int range, and parseInt then throws
            // NumberFormatException.
            maiorPossivel = Integer.parseInt(maskNiel);
        }

        return maiorPossivel;
    }	
}
