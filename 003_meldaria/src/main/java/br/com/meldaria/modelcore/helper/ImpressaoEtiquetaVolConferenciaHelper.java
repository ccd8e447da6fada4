/*
 * Prints volume labels for one conference record. A caller loads the record with setConf,
 * optionally sets the print type and the packed and unpacked order ranges, and then calls
 * imprimir. imprimir opens a JDBC session, loads the label report named by the conference
 * configuration, fills it with the record's keys and the expanded order numbers, converts the
 * result to bytes and sends it to the PrintManager; the session is closed in every case. A private
 * path stores a serialized JasperPrint as an "Anexo" entity, creating it or updating the existing
 * one with the same key.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

public class ImpressaoEtiquetaVolConferenciaHelper {
	private EntityFacade dwfEntityFacade;
	private DynamicVO conferenciaVO;
	/**
	 * Starts empty; hasImpressoesPendentes and getImpressoesSolicitadasElement both read this
	 * list.
	 */
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	private ReportManager reportManager;
	
	private String tipoImpressao = null;
	
	/**
	 * imprimir never compares tipoImpressao against these codes; it forwards whatever string was
	 * set as P_TIPOIMPRESSAO.
	 */
	public static final String IMPRIMIR_EMBALADOS = "E";
	public static final String IMPRIMIR_NAOEMBALADOS = "N";	
	public static final String REIMPRIMIR = "R";
	
	/**
	 * A range counts only when both ends are non-null and their int values are above zero;
	 * otherwise imprimir ignores it.
	 */
	private BigDecimal ordemIniEmb = null;
	private BigDecimal ordemFimEmb = null;
	private BigDecimal ordemIniNEmb = null;
	private BigDecimal ordemFimNEmb = null;

	public ImpressaoEtiquetaVolConferenciaHelper() throws Exception {
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();
        this.reportManager = ReportManager.getInstance();
	}

	public Element getImpressoesSolicitadasElement() {
		return ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
	}

	public boolean hasImpressoesPendentes() {
		return !this.impressoesSolicitadas.isEmpty();
	}

	public void imprimir() throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Follows the chain conference header, note header, operation type, conference
			// configuration to reach the label settings.
			DynamicVO configConfVO = conferenciaVO.asDymamicVO("CabecalhoNota.TipoOperacao.ConfiguracaoConferencia");
			BigDecimal nurfeEtiqueta = configConfVO.asBigDecimal("NURFEETIQ");
			// Without a report number no label layout can be loaded, so the method stops with a
			// user-facing message before building anything.
			if (nurfeEtiqueta == null) {
				throw new Exception("O campo 'NURFEETIQ' da configuração da conferência não está corretamente preenchido!");
			}
			Report etiquetaVolumeConf = reportManager.getReport(nurfeEtiqueta, this.dwfEntityFacade);

			// Stays zero when no service context is active, so PCODUSULOGADO and the print job
			// always get a number.
			BigDecimal codUsoLogado = BigDecimal.ZERO;
			if (ServiceContext.getCurrent() != null)
				codUsoLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
			
			Map<String, Object> etiquetaVolumeParams = new HashMap<String, Object>();
			etiquetaVolumeParams.put("P_NUCONF", this.conferenciaVO.asBigDecimal("NUCONF"));
			etiquetaVolumeParams.put("P_NUNOTA", this.conferenciaVO.asBigDecimal("NUNOTAORIG"));
			etiquetaVolumeParams.put("P_TIPOIMPRESSAO", tipoImpressao);
			etiquetaVolumeParams.put("PDIR_MODELO", (String)MGECoreParameter.getParameter("os.diretorio.modelos"));
			etiquetaVolumeParams.put("PCODUSULOGADO", codUsoLogado);
			
			// Expands both ranges into one list. For example, packed 3 to 5 and unpacked 8 to 8
			// gives 3, 4, 5, 8. The loops advance the ordemIniEmb and ordemIniNEmb fields
			// themselves, so after the call each start equals its end. Bounds are compared by
			// intValue, so fractions are truncated. An end below the start adds only the start.
			Collection colOrdemEmb =  new ArrayList<BigDecimal>();
			if (ordemIniEmb != null && ordemIniEmb.intValue()>0 && ordemFimEmb != null && ordemFimEmb.intValue()>0) {
				colOrdemEmb.add(ordemIniEmb);
				while (ordemFimEmb.intValue()>ordemIniEmb.intValue()) {
					ordemIniEmb = ordemIniEmb.add(BigDecimal.ONE);
					colOrdemEmb.add(ordemIniEmb);
				}
			}
			if (ordemIniNEmb != null && ordemIniNEmb.intValue()>0 && ordemFimNEmb != null && ordemFimNEmb.intValue()>0) {
				colOrdemEmb.add(ordemIniNEmb);
				while (ordemFimNEmb.intValue()>ordemIniNEmb.intValue()) {
					ordemIniNEmb = ordemIniNEmb.add(BigDecimal.ONE);
					colOrdemEmb.add(ordemIniNEmb);
				}
			}	
			
			// P_ORDEMB is always set: a comma-separated list of the order numbers, or the literal
			// "0" when no range was valid.
			if (colOrdemEmb.size()>0)
				etiquetaVolumeParams.put("P_ORDEMB", StringUtils.getCollectionCommaSeparated(colOrdemEmb));
			else
				etiquetaVolumeParams.put("P_ORDEMB", "0");
			
			JasperPrint jasperPrint = etiquetaVolumeConf.buildJasperPrint(etiquetaVolumeParams, jdbc.getConnection());

			// An empty or missing result aborts here, so nothing is sent to the printer.
			if (jasperPrint == null || jasperPrint.getPages().size() <= 0)
				throw new Exception("Impressão de etiquetas cancelada.\nNenhuma página a apresentar. Verifique o filtro e tente novamente.");

			// This name is also used as the job description passed to PrintInfo.
			jasperPrint.setName("etiquetas_volConf");
			byte[] conteudoExportado = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);


			PrintInfo printInfo;
			PrintManager printManager = PrintManager.getInstance();
			// The user name comes from AuthenticationInfo.getCurrent, while the user ID came from
			// ServiceContext, so the two can come from different sources.
			String userName = AuthenticationInfo.getCurrent().getName();
			BigDecimal codEmp = conferenciaVO.asBigDecimal("CabecalhoNota.CODEMP") ;
			// Defaults to one copy. When IMPETIQVOL is "S", the copy count becomes QTDVOL, and a
			// null QTDVOL becomes 0.
			int copies = 1;
			if ("S".equals(configConfVO.asString("IMPETIQVOL"))) {
				copies = BigDecimalUtil.getValueOrZero(conferenciaVO.asBigDecimal("QTDVOL")).intValue();
			}
			String jobDescription = jasperPrint.getName();

			printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, "XPRINT_ETIQUETA_CONF", jobDescription, copies, codUsoLogado, userName, codEmp, null);
			printManager.print(printInfo);
		} finally {
			// Runs even when filling or printing throws, so the session opened above never stays
			// open.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Looks up "Anexo" by CODATA, DESCRICAO and TIPO from the request. With no match it creates a
	 * new entity; otherwise it overwrites the first match's fields and writes them back.
	 */
	@SuppressWarnings("rawtypes")
	private void salvarAnexo(ImpressaoSolicitada impressaoSolicitada, JasperPrint jasperPrint) throws Exception, PersistenceException {
		
		Object[] anexoPk = { impressaoSolicitada.getCodAta(), impressaoSolicitada.getDescricao(), impressaoSolicitada.getTipo() };
		String where = "this.CODATA = ? AND this.DESCRICAO = ? AND this.TIPO = ?";
		FinderWrapper finder = new FinderWrapper("Anexo", where , anexoPk);
		Collection<PersistentLocalEntity> result = (Collection<PersistentLocalEntity>)this.dwfEntityFacade.findByDynamicFinder(finder);
		
		if (result == null || result.isEmpty()) {
			DynamicVO anexoVO = (DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
			setAnexoVOProperties(impressaoSolicitada, jasperPrint, anexoVO);
			this.dwfEntityFacade.createEntity("Anexo", (EntityVO)anexoVO);
		}
		else {
			// Entidade já existe. Atualiza os campos
			PersistentLocalEntity anexoEntity = result.iterator().next();
			DynamicVO anexoVO = (DynamicVO)anexoEntity.getValueObject();
			setAnexoVOProperties(impressaoSolicitada, jasperPrint, anexoVO);
			anexoEntity.setValueObject((EntityVO)anexoVO);
		}
		
	}

	/**
	 * Stores the JasperPrint in serialized form in CONTEUDO and the requested printer in ARQUIVO,
	 * and stamps the current time and the logged user's ID.
	 */
	private void setAnexoVOProperties(ImpressaoSolicitada impressaoSolicitada, JasperPrint jasperPrint, DynamicVO anexoVO) throws IOException {
		byte[] serializedJasper = ObjectSerializer.getByteArray(jasperPrint);
		
		anexoVO.setProperty("CONTEUDO", serializedJasper);
		anexoVO.setProperty("TIPO", impressaoSolicitada.getTipo());
		anexoVO.setProperty("CODATA", impressaoSolicitada.getCodAta());
		anexoVO.setProperty("DESCRICAO", impressaoSolicitada.getDescricao());
		anexoVO.setProperty("ARQUIVO", impressaoSolicitada.getImpressora());
		anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
	}

	/**
	 * Must run before imprimir, which reads conferenciaVO without checking it for null.
	 */
	public void setConf(BigDecimal nuConf) throws Exception {
		this.conferenciaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoConferencia", new Object[] { nuConf });
	}

	public void setTipoImpressao(String tipoimpressao){
		this.tipoImpressao = tipoimpressao;
	}
		
	public void setOrdemIniEmb(BigDecimal ordemIniEmb) {
		this.ordemIniEmb = ordemIniEmb;
	}
	
	public void setOrdemFimEmb(BigDecimal ordemFimEmb) {
		this.ordemFimEmb = ordemFimEmb;
	}
	
	public void setOrdemIniNEmb(BigDecimal ordemIniNEmb) {
		this.ordemIniNEmb = ordemIniNEmb;
	}
	
	public void setOrdemFimNEmb(BigDecimal ordemFimNEmb) {
		this.ordemFimNEmb = ordemFimNEmb;
	}

}
