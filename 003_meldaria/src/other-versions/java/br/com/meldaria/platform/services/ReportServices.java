/*
 * Prints a stored report to a named printer. set collects the report id, company code, report
 * parameters and printer name. execute calls sendToPrint, which fills the report on a JDBC
 * connection, converts the result to bytes and hands a PrintInfo to PrintManager. The boolean from
 * PrintManager.print is returned to the caller.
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

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class ReportServices implements PlatformService {
	private BigDecimal nuRfe;
	/**
	 * Starts as an empty map, so printing without report.params fills the report with no
	 * parameters.
	 */
	private Map<String, Object> params = Collections.emptyMap();
	private BigDecimal codEmp;
	private String localPrinterName;

	/**
	 * The report is filled on the session's connection, which must stay open until
	 * buildJasperPrint returns. The finally block closes it afterwards, even if conversion or
	 * printing throws.
	 */
	private boolean sendToPrint() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Report modeloImpressao = ReportManager.getInstance().getReport(nuRfe, dwfFacade);
			JasperPrint jasperPrint = modeloImpressao.buildJasperPrint(params, jdbc.getConnection());

			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
			PrintManager printManager = PrintManager.getInstance();
			// The current user's id and name are read at print time and recorded in the print job.
			BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
			String userName = AuthenticationInfo.getCurrent().getName();
			String jobDescription =  jasperPrint.getName();
			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, localPrinterName, jobDescription, 1, userId, userName, codEmp, null);

			return printManager.print(printInfo);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}
	@Override
	public void set(String name, Object value) {
		try {
			if (name.equals("codemp")) {
				this.codEmp = value == null ? null : new BigDecimal(value.toString());
			} else if (name.equals("nurfe")) {
				nuRfe = value == null ? null :  new BigDecimal(value.toString());
			} else if (name.equals("report.params")) {
				// The incoming map is copied rather than kept, so later changes by the caller do
				// not reach the report.
				Map<String, Object> m = (Map<String, Object>) value;
				if(m != null) {
					params = new HashMap<String, Object>();
					Iterator<Map.Entry<String, Object>> ite = m.entrySet().iterator();
					while(ite.hasNext()) {
						Map.Entry<String, Object> entry = ite.next();
						Object o = entry.getValue();
						// Every Number is rebuilt as BigDecimal from its text, for example Integer
						// 3 becomes 3 and Double 1.5 becomes 1.5. Other values are copied
						// unchanged.
						if (o instanceof Number) {
							o = new BigDecimal(o.toString());
						}
						params.put(entry.getKey(), o);
					}
				} else {
					// A null map resets the parameters to empty instead of leaving the previous
					// ones.
					params = Collections.emptyMap();
				}
			}
			else if (name.equals("printer.name")) {
				localPrinterName = value == null ? null : value.toString();
			}
			else {
				throw new IllegalArgumentException(
						"Argumento não suportado por este serviço: " + name);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	@Override
	public Object execute() throws Exception {
		return sendToPrint();
	}
}
