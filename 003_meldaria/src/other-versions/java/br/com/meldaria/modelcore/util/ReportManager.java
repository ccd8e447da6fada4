package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Fornece uma interface para a consulta de relatórios.
 * <p>
 * Normalmente, este gerenciador evita a compilação desnecessária de um
 * relatório que já foi compilado.
 * </p>
 */
public class ReportManager
        implements Serializable {
    /**
     * String que será utilizada como chave para armazenar relatórios “virtualizados”.
     */
    private static final String VIRTUAL_REPORT = "VIRTUAL_REPORT";
    /**
     * Guarda a instância singleton dessa classe.
     */
    private static ReportManager singleton;
    /**
     * Maps a report type code to a listener class; a new listener instance is created for each
     * load.
     */
    private Map<String, Class<? extends Report.LifeCycleListener>> lifeCycleListeners;
    /**
     * Compiled reports are keyed by the nuRfe BigDecimal, or by the string nuRfe + VIRTUAL_REPORT,
     * so one report can be cached under both keys at once.
     */
    private Map<Object, Report> reports;

    /**
     * Private default constructor.
     */
    private ReportManager() {
        reports = new HashMap<Object, Report>();
        lifeCycleListeners = new HashMap<String, Class<? extends Report.LifeCycleListener>>();
        lifeCycleListeners.put("CC", CartaCobrancaLifeCycleListener.class);
        lifeCycleListeners.put("CE", CopiaEstoqueListener.class);
        lifeCycleListeners.put("BL", BoletoLifeCycleListener.class);
    }

    /**
     * Retorna a instância singleton dessa classe.
     */
    public static synchronized ReportManager getInstance() {
        if (singleton == null) {
            singleton = new ReportManager();
        }
        return singleton;
    }

    /**
     * Retorna o relatório com o número único especificado.
     *
     * @param useVirtualization Armazena o relatório sob a chave de relatório virtualizado.
     * @throws ReportException
     */
    public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, boolean useVirtualization) throws ReportException {
        return getReport(nuRfe, dwfFacade, null, useVirtualization);
    }

    public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade) throws ReportException {
        return getReport(nuRfe, dwfFacade, null);
    }

    public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, String tipoRelatorio) throws ReportException {
      return getReport(nuRfe, dwfFacade, tipoRelatorio, false);
    }

    /**
     * Returns the cached report when its DHALTER matches the database row; otherwise it reloads
     * all files, rebuilds the report and replaces the entry under the chosen key. Any failure goes
     * through ReportException.throwMe.
     */
    public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, String tipoRelatorio, boolean useVirtualization) throws ReportException {
        Report rep = null;
        try {
            // Verifica se o relatório já foi compilado. Se sim, a referência ao
            // mesmo é obtida.
            if (useVirtualization) {
                // Plain keys use BigDecimal equality, which counts scale, so 1 and 1.0 are
                // separate entries.
                rep = reports.get(nuRfe + VIRTUAL_REPORT);
            } else {
              rep = reports.get(nuRfe);
            }
            if (rep != null) {
                rep.setNuRfe(nuRfe);
            }

            // Verifica a data de atualização do relatório. Se não foi alterado,
            // o relatório pré-compilado será utilizado. Do contrário, o
            // relatório será recompilado.
            Collection<?> relatorios = dwfFacade.findByDynamicFinderAsVO(
                 new FinderWrapper("Relatorio", "this.NURFE = ?", new Object[] { nuRfe} ));

            if (relatorios.isEmpty()) {
                throw new ReportException("Não foi possível encontrar o relatório.");
            }
            
            RelatorioVO relatorioVO = (RelatorioVO) ((DynamicVO)relatorios.iterator().next()).wrapInterface(RelatorioVO.class);

            // A null DHALTER can never prove the cached copy current, so such reports are reloaded
            // on every call.
            if ((rep == null) || (relatorioVO.getDHALTER() == null)
                    || (!relatorioVO.getDHALTER().equals(rep.getDhAlter()))) {
                // Obtém todos os arquivos do relatório e os carrega.
                Collection<byte[]> arquivos = new ArrayList<byte[]>();
                Collection<?> lstArquivos = dwfFacade.findByDynamicFinderAsVO(
                         new FinderWrapper("ArquivoRelatorio", "this.NURFE = ?", new Object[] { nuRfe}));
                Iterator<?> ite = lstArquivos.iterator();
                while (ite.hasNext()) {
                    DynamicVO arqRelVO = (DynamicVO) ite.next();
                    // Binary content wins; the text column is read only when no blob is stored,
                    // and is encoded as ISO-8859-1.
                    byte[] conteudo = arqRelVO.asBlob("ARQUIVOBIN");
                    if ((conteudo == null) && (arqRelVO.asClob("ARQUIVO") != null)) {
                        conteudo = String.valueOf(arqRelVO.asClob("ARQUIVO")).getBytes("ISO-8859-1");
                    }
                    arquivos.add(conteudo);
                }
                if (arquivos.isEmpty()) {
                    throw new ReportException("Não há nenhum arquivo cadastrado para o relatório.");
                }

                Class<? extends Report.LifeCycleListener> lifeCycleClass;

                // An explicit tipoRelatorio overrides the stored TIPO; a type with no mapped class
                // loads with no listener.
                lifeCycleClass = lifeCycleListeners.get((tipoRelatorio != null) ? tipoRelatorio : relatorioVO.getTIPO());

                Report.LifeCycleListener listener = (lifeCycleClass != null) ? lifeCycleClass.newInstance() : null;
                rep = Report.load(arquivos, listener);
                rep.setNuRfe(nuRfe);
                rep.setDhAlter(relatorioVO.getDHALTER());
                // Only the first character of FORMATO is kept; a null FORMATO becomes a space.
                rep.setFormat(relatorioVO.getFORMATO() != null ? relatorioVO.getFORMATO().charAt(0) : ' ');
                rep.setDsName(relatorioVO.getDSNAME());

                if (useVirtualization) {
                  reports.put(nuRfe + VIRTUAL_REPORT, rep);
                } else {
                  reports.put(nuRfe, rep);
                }
            }
        } catch (Exception e) {
            ReportException.throwMe(e);
        }
        return rep;
    }

    /**
     * Both the plain and the virtualized entries are dropped, so the next call reloads either
     * form.
     */
    public synchronized void removeReport(BigDecimal codReport) {
        reports.remove(codReport);
        reports.remove(codReport + VIRTUAL_REPORT);
    }
}
