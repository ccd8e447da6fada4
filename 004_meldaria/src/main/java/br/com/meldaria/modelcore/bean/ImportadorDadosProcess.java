/*
 * Runs one data import as a Runnable by passing the fields of an ImportadorDadosBean to
 * ImportadorDadosSPBean.importarArquivo. The bean is kept in a static field, so each new instance
 * replaces the bean seen by every instance and by getBean. processar records import failures on
 * the BackgroundProcess singleton and rethrows only cancellations, and run turns any exception
 * from processar into a registered RuntimeException.
 */
package br.com.meldaria.modelcore.bean;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.ImportadorDadosSPBean;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class ImportadorDadosProcess implements Runnable{
    /**
     * Static, so it is shared by all instances: starting two imports in sequence makes both use
     * the second bean.
     */
    private static ImportadorDadosBean bean;

    public ImportadorDadosProcess(ImportadorDadosBean bean) {
        ImportadorDadosProcess.bean = bean;
    }

    public static ImportadorDadosBean getBean() {
        return bean;
    }

    @Override
    public void run() {
        try {
            processar();
        } catch (Exception e) {
            // The error is registered under "CORE_E06881" and the original exception is attached
            // as its cause before it is thrown out of run.
            RuntimeException r = (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E06881", new RuntimeException());
            r.initCause(e);

            throw r;
        }

    }

    public void processar() throws MGEModelException {
        try {
            if (bean == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06882", new Exception("Erro interno ImportadorDadosBean está nulo!"));
            }

            BackgroundProcess.getInstance().isCanceledProcess();

            try {

                ImportadorDadosSPBean spBean = new ImportadorDadosSPBean();
                spBean.importarArquivo(bean.getFileName(),
                        bean.getIsLogFinal(),
                        bean.getIsAtualizar(),
                        bean.getIsRegras(),
                        bean.getRegraEndereco(),
                        bean.getFileItem(),
                        bean.getUserId()
                );

            } catch (Exception e) {
                e.printStackTrace();
                BackgroundProcess.getInstance().setError(e);
                // Only a CancelProcessException goes on to the outer catch; any other import
                // failure is stored on BackgroundProcess and processar returns normally.
                if (e instanceof CancelProcessException) {
                    throw e;
                }
            }
        } catch (Exception e) {
            // Both the null-bean exception and a rethrown cancellation end up here and are handed
            // to MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        }
    }

}
