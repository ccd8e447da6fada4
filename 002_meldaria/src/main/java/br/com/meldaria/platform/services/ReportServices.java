/*
 * Prints a stored Jasper report on a named printer for the current user. Callers set nurfe,
 * report.params, codemp and printer.name through set and then call execute. execute opens a
 * database session and builds the JasperPrint from the report and parameters over that connection.
 * It then converts the print to bytes and hands a PrintInfo to the print manager, returning the
 * manager's boolean result.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class ReportServices implements PlatformService {
    private BigDecimal nuRfe;
    /**
     * Starts as an empty map, so a report built without any report.params call gets no parameters
     * rather than null.
     */
    private Map<String, Object> params = Collections.emptyMap();
    private BigDecimal codEmp;
    private String localPrinterName;
    private boolean sendToPrint() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session must be open before getConnection is used to fill the report, and
            // finally closes it whether building or printing fails.
            jdbc.openSession();

            Report modeloImpressao = ReportManager.getInstance().getReport(nuRfe,dwfFacade);
            JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(params, jdbc.getConnection());

            PrintConversionService printConversionService = PrintConversionService.getInstance();

            byte[] conteudoExportado = printConversionService.convert(jasperPrint, byte[].class);

            PrintManager printManager = PrintManager.getInstance();

            BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
            String userName = AuthenticationInfo.getCurrent().getName();

            String jobDescription = jasperPrint.getName();
            // One copy is requested; the job is labelled with the JasperPrint name and carries the
            // current user's id and name plus the codemp set earlier, which may be null.
            PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, localPrinterName, jobDescription, 1, userId, userName, codEmp, null);

            return printManager.print(printInfo);


        }finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String name, Object value) {
        try {
            // Names are matched exactly, including case.
            if ( name.equals("codemp") ) {
                this.codEmp = value == null ? null : new BigDecimal( value.toString() );
            } else if ( name.equals("nurfe") ) {
                if ( value==null ) {
                    this.nuRfe = null;
                } else if ( value instanceof Number ) {
                    // Numbers go through longValue, so any fraction is dropped: 12.9 becomes 12,
                    // while a String such as "12.9" keeps its decimals.
                    this.nuRfe = BigDecimal.valueOf( ( (Number)value ).longValue() );
                } else {
                    this.nuRfe = new BigDecimal( value.toString() );
                }
            } else if ( name.equals("report.params") ) {
                Map<String, Object> m = (Map<String, Object>)value;
                if ( m != null ) {
                    // A fresh map is filled, so later changes to the caller's map do not alter the
                    // parameters. Numeric values are rebuilt as BigDecimal from their text:
                    // Integer 5 becomes 5 and Double 1.5 becomes 1.5.
                    this.params = new HashMap<String, Object>();
                    Iterator<Map.Entry<String, Object>> ite = m.entrySet().iterator();
                    while ( ite.hasNext() ) {
                        Map.Entry<String, Object> entry = ite.next();
                        Object o = entry.getValue();
                        if ( o instanceof Number ) {
                            o = new BigDecimal( o.toString() );
                        }
                        this.params.put(entry.getKey(), o);
                    }
                } else {
                    this.params = Collections.emptyMap();
                }
            } else if ( name.equals("printer.name") ) {
                this.localPrinterName = value == null ? null : value.toString();
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03797", new IllegalArgumentException("Argumento não suportado por este serviço: "+name));
            }
        } catch ( java.lang.Exception e ) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03796", new IllegalStateException(e));
        }
    }

    @Override
    public Object execute() throws java.lang.Exception {
        return sendToPrint();
    }
    
}
