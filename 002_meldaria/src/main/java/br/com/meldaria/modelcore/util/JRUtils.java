/*
 * Static helpers returning the first band of a design's detail section or a group's footer
 * section, cast to JRDesignBand. A section with no bands throws ArrayIndexOutOfBoundsException.
 */
package br.com.meldaria.modelcore.util;

import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JRUtils {

    private JRUtils() {
    }

    public static JRDesignBand getDetailBand(JasperDesign design) {
        JRSection detailSection = design.getDetailSection();
        return (JRDesignBand) detailSection.getBands()[0];
    }

    public static JRDesignBand getGroupFooterBand(JRGroup group) {
        JRSection detailSection = group.getGroupFooterSection();
        return (JRDesignBand) detailSection.getBands()[0];
    }

}
