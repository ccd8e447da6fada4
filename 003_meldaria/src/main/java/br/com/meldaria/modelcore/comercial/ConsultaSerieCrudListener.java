/*
 * Enriches each loaded series record with five computed columns and writes them into the XML that
 * the CRUD service returns. Before a record loads, beforeLoadRecord opens a session and fills the
 * record: it takes the newest HistoricoSerie entry for the series, product and note as the status
 * and status date. It also reads the note item's origin local and that local's description, and
 * looks for a note item that reserves the series. interceptMetadataFields declares those columns
 * and switches on positional naming. interceptEntitiesElement then appends their values as text,
 * using empty strings for nulls.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.jdom.Element;


public class ConsultaSerieCrudListener extends CRUDServiceListenerAdapter {

	private EntityFacade dwfEntityFacade = null;
	/**
	 * Set by interceptMetadataFields and read by interceptEntitiesElement; while it is false,
	 * value elements are named after the column instead of by position.
	 */
	private boolean useMetadata;
	/**
	 * The computed columns, in the order they are appended to both the metadata and each entity
	 * element, so that the positions line up.
	 */
	private String[] columns;
	private static SimpleDateFormat DDMMYYYY_HHMMSS;
	
	public ConsultaSerieCrudListener() {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		columns = new String[] { "STATUS", "DATASTATUS", "LOCAL", "DESCRLOCAL", "NUNOTARESERVA" };
	}

	@Override
	public void beforeLoadRecord(DynamicVO serieVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {			
			hnd = JapeSession.open();
			
			// Enabled before the setProperty calls below so the VO accepts the computed columns.
			serieVO.setAceptTransientProperties(true);

			FinderWrapper finderWrapper;
			Collection<DynamicVO> historicoSeries;
			
			finderWrapper = new FinderWrapper("HistoricoSerie", "this.SERIE = ? AND this.CODPROD = ? AND this.NUNOTA = ?", new Object[] { serieVO.asString("SERIE"), serieVO.asBigDecimal("CODPROD"), serieVO.asBigDecimal("NUNOTA") });
			
			// Newest change first, so the first element taken below is the current status and its
			// DHALTER becomes DATASTATUS.
			finderWrapper.setOrderBy("this.DHALTER DESC");
			historicoSeries = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);		 
			
			if (!historicoSeries.isEmpty()) {
				
				DynamicVO historicoSerieVO = historicoSeries.iterator().next();
				serieVO.setProperty("STATUS", historicoSerieVO.asString("STATUS"));
				serieVO.setProperty("DATASTATUS", historicoSerieVO.asTimestamp("DHALTER"));				
			}			
			else {
				serieVO.setProperty("STATUS", null);
				serieVO.setProperty("DATASTATUS", null);
			}
		
			DynamicVO itemNotaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA") });			
			serieVO.setProperty("LOCAL", itemNotaVO.asBigDecimal("CODLOCALORIG"));	
			
			DynamicVO localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemNotaVO.asBigDecimal("CODLOCALORIG"));
			serieVO.setProperty("DESCRLOCAL", localVO.asString("DESCRLOCAL"));
			
			// Only the first item whose NRSERIERESERVA equals this series is used as the
			// reservation note; if none is found, NUNOTARESERVA is left null.
			Collection itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NRSERIERESERVA = ?", new Object[] { serieVO.asString("SERIE") }));
			
			if (!itensNota.isEmpty()) {		
				PersistentLocalEntity itemReservaPLE = (PersistentLocalEntity) itensNota.iterator().next();
				DynamicVO itemReservaVO = (DynamicVO) itemReservaPLE.getValueObject();
				serieVO.setProperty("NUNOTARESERVA", itemReservaVO.asBigDecimal("NUNOTA"));
			}
			else {
				serieVO.setProperty("NUNOTARESERVA", null);
			}	
				
		} 
		catch (Exception e) {
			// Any failure is rethrown through MGEModelException, and the session opened above is
			// closed in finally either way.
			MGEModelException.throwMe(e);			
		}
		finally {
			JapeSession.close(hnd);			
		}
	}
	
	@Override
	public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {
		if (columns != null && columns.length > 0) {
			for (String fieldName : columns) {
				Element fieldMetadataElem = new Element("field");
				fieldMetadataElem.setAttribute("name", fieldName);
				fieldsMetadataElem.addContent(fieldMetadataElem);
			}
		}
		useMetadata = true;
	}
	
	@Override
	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {

		if (columns != null && columns.length > 0) {
						
			for (String fieldName : columns) {
				if (StringUtils.getEmptyAsNull(fieldName) != null) {
					EscapedCharsElement campoElem = null;
					
					// With metadata, names are positional: if the entity element already holds 7
					// children, STATUS becomes f7 and DATASTATUS becomes f8.
					if (useMetadata)
						campoElem = new EscapedCharsElement("f" + entityElem.getChildren().size());
					else
						campoElem = new EscapedCharsElement(fieldName);
					
					if("DATASTATUS".equals(fieldName)) {
						Timestamp value = vo.asTimestamp("DATASTATUS"); 
						campoElem.addContent(value == null ? "" : DDMMYYYY_HHMMSS.format(value));
					}
					else {
						campoElem.addContent(vo.getProperty(fieldName) == null ? "" : vo.getProperty(fieldName).toString());
					}
					
					entityElem.addContent(campoElem);
				}
			}
		}

	} 
}
