package br.com.meldaria.modelcore.labs.homologacao.emailhelper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * E-mail of the inspector's execution log: fills a message model kept as a resource beside a class
 * and queues the message in MSDFilaMensagem, the program's e-mail queue (as ValidadorSenha does).
 */
public class EmailLogHelper {

	/**
	 * Reads the model (a resource relative to clazz, UTF-8) and writes each parameter value in place
	 * of its key, written in the model as ${key}. A missing model throws IllegalArgumentException.
	 */
	public static String parseMailAndModel(Class<?> clazz, String modelo, HashMap<String, String> parametros) throws Exception {
		InputStream in = clazz.getResourceAsStream(modelo);
		if (in == null) {
			throw new IllegalArgumentException("Modelo de e-mail não encontrado: " + clazz.getName() + " " + modelo);
		}

		String texto;
		try {
			texto = new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}

		for (Map.Entry<String, String> parametro : parametros.entrySet()) {
			texto = texto.replace("${" + parametro.getKey() + "}", StringUtils.getNullAsEmpty(parametro.getValue()));
		}
		return texto;
	}

	/**
	 * Queues one e-mail (pending, up to 3 attempts) for the given addresses.
	 */
	public static void enviarEmail(String assunto, String mensagem, String email) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem",
				MSDFilaMensagemVO.class);
		filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
		filaVO.setCODMSG(null);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E");
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		filaVO.setMENSAGEM(mensagem.toCharArray());
		filaVO.setEMAIL(email);
		filaVO.setASSUNTO(assunto);
		dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
	}
}
