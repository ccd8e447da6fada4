/*
 * Handles report-file records. Before insert and update, while ASDXFev is on, processContent has
 * UnsafeObjectsSearcher process the report id NURFE and logs under [CB-RFA] when isUnsafe answers
 * true. Nothing is thrown, so the write proceeds either way. After a record loads, if NOME
 * contains .JRXML and the record is not found in the installation history, the ireport.definition
 * property is stripped from the JRXML in ARQUIVOBIN. The loaded value object is then updated in
 * place.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.util.ACHelper;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.cranberry.project.ASDXFev;
import org.cranberry.project.UnsafeObjectsSearcher;

public class ArquivoRelatorioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {		
		processContent(event, "beforeInsert");
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		processContent(event, "beforeUpdate");
	}

	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		//Remove a propriedade ireport.definition dos jrxml que nao constam no historico de instalacao
		String pkReg = "PK["+vo.asBigDecimal(("NURFE"))
				+","
				+ vo.asBigDecimal(("SEQUENCIA"))
		+"]";
		try {
			// The extension test is case-insensitive. Any failure, including XML parsing, is
			// printed and leaves the blob as loaded.
			if (StringUtils.trim(vo.asString("NOME")).toUpperCase().contains(".JRXML")) { //Logica apenas em arquivos jrxml
				if(!MeldariaStoreHelper.verificarHistoricoInstalacao(pkReg,"ArquivoRelatorio")){ // Relatorio nao é de atualizacao
					byte[] conteudo = vo.asBlob("ARQUIVOBIN");
					if (conteudo != null) {
						JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(conteudo));
						design.setProperty("ireport.definition", null);
						// The design is written back as UTF-8 XML text and stored as UTF-8 bytes,
						// replacing the loaded content.
						conteudo = JRXmlWriter.writeReport(design, "UTF-8").getBytes("UTF-8");
						vo.setProperty("ARQUIVOBIN", conteudo);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void processContent(PersistenceEvent event, String caller) {
		// verifica se a extensão de segurança está ligada
		if (!ASDXFev.isOn()) { 
			return;
		}
		
		DynamicVO rfaVO = (DynamicVO) event.getVo();
		// asBigDecimalOrZero turns a missing NURFE into the id "0".
		String id = rfaVO.asBigDecimalOrZero("NURFE").toString();
		
		UnsafeObjectsSearcher.getInstance().processObject(ASDXFev.TYPE.report, id);
		if (UnsafeObjectsSearcher.getInstance().isUnsafe(ASDXFev.TYPE.report, id)) {
			
			ACHelper.log("[CB-RFA]", caller, id);
		}
	}

}
