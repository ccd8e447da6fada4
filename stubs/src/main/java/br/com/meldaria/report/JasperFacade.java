// Replacement for br.com.meldaria.report.JasperFacade (outside platform code), written from its callers.
package br.com.meldaria.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * A report made of a main JRXML and its subreports. The subreports are compiled into the work folder as
 * NAME.jasper, which the main report finds through the parameter SUBREPORT_DIR (the work folder); the main
 * report is compiled once, on first use.
 */
public class JasperFacade {

    private final String workDir;
    private final Map<String, Object> staticParameters = new HashMap<String, Object>();
    private final List<URL> subReportUrls = new ArrayList<URL>();
    private URL mainReportUrl;
    private JasperReport mainReport;

    /** workDir: folder of the compiled subreports; staticParameters: parameters of every fill (may be null). */
    public JasperFacade(String workDir, Map<String, Object> staticParameters) {
        this.workDir = workDir;
        if (staticParameters != null) {
            this.staticParameters.putAll(staticParameters);
        }
    }

    public synchronized void setStaticParameter(String name, Object value) {
        staticParameters.put(name, value);
    }

    public synchronized void setMainReportUrl(URL url) {
        this.mainReportUrl = url;
        this.mainReport = null;
    }

    public synchronized void addSubReportUrl(URL url) {
        subReportUrls.add(url);
        this.mainReport = null;
    }

    /** Fills the report (from the data source, else from the connection) and returns the PDF. */
    public byte[] buildPdf(Map<String, Object> parameters, Connection connection, JRDataSource dataSource)
            throws JRException, IOException {
        JasperReport report = compile();
        Map<String, Object> fillParameters = new HashMap<String, Object>();
        fillParameters.put("SUBREPORT_DIR", withSeparator(workDir));
        synchronized (this) {
            fillParameters.putAll(staticParameters);
        }
        if (parameters != null) {
            fillParameters.putAll(parameters);
        }
        JasperPrint print = dataSource != null ? JasperFillManager.fillReport(report, fillParameters, dataSource)
                : JasperFillManager.fillReport(report, fillParameters, connection);
        return JasperExportManager.exportReportToPdf(print);
    }

    private synchronized JasperReport compile() throws JRException, IOException {
        if (mainReport == null) {
            if (mainReportUrl == null) {
                throw new IllegalStateException("Relatório principal não definido.");
            }
            File dir = new File(workDir);
            dir.mkdirs();
            for (URL url : subReportUrls) {
                JasperReport sub = compile(url);
                String file = new File(url.getPath()).getName();
                String base = file.endsWith(".jrxml") ? file.substring(0, file.length() - 6) : file;
                JRSaver.saveObject(sub, new File(dir, base + ".jasper"));
            }
            mainReport = compile(mainReportUrl);
        }
        return mainReport;
    }

    private static JasperReport compile(URL url) throws JRException, IOException {
        InputStream in = url.openStream();
        try {
            return JasperCompileManager.compileReport(in);
        } finally {
            in.close();
        }
    }

    private static String withSeparator(String dir) {
        return dir.endsWith("/") || dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
}
