/*
 * Renders a stored report to a file and can also push that file to an FTP address and copy it into
 * a directory. Callers first supply values through set and then call execute. execute loads the
 * report record by nuRfe and turns each parametros entry into a report parameter. It writes the
 * printable bytes to sourceFile, or to a temp viewer file named after the report description, and
 * returns that File. Every step reads the same fields, so nuRfe and parametros must be set before
 * execute.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FileUtil;
import br.com.meldaria.modelcore.util.FtpUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RelatorioFormatadoService extends AbstractPlatformService {
    private BigDecimal nuRfe;
    private Map<String, Object> parametros;
    private File sourceFile;
    private String caminhoRepositorio;
    private String enderecoFTP;


    @Override
    public void set(String name, Object value) {
        // Names are matched case-insensitively, and nuRfe is parsed from the value's text, so a
        // Number or a numeric String both work.
        if (name.equalsIgnoreCase("nuRfe")) {
            this.nuRfe = new BigDecimal(getStrValue(value));
        } else if (name.equalsIgnoreCase("parametros")) {
            // A null parametros is ignored and any earlier map is kept; a value that is not a Map
            // fails the cast and is reported as CORE_E05487.
            if (value != null) {
                try {
                    this.parametros = (Map) value;
                } catch (ClassCastException e) {
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05487", new IllegalArgumentException("o argumento \"parametros\" deve ser uma Map."));
                }
            }
        } else if (name.equalsIgnoreCase("caminhoRepositorio")) {
            this.caminhoRepositorio = this.getStrValue(value);
        } else if (name.equalsIgnoreCase("enderecoFTP")) {
            this.enderecoFTP = this.getStrValue(value);
        } else {
            // Any name other than the five handled ones ends here as CORE_E05485; only sourceFile
            // falls through to the cast below.
            if (!name.equalsIgnoreCase("sourceFile")) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05485", new IllegalArgumentException("Argumento não suportado por este serviço: " + name));
            }

            try {
                this.sourceFile = (File)value;
            } catch (ClassCastException e) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05486", new IllegalArgumentException("o argumento \"sourceFile\" deve ser um File."));
            }
        }

    }

    private String getStrValue(Object value) {
        return value == null ? null : value.toString();
    }

    @Override
    public Object execute() throws Exception {
        File toReturn;
        // Without a report code nothing can be looked up, so execution stops before any database
        // access.
        if (this.nuRfe == null) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05488", new IllegalArgumentException("Código do relatório não informado."));
        } else {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            RelatorioVO reportVO = (RelatorioVO)dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{this.nuRfe}, RelatorioVO.class);
            String nomeVisualizacao = reportVO.getDESCRICAO();
            SnkFlightRecorder.getSingleton().addOperationProperty(new Object[]{"nurfe", this.nuRfe, "@op.description", "[report] " + nomeVisualizacao});
            // The cleaned description becomes the output file name below, so commas turn into
            // underscores, e.g. "Vendas, Mensal" becomes "Vendas_ Mensal".
            nomeVisualizacao = StringUtils.replaceString(nomeVisualizacao, ",", "_");
            List<AgendamentoRelatorioHelper.ParametroRelatorio> parametroRelatorios = new ArrayList();
            Iterator nomesIterator = this.parametros.keySet().iterator();

            while(nomesIterator.hasNext()) {
                String nome = (String)nomesIterator.next();
                // Each parameter is built with a null second argument, and the map value is passed
                // as given, with no conversion.
                parametroRelatorios.add(new AgendamentoRelatorioHelper.ParametroRelatorio(nome, (String)null, this.parametros.get(nome)));
            }

            OutputStream outputStream = null;

            try {
                // The report is rendered fully into memory before any file is opened, so a
                // rendering failure leaves an existing sourceFile untouched.
                byte[] bytes = AgendamentoRelatorioHelper.getPrintableReport(this.nuRfe, parametroRelatorios, BigDecimal.ZERO, dwfFacade);
                // A caller-supplied sourceFile is overwritten; otherwise a new file is created in
                // the session temp viewer directory.
                if (this.sourceFile == null) {
                    this.sourceFile = new File(SessionFile.getTempViewerFileDir(), nomeVisualizacao);
                }

                outputStream = new FileOutputStream(this.sourceFile);
                outputStream.write(bytes);
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }

            }

            // Null and empty addresses both skip the upload.
            if (StringUtils.getEmptyAsNull(this.enderecoFTP) != null) {
                FtpUtil.sendFile(this.enderecoFTP, this.sourceFile);
            }

            if (StringUtils.getEmptyAsNull(this.caminhoRepositorio) != null) {
                File destFile;
                // the "repo://" prefix is stripped to get the directory path
                if (this.caminhoRepositorio.toLowerCase().startsWith("repo://")) {
                    destFile = new File(this.caminhoRepositorio.substring(7), nomeVisualizacao);
                    FileUtil.copyFile(this.sourceFile, destFile);
                } else {
                    destFile = new File(this.caminhoRepositorio, nomeVisualizacao);
                    FileUtil.copyFile(this.sourceFile, destFile);
                }
            }

            // The file written above is returned whether or not it was uploaded or copied.
            toReturn = this.sourceFile;
            return toReturn;
        }
    }
}
