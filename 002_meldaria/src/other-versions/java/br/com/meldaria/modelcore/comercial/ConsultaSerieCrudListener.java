/*
 * Adds five computed columns to each serial-number record shown by a CRUD service: the latest
 * status and its change time from the serial history, the source location and its description from
 * the note item, and the note that reserves the serial. beforeLoadRecord sets these as properties
 * on the record, interceptMetadataFields declares them in the field metadata, and
 * interceptEntitiesElement writes their values into each record's XML. Once metadata has been
 * intercepted, values are written under positional names instead of field names, so the metadata
 * call must come first for the names to match.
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

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	private boolean useMetadata;
	/**
	 * Shared by all instances and reassigned by each constructor; it formats DATASTATUS.
	 */
	private static SimpleDateFormat DDMMYYYY_HHMMSS;
	
	/**
	 * The computed columns, in the order they are declared and written.
	 */
	private String[] columns = {"STATUS","DATASTATUS","LOCAL","DESCRLOCAL","NUNOTARESERVA"};
	
	public ConsultaSerieCrudListener() {
		DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}
	
	@Override
	public void beforeLoadRecord(DynamicVO serieVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			serieVO.setAceptTransientProperties(true);
			FinderWrapper finderWrapper = new FinderWrapper("HistoricoSerie", "this.SERIE = ? AND this.CODPROD = ? AND this.NUNOTA = ?", new Object[]{serieVO.asString("SERIE"), serieVO.asBigDecimal("CODPROD"), serieVO.asBigDecimal("NUNOTA")});
			// Newest history entry first, so the first result gives the current status.
			finderWrapper.setOrderBy("this.DHALTER DESC");
			Collection<DynamicVO> historicoSeries = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
			if (!historicoSeries.isEmpty()) {
				DynamicVO historicoSerieVO = historicoSeries.iterator().next();
				
				serieVO.setProperty("STATUS", historicoSerieVO.asString("STATUS"));
				serieVO.setProperty("DATASTATUS", historicoSerieVO.asTimestamp("DHALTER"));
			} else {
				serieVO.setProperty("STATUS", null);
				serieVO.setProperty("DATASTATUS", null);
			}
			
			DynamicVO itemNotaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA")});
			
			serieVO.setProperty("LOCAL", itemNotaVO.asBigDecimal("CODLOCALORIG"));
			
			DynamicVO localVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemNotaVO.asBigDecimal("CODLOCALORIG"));
			
			serieVO.setProperty("DESCRLOCAL", localVO.asString("DESCRLOCAL"));
			
			// Any item on any note that reserves this serial; when several exist, only the first
			// one returned is reported.
			Collection itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NRSERIERESERVA = ?", new Object[]{serieVO.asString("SERIE")}));
			
			if (!itensNota.isEmpty()){
				DynamicVO itemReservaVO = (DynamicVO)((PersistentLocalEntity)itensNota.iterator().next()).getValueObject();
				
				serieVO.setProperty("NUNOTARESERVA", itemReservaVO.asBigDecimal("NUNOTA"));
			} else {
				serieVO.setProperty("NUNOTARESERVA", null);
			}
			
			
		} catch (Exception e) {
			// Errors are rethrown as model exceptions, and the session is closed in every case.
			MGEModelException.throwMe(e);
		} finally {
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
		this.useMetadata = true;
	}
	
	@Override
	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
		if (columns != null && columns.length > 0) {
			for (String fieldName : columns) {
				if (StringUtils.getEmptyAsNull(fieldName) != null) {
					EscapedCharsElement campoElem = null;
					if (this.useMetadata) {
						// The positional name comes from the current child count: with 3 children
						// already present, STATUS becomes f3 and DATASTATUS f4.
						campoElem = new EscapedCharsElement("f" + entityElem.getChildren().size());
					} else {
						campoElem = new EscapedCharsElement(fieldName);
					}
					
					if ("DATASTATUS".equals(fieldName)) {
						Timestamp value = vo.asTimestamp("DATASTATUS");
						// Null timestamps and null values become empty text rather than being left
						// out, so every column gets an element.
						campoElem.addContent(value == null ? "" : DDMMYYYY_HHMMSS.format(value));
					} else {
						campoElem.addContent(vo.getProperty(fieldName) == null ? "" : vo.getProperty(fieldName).toString());
					}
					
					entityElem.addContent(campoElem);
	 			}
			}
		}
	}

}
