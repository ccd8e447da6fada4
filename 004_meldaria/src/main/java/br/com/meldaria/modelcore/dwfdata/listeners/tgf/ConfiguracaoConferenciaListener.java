/*
 * Validates conference configuration flags on insert and update and makes sure a default error
 * sound exists in the repository when the audible alert is enabled. Both hooks run the lot-control
 * check first, so an invalid flag combination throws before any file is written.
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
	public ConfiguracaoConferenciaListener() {
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO configConferenciaVO = (DynamicVO) event.getVo();
		validarControlePorLote(configConferenciaVO);
		
		incluirSomErro((DynamicVO) event.getVo());
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO configConferenciaVO = (DynamicVO) event.getVo();
		validarControlePorLote(configConferenciaVO);
		incluirSomErro((DynamicVO) event.getVo());
	}

	private void incluirSomErro(DynamicVO vo) throws Exception {
		// The file's presence is detected by getFile throwing FileNotFoundException; any other
		// exception propagates out of the save.
		if (vo.asBoolean("EXIBIRALERTASONORO")) {
			try {
				SWRepositoryUtils.getFile("system/sounds/conferencia/error.mp3");
			} catch (FileNotFoundException e) {
				// Copia o som padrão para o repositório quando ainda não existe
				OutputStream os = null;
				InputStream is = null;
				byte[] buf = new byte[1024];

				try {
					is = this.getClass().getResourceAsStream("error.mp3");
					File f = new File(SWRepositoryUtils.getBaseFolder(), "system/sounds/conferencia");
					// The mkdirs result is ignored; if the folder cannot be created, the
					// FileOutputStream constructor fails instead.
					f.mkdirs();
					os = new FileOutputStream(new File(f, "error.mp3"));

					for (int size = 0; (size = is.read(buf)) > -1;) {
						os.write(buf, 0, size);
					}

					os.flush();
				} finally {
					// Each stream is closed separately and close errors are swallowed, so they
					// cannot hide an exception from the copy.
					try {
						if (os != null) {
							os.close();
						}
					} catch (Exception e1) {
					}

					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e2) {
					}

				}
			}

		}
	}

	private void validarControlePorLote(DynamicVO vo) throws Exception {
		// Ignoring lot control counts only when both the field and the global parameter are true;
		// with the parameter off, IGNORACONTROLELOTE plus EXPLODIRLOTE passes this check.
		boolean ignorarLote = vo.asBoolean("IGNORACONTROLELOTE")
				&& MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
		if (ignorarLote && vo.asBoolean("EXPLODIRLOTE")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00354",
					new Exception(
							"As opções 'Detalhar lote pela conferência' e 'Ignorar controle do tipo lote' não podem estar marcadas ao mesmo tempo."));
		} else if (vo.asBoolean("CONSIDERAESTCONF") && vo.asBoolean("EXPLODIRLOTE")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06539",
					new Exception(
							"As opções 'Detalhar lote pela conferência' e 'Ao faturar, considerar estoque conferido' não podem estar marcadas ao mesmo tempo."));
		}
	}
}
