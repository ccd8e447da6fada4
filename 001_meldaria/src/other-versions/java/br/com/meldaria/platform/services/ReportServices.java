/*
 * Prints a stored report. set collects the report number, company code, report parameters and
 * printer name. execute builds the report over an open JDBC session, converts it to bytes and
 * hands it to the print manager with the current user's ID and name, and the manager's boolean is
 * its result. Argument names must match exactly, case included.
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

public class ReportServices implements PlatformService{

	private BigDecimal nuRfe;
	/**
	 * Starts as the immutable empty map, so the report is built with no parameters when
	 * report.params is never set or is set to null.
	 */
	private Map<String, Object> params = Collections.EMPTY_MAP;
	private BigDecimal codEmp;
	private String localPrinterName;

	/**
	 * Gera o relatório configurado e o envia para a impressora informada.
	 */
	private boolean sendToPrint() throws Exception{
		JdbcWrapper jdbc = null;
		try{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Report modeloImpressao = ReportManager.getInstance().getReport(this.nuRfe,dwfFacade);
			// The report is filled through the session's connection, so this must run after
			// openSession and before the finally block closes it.
			JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(this.params,jdbc.getConnection());
			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint,byte[].class);
			PrintManager printManager = PrintManager.getInstance();
			BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
			String userName = AuthenticationInfo.getCurrent().getName();
			String jobDescription = jasperPrint.getName();
			int returnCount = 1;
			// The job is tagged as a Jasper report with a count of 1, the JasperPrint's name as
			// its description, and the company code and printer name from set, either of which is
			// null if never set.
			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, localPrinterName, jobDescription, returnCount, userId, userName, codEmp, null);
			return printManager.print(printInfo);
		}
		finally{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Configura o argumento informado que deve ser passado para a execucao desta aplicacao.
	 *
	 * @param name o nome do argumento
	 * @param value o valor do argumento
	 */
	@Override
	public void set(String name, Object value){
		try{
			// Names are compared with equals, so "CODEMP" is rejected. Any failure, including that
			// rejection or a non-Map value for report.params, is rethrown as an
			// IllegalStateException under CORE_E03796.
			if(name.equals("codemp")){
				this.codEmp = (value == null ? null : new BigDecimal(value.toString()));
			}else if(name.equals("nurfe")){
				this.nuRfe = (value == null ? null : new BigDecimal(value.toString()));
			}else if(name.equals("report.params")){
				Map<String, Object> m = (Map<String, Object>)value;
				if(m != null){
					// A fresh map is filled, so later changes to the caller's map do not reach the
					// stored parameters.
					this.params = new HashMap<String, Object>();
					Iterator<Map.Entry<String, Object>> ite = m.entrySet().iterator();
					while(ite.hasNext()){
						Map.Entry<String, Object> entry = ite.next();
						Object o = entry.getValue();
						// Numbers are normalized through their text form: Integer 3 becomes
						// BigDecimal 3 and Double 2.5 becomes 2.5, while other values are kept as
						// given.
						if(o instanceof Number){
							o = new BigDecimal(o.toString());
						}
						this.params.put(entry.getKey(), o);
					}
				}else{
					this.params = Collections.EMPTY_MAP;
				}
			}
			else if(name.equals("printer.name")){
				this.localPrinterName = (value == null ? null : value.toString());
			}
			else{
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03797", new IllegalArgumentException("Argumento não suportado por este serviço: " + name));
			}
		}catch(Exception e){
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03796", new IllegalStateException(e));
		}
	}

	@Override
	public Object execute() throws Exception{
		return sendToPrint();
	}
}
