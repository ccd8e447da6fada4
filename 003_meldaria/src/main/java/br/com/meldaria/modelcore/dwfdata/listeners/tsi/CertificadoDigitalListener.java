/*
 * Persistence listener for digital certificate records. Before insert or update, it writes the
 * uploaded certificate file from the HTTP session to a folder under the repository base, encrypts
 * the password field INTERNO, and then checks that the stored file opens as a PKCS12 keystore with
 * that password. On insert both steps run. On update each step runs only when its field changed to
 * a non-empty value. The file is named by CGC_CPF through getCertFile, so the write and the later
 * check use the same path.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Crypter;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class CertificadoDigitalListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 8658192236372785124L;

	/**
	 * Base folder for certificate files, which are stored directly inside it under the CGC_CPF
	 * value.
	 */
	public static final String CERT_PATH = SWRepositoryUtils.getBaseFolder() + "/Sistema/CertificadoDigital/";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		processFields(vo, null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		processFields(vo, event.getModifingFields());
	}

	private void processFields(DynamicVO vo, ModifingFields modFields) throws Exception {
		boolean revalidate = false;
		// A null modFields means an insert, so on insert the session file is always required even
		// if NOMEARQUIVO is empty.
		if (modFields == null || (modFields.isModifing("NOMEARQUIVO") && StringUtils.isNotEmpty(vo.asString("NOMEARQUIVO")))) {
			// Recupera o arquivo salvo na sessão
			HttpSession session = ServiceContext.getCurrent().getHttpRequest().getSession();
			// The upload step must have put the file in the session under this key before the
			// save; without it the save is aborted.
			FileItem fileItem = (FileItem) session.getAttribute("cadastro.certificado.digital");
			if (fileItem == null) {
				throw new Exception("Erro ao carregar o arquivo do Certificado Digital ou ele está sendo utilizado em outro registro. Tente selecionar o arquivo do Certificado Digital novamente.");
			}
			// Recupera o array de bytes do arquivo
			byte[] fileBytes = fileItem.get();
			// Verifica se o diretório de certificados existe, se não deve criá-lo
			File file = new File(CERT_PATH);
			if (!file.exists()) {
				// mkdirs also creates any missing parent folders of the base path.
				file.mkdirs();
			}
			// Cria arquivo de saída
			file = getCertFile(vo);
			// Any existing file for the same CGC_CPF is overwritten.
			FileOutputStream fos = new FileOutputStream(file);
			// Escreve o array de bytes no arquivo
			fos.write(fileBytes);
			fos.flush();
			fos.close();
			revalidate = true;
		}
		if (modFields == null || (modFields.isModifing("INTERNO") && StringUtils.isNotEmpty(vo.asString("INTERNO")))) {
			// Encripta a senha do certificado
			byte[] passBytes = vo.asString("INTERNO").getBytes();
			// The stored value is the encrypted bytes turned back into a String with the default
			// charset; validateKeyStore reverses this with getBytes and decrypt.
			vo.setProperty("INTERNO", new String(encrypt(passBytes)));

			// Força a persistência do campo.
			if(modFields != null) {
				modFields.setReavaliate(true);
			}
			revalidate = true;
		}
		if (revalidate) {
			// Validation runs after both steps, so it reads the file just written and the password
			// already encrypted in the VO.
			validateKeyStore(vo);
		}
	}

	/**
	 * Verifica se um certificado é válido.
	 * 
	 * @param vo Valueobject referente ao certificado
	 * 
	 * @throws Exception
	 */
	private void validateKeyStore(DynamicVO vo) throws Exception {
		try (FileInputStream inputStream = new FileInputStream(getCertFile(vo))) {
			String pass = new String(decrypt(vo.asString("INTERNO").getBytes()));

			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(inputStream, pass.toCharArray());

			// A keystore that loads but holds no alias is rejected.
			if (!store.aliases().hasMoreElements()) {
				throw new Exception("Erro ao cadastrar certificado digital. Não foi possível obter um alias para o certificado informado.");
			}
		} catch (Exception e) {
			// Any failure, including the alias check above, surfaces as this one message.
			throw new Exception("Erro ao cadastrar certificado digital. Por favor, verifique os dados do certificado/senha e tente novamente.");
		}
	}

	private File getCertFile(DynamicVO vo) throws Exception {
		File baseDir = new File(CERT_PATH).getCanonicalFile();
		File certFile = new File(baseDir, vo.asString("CGC_CPF")).getCanonicalFile();
		// Canonical paths resolve "..", and the separator is appended so that a name resolving
		// outside the base folder, or to a sibling such as "CertificadoDigitalX", is rejected.
		if (!certFile.getPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new Exception("Erro ao cadastrar certificado digital. CNPJ/CPF inválido para o nome do arquivo do certificado.");
		}
		return certFile;
	}

	/**
	 * A new Crypter is made per call; encrypt and decrypt must stay a matching pair, or stored
	 * passwords can no longer be read.
	 */
	private byte[] encrypt(byte[] source) throws Exception {
		Crypter crypter = new Crypter();
		return crypter.encrypt(source);
	}

	private byte[] decrypt(byte[] encryptedBytes) throws Exception {
		Crypter crypter = new Crypter();
		return crypter.decrypt(encryptedBytes);
	}

}
