/*
 * Keeps one process-wide cache of loaded Report objects keyed by report number, with separate
 * entries per loading mode. Every getReport call still reads the Relatorio record. It reloads the
 * files from ArquivoRelatorio when nothing is cached or the record's DHALTER differs from the
 * cached one. A lifecycle listener class is picked by report type code and a new instance is
 * created on each load. Every public method synchronizes on the single instance, so loads run one
 * at a time.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.modelcore.util.Report.LifeCycleListener;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Mantém os relatórios carregados em memória para evitar ir ao repositório
 * todas as vezes afim de obtê-lo.
 *
 */
public class ReportManager implements Serializable
{
	/**
	 * Key suffixes join by string concatenation: report 12 caches as "12VIRTUAL_REPORT" when
	 * virtualized and as "12VIRTUAL_REPORTJ" with the JASPER char appended.
	 */
	private static final String VIRTUAL_REPORT = "VIRTUAL_REPORT";
    
    private static final char JASPER = 'J';
    
	private static ReportManager singleton;
	
	/**
	 * Keys mix types: plain mode uses the BigDecimal itself, whose equals is scale-sensitive, so
	 * 12 and 12.0 are separate entries; the other modes use Strings.
	 */
	private Map<Object, Report> reports;
	
	/**
	 * A type code absent from this map loads the report with a null listener.
	 */
	private Map<String, Class<? extends LifeCycleListener>> lifeCycleListeners;
	
	private ReportManager()
	{
		this.reports = new HashMap<Object, Report>();
		this.lifeCycleListeners = new HashMap<String, Class<? extends LifeCycleListener>>();
		// Registered once in the private constructor; adding a report type means adding an entry
		// here.
		this.lifeCycleListeners.put("CC", CartaCobrancaLifeCycleListener.class);
		this.lifeCycleListeners.put("CE", CopiaEstoqueListener.class);
		this.lifeCycleListeners.put("BL", BoletoLifeCycleListener.class);
	}
	
	public synchronized static ReportManager getInstance()
	{
		if (singleton == null)
		{
			singleton = new ReportManager();
		}
		return singleton;
	}
	
	/**
	 * Passes a null type, so the listener is chosen from the record's TIPO.
	 */
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, boolean useVirtualization) throws ReportException
	{
		return this.getReport(nuRfe, dwfFacade, null, useVirtualization, false);
	}
	
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade) throws ReportException
	{
		return this.getReport(nuRfe, dwfFacade, null);
	}
	
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, String tipoRelatorio) throws ReportException
	{
		return this.getReport(nuRfe, dwfFacade, tipoRelatorio, false, false);
	}
	
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, boolean useVirtualization, boolean isElectron	 ) throws ReportException
	{
		return this.getReport(nuRfe, dwfFacade, null, useVirtualization, isElectron);
	}
	
	/**
	 * The lookup checks useVirtualization first and only then isElectron; storing below checks
	 * isElectron first.
	 */
	public synchronized Report getReport(BigDecimal nuRfe, EntityFacade dwfFacade, String tipoRelatorio, boolean useVirtualization, boolean isElectron) throws ReportException
	{
		Report rep = null;
		try
		{
			if(useVirtualization)
			{
				if(isElectron) {
					rep = this.reports.get(nuRfe + VIRTUAL_REPORT + JASPER);
				} else {
					rep = this.reports.get(nuRfe + VIRTUAL_REPORT);
				}
			}
			else
			{
				rep = this.reports.get(nuRfe);
			}
	
			if (rep != null)
			{
				rep.setNuRfe(nuRfe);
			}
			
			// Runs even on a cache hit, so a deleted record raises an error although a Report is
			// still cached.
			Collection<?> relatorios = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Relatorio", "this.NURFE = ?", new Object[] {nuRfe}));
			if (relatorios.isEmpty())
			{
				throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E01211", new ReportException("Não foi possível encontrar o relatório."));
			}
			RelatorioVO relatorioVO = (RelatorioVO) ((DynamicVO) relatorios.iterator().next()).wrapInterface(RelatorioVO.class);
			
			// A null DHALTER never equals the cached value, so such a report is reloaded on every
			// call.
			if (rep == null || relatorioVO.getDHALTER() == null || !relatorioVO.getDHALTER().equals(rep.getDhAlter()))
			{
				Collection<byte[]> arquivos = new ArrayList<byte[]>();
						
				Collection<?> lstArquivos =  dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ArquivoRelatorio", "this.NURFE = ?", new Object[] {nuRfe}));
				Iterator<?> ite = lstArquivos.iterator();
				while (ite.hasNext()) 
				{
					DynamicVO arqRelVO = (DynamicVO) ite.next();
					byte[] conteudo = arqRelVO.asBlob("ARQUIVOBIN");
					// The binary column is preferred; otherwise the CLOB text is taken as
					// ISO-8859-1 bytes, and a row with neither adds a null entry that still counts
					// as non-empty below.
					if (conteudo == null && arqRelVO.asClob("ARQUIVO") != null) {
						conteudo = String.valueOf(arqRelVO.asClob("ARQUIVO")).getBytes("ISO-8859-1");
					}
					arquivos.add(conteudo);
				}
								
				if (arquivos.isEmpty())
				{
					throw (ReportException) SKError.registry(TSLevel.ERROR, "CORE_E01212", new ReportException("Não há nenhum arquivo cadastrado para o relatório."));
				}
				
				// An explicit tipoRelatorio overrides the type stored on the record.
				Class<? extends LifeCycleListener> lifeCycleClass = this.lifeCycleListeners.get(tipoRelatorio != null ? tipoRelatorio : relatorioVO.getTIPO());
				LifeCycleListener listener = lifeCycleClass != null ? lifeCycleClass.newInstance() : null;
				
				rep = Report.load(arquivos, listener);
				rep.setNuRfe(nuRfe);
				rep.setDhAlter(relatorioVO.getDHALTER());
				// A null FORMATO becomes a space, while an empty string makes charAt throw, which
				// ends in the catch below.
				rep.setFormat(relatorioVO.getFORMATO() != null ? relatorioVO.getFORMATO().charAt(0) : ' ');
				rep.setDsName(relatorioVO.getDSNAME());
				
				if(isElectron) {
					rep.setDesactiveLazyParamOfImages(true);
					this.reports.put(nuRfe + VIRTUAL_REPORT + JASPER, rep);
				} else if(useVirtualization) {
					this.reports.put(nuRfe + VIRTUAL_REPORT, rep);
				} else {
					this.reports.put(nuRfe, rep);
				}
			}
		}
		catch (Exception e)
		{
			// Every exception, including the registered ReportExceptions above, is passed to
			// ReportException.throwMe.
			ReportException.throwMe(e);
		}
		return rep;
	}
	
	/**
	 * Clears all three mode keys; the plain key matches only a BigDecimal of the same scale.
	 */
	public synchronized void removeReport(BigDecimal codReport)
	{
		this.reports.remove(codReport);
		this.reports.remove(codReport + VIRTUAL_REPORT);
		this.reports.remove(codReport + VIRTUAL_REPORT + JASPER);
	}
}
