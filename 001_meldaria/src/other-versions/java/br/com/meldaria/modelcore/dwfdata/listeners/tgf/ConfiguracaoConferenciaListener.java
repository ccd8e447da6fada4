/*
 * Validates a conference configuration on insert and update, then makes sure the error sound file
 * is present when sound alerts are enabled. The lot-option check runs before the file step, so a
 * rejected record never triggers the file copy.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ConfiguracaoConferenciaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO configConferenciaVO = (DynamicVO)event.getVo();
		
		validarControlePorLote(configConferenciaVO);
		incluirSomErro((DynamicVO)event.getVo());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO configConferenciaVO = (DynamicVO)event.getVo();
		
		validarControlePorLote(configConferenciaVO);
		incluirSomErro((DynamicVO)event.getVo());
	}
	
	/**
	 * The file's presence is tested by catching FileNotFoundException from getFile, and other
	 * exceptions propagate. When the file is missing, the bundled error.mp3 resource next to this
	 * class is copied into system/sounds/conferencia under the repository base folder. mkdirs
	 * creates any missing folders.
	 */
	private void incluirSomErro(DynamicVO vo) throws Exception {
		if (vo.asBoolean("EXIBIRALERTASONORO")) {
			try {
				SWRepositoryUtils.getFile("system/sounds/conferencia/error.mp3");
			} catch (FileNotFoundException e) {
				OutputStream os = null;
				InputStream is = null;
				byte[] buf = new byte[1024];
				
				try {
					is = this.getClass().getResourceAsStream("error.mp3");
					File f = new File(SWRepositoryUtils.getBaseFolder(), "system/sounds/conferencia");
					f.mkdirs();
					os = new FileOutputStream(new File(f, "error.mp3"));
					
					int size = 0;
					
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while((size = is.read(buf)) > -1) {
						os.write(buf, 0, size);
					}
					
					os.flush();
				}
				finally {
					// Each stream is closed in its own try, so a failing close is swallowed and
					// does not stop the other from closing.
					try {
						if (os != null) {
							os.close();
						}
					} catch (Exception e2) {}
					
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e2) {}
				}
			}
		}
	}
	
	/**
	 * Lot control counts as ignored only when both the record's flag and the system parameter are
	 * true. With the parameter off, EXPLODIRLOTE and IGNORACONTROLELOTE can both be set without
	 * raising CORE_E00354.
	 */
	private void validarControlePorLote(DynamicVO vo) throws Exception {
		boolean ignorarLote = vo.asBoolean("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		
		if (ignorarLote && vo.asBoolean("EXPLODIRLOTE")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00354", new Exception("As opções 'Detalhar lote pela conferência' e 'Ignorar controle do tipo lote' não podem estar marcadas ao mesmo tempo."));	
		}
	}
}
