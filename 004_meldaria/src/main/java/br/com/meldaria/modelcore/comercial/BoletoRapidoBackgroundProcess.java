/*
 * Runs one quick boleto registration as a background task. run() passes one shared list to
 * BoletoRapidoProcess: the first call fills it with the boletos loaded for the bean's NUFINs and
 * the second sends them, so the calls must keep this order.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.facades.BoletoSPBean;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.ws.ServiceCanceledException;

import java.util.ArrayList;
import java.util.List;

public class BoletoRapidoBackgroundProcess implements Runnable {
	
	private final BoletoSPBean.BoletoSCBean bean;
	private final BoletoRapidoProcess boletoRapidoProcess;

	public BoletoRapidoBackgroundProcess(BoletoSPBean.BoletoSCBean bean) {
		this.bean = bean;
		this.boletoRapidoProcess = new BoletoRapidoProcess(this.bean);
	}

	@Override
	public void run() {
		try {
			List<ApiBancosHelper.ApiBoleto> boletosEnviarMS = new ArrayList<>();
			this.boletoRapidoProcess.processaBoletosHBA(boletosEnviarMS);
			this.boletoRapidoProcess.processaBoletosMS(boletosEnviarMS);
		} catch (Exception e) {
			// Cancellation is rethrown unchanged; any other failure is stored as the background
			// process error.
			if (e instanceof ServiceCanceledException) {			
			throw (ServiceCanceledException) e;
			}
		try {
				BackgroundProcess.getInstance().setError(e);
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}	
}
