/*
 * Runs a legacy import off the request thread. The constructor stores the request bean in a static
 * field, so every instance and the static getBean share whichever bean was passed last. run
 * delegates to processar and rethrows any checked failure as an unchecked exception with the
 * original as its cause. processar hands the bean's fields to
 * LegacyGenericoImportacaoSPBean.importarArquivo. It records failures on the BackgroundProcess
 * singleton and lets only cancellations escape, through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.bean;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.facades.LegacyGenericoImportacaoSPBean;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.CancelProcessException;

public class LegacyGenericoImportacaoProcess implements Runnable {

	/**
	 * Static, so a second constructor call replaces the bean seen by an instance built earlier.
	 */
	private static LegacyGenericoImportacaoBean bean;

	public LegacyGenericoImportacaoProcess(LegacyGenericoImportacaoBean bean) {
		LegacyGenericoImportacaoProcess.bean = bean;
	}

	public static LegacyGenericoImportacaoBean getBean() {
		return bean;
	}

	@Override
	public void run() {
		try {
			processar();
		} catch (Exception e) {
			RuntimeException r = new RuntimeException();
			r.initCause(e);

			throw r;
		}
	}

	public void processar() throws Exception {
		try {
			if (bean == null) {
				throw new Exception("Erro interno LegacyGenericoImportacaoBean está nulo!");
			}

			BackgroundProcess.getInstance().isCanceledProcess();

			try {

				LegacyGenericoImportacaoSPBean spBean = new LegacyGenericoImportacaoSPBean();
				spBean.importarArquivo(bean.getFileName(), bean.getIsLogFinal(), bean.getIsAtualizar(), bean.getIsRegras(), bean.getFileItem(), bean.getUserId());

			} catch (Exception e) {
				e.printStackTrace();
				BackgroundProcess.getInstance().setError(e);

				// Other import errors end here after being logged and recorded, so processar
				// returns normally for them.
				if (e instanceof CancelProcessException) {
					throw e;
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

}
