/*
 * Runs NCM validation as a Runnable: it builds an NcmProcess from the bean, executes it, and
 * reports either a finished message or the raised exception through the current BackgroundProcess.
 */
package br.com.meldaria.modelcore.ncm;

import br.com.meldaria.modelcore.util.BackgroundProcess;

public class NcmBackgroundProcess implements Runnable {

	private final NcmProcess process;

	public NcmBackgroundProcess(NcmBean bean) {
		this.process = new NcmProcess(bean);

	}

	@Override
	public void run() {
		try {
			process.execute();
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult("Validação do NCM finalizado!");
		} catch (Exception e) {
			try {
				BackgroundProcess.getInstance().setError(e);
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

}
