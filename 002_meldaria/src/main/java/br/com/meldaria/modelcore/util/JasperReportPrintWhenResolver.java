/*
 * Callback contract that decides from an argument array whether something prints. It also carries
 * a ready-made, non-prompting report parameter, typed with this interface, under which an
 * implementation can be passed.
 */
package br.com.meldaria.modelcore.util;

import net.sf.jasperreports.engine.design.JRDesignParameter;

public interface JasperReportPrintWhenResolver {

    public static final String PPRINT_WHEN_RESOLVER = "PPRINT_WHEN_RESOLVER";

    public static final JRDesignParameter PRINT_WHEN_RESOLVER_PARAM = new JRDesignParameter() {
        {
            // Same text as PPRINT_WHEN_RESOLVER; the two must stay equal.
            setName("PPRINT_WHEN_RESOLVER");
            setValueClass(JasperReportPrintWhenResolver.class);
            setValueClassName(JasperReportPrintWhenResolver.class.getName());
            setForPrompting(false);
        }
    };

    public Boolean canPrint(Object[] args);

}
