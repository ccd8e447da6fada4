package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.modelcore.comercial.util.print.repository.PrintServerParametersRepository;

public class PrintServiceLogger {
	private static PrintServiceLogger instance;
	private PrintServerParametersRepository parametersRepository = new PrintServerParametersRepository();
	
	private PrintServiceLogger() { }
	
	/**
	 * The single instance is created lazily on the first call.
	 */
	public static PrintServiceLogger getInstance() {
		if (instance == null) {
			instance = new PrintServiceLogger();
		}
		
		return instance;
	}
	
	/**
	 * Realiza um simples "println" no Stream de saída do sistema.
	 */
	public void log(String message) {
		// The log parameter is queried on every call, and nothing is printed while it is inactive.
		if (parametersRepository.isActiveLog()) {
			System.out.println(message);
		}
	}
	
	/**
	 * Realiza um simples "println" no Stream de saída do sistema
	 * e também escreve o stack trace de uma exceção.
	 */
	public void log(String message, Exception e) {
		if (parametersRepository.isActiveLog()) {
			System.out.println(message);
			e.printStackTrace();			
		}
	}
}
