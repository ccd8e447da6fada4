/*
 * Validates block/record configuration rows and keeps each row's attached file in the repository
 * folder Contabilidade/ECF/Arquivos in step with the row. The file name is built from CODEMP,
 * BLOCO, REGISTRO, CODIGO and ARQUIVOSKW. An update that changes any of the first three renames
 * the file, and a delete removes it. Every resolved path passes through resolveArquivo, which
 * refuses names that leave that folder. Insert and update also enforce which TIPO values need or
 * forbid CODIGO and which are barred in block N.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.util.Arrays;

public class ConfiguradorBlocoRegistroListener extends PersistenceEventAdapter {

	private final static String TIPO_PLANO_CONTA = "P";
	private final static String TIPO_VALOR = "V";
	private final static String TIPO_ARQUIVO = "A";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO configBlocoRegistroVO = (DynamicVO) event.getVo();
		validaTipoDeDados(configBlocoRegistroVO);
		validaBlocoTipoN(configBlocoRegistroVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO oldConfigBlocoRegistroVO = (DynamicVO) event.getOldVO();
		DynamicVO newConfigBlocoRegistroVO = (DynamicVO) event.getVo();
		ModifingFields fields = event.getModifingFields();

		// The rename uses the old row to locate the existing file and the new row for its new
		// name; it runs before the type checks below.
		if (fields.isModifingAny("BLOCO,REGISTRO,CODIGO")) {
			alteraNomeArquivoNoRepositorio(oldConfigBlocoRegistroVO, newConfigBlocoRegistroVO);
		}

		if (fields.isModifingAny("BLOCO,REGISTRO,CODIGO,TIPO")) {
			validaTipoDeDados(newConfigBlocoRegistroVO);
			validaBlocoTipoN(newConfigBlocoRegistroVO);
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO configBlocoRegistroVO = (DynamicVO) event.getVo();

		// Rows without an attached file name have nothing to remove.
		if (StringUtils.getEmptyAsNull(configBlocoRegistroVO.asString("ARQUIVOSKW")) != null) {
			File arquivo = getArquivo(configBlocoRegistroVO);
			arquivo.delete();
		}
	}

	private File getArquivo(DynamicVO configBlocoRegistroVO) throws Exception {
		String path = getFileName(configBlocoRegistroVO);
		File repo = SWRepositoryUtils.getBaseFolder();
		File caminhoPadrao = new File(repo, "/Contabilidade/ECF/Arquivos");
		return resolveArquivo(caminhoPadrao, path);
	}

	private File resolveArquivo(File caminhoPadrao, String nomeArquivo) throws Exception {
		File arquivo = new File(caminhoPadrao, nomeArquivo);
		// Comparing canonical paths resolves '..' and links. The trailing separator stops a
		// sibling such as ArquivosX from passing the prefix test, and a name like ../x is
		// rejected.
		String base = caminhoPadrao.getCanonicalPath() + File.separator;
		if (!arquivo.getCanonicalPath().startsWith(base)) {
			throw new Exception("Nome de arquivo inválido: " + nomeArquivo);
		}
		return arquivo;
	}

	private String getFileName(DynamicVO configBlocoRegistroVO) throws Exception {

		String result = configBlocoRegistroVO.asBigDecimal("CODEMP") +"_"+ configBlocoRegistroVO.asString("BLOCO") +
				configBlocoRegistroVO.asBigDecimal("REGISTRO");

		// A blank CODIGO ("" or a single space) adds no segment. For example, CODEMP 1, BLOCO J,
		// REGISTRO 100, CODIGO ABC, ARQUIVOSKW 'my file.txt' gives 1_J100_ABC_my_file.txt, and
		// with CODIGO blank gives 1_J100_my_file.txt.
		result += !Arrays.asList("", " ").contains(configBlocoRegistroVO.asString("CODIGO")) ?
				"_" + configBlocoRegistroVO.asString("CODIGO") :
				"";

		// Spaces in the stored file name become underscores; callers first check that ARQUIVOSKW
		// is non-empty, since replace needs a non-null value.
		return result + "_" + configBlocoRegistroVO.asString("ARQUIVOSKW").replace(" ", "_");
	}

	/**
	 * Será alterado o nome do arquivo quando for alterado as informações de BLOCO, REGISTRO e CODIGO para manter a consistência entre elas
	 */
	private void alteraNomeArquivoNoRepositorio(DynamicVO oldConfigBlocoRegistroVO, DynamicVO newConfigBlocoRegistroVO) throws Exception {
		// Only the new row's ARQUIVOSKW is tested here; the old file name is rebuilt from the old
		// row's own values.
		if (StringUtils.getEmptyAsNull(newConfigBlocoRegistroVO.asString("ARQUIVOSKW")) != null) {
			File oldArquivo = getArquivo(oldConfigBlocoRegistroVO);
			String newNomeArquivo = getFileName(newConfigBlocoRegistroVO);
			File caminhoPadrao = new File(SWRepositoryUtils.getBaseFolder(), "/Contabilidade/ECF/Arquivos");
			File newArquivo = resolveArquivo(caminhoPadrao, newNomeArquivo);
			oldArquivo.renameTo(newArquivo);
		}
	}

	private void validaTipoDeDados(DynamicVO configBlocoRegistroVO) throws Exception {
		String tipo = configBlocoRegistroVO.asString("TIPO");
		// An empty TIPO skips all three rules; P and V require CODIGO, while A forbids it.
		if (StringUtils.isNotEmpty(tipo)) {
			if (TIPO_PLANO_CONTA.equals(tipo) && StringUtils.isEmpty(configBlocoRegistroVO.asString("CODIGO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02816",
						new Exception( I18nServerSideBundle.getString("msgPlanoConta",ConfiguradorBlocoRegistroListener.class)));
			}

			if (TIPO_VALOR.equals(tipo) && StringUtils.isEmpty(configBlocoRegistroVO.asString("CODIGO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02815",
						new Exception( I18nServerSideBundle.getString("msgValor",ConfiguradorBlocoRegistroListener.class)));
			}

			if (TIPO_ARQUIVO.equals(tipo) && StringUtils.isNotEmpty(configBlocoRegistroVO.asString("CODIGO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02814", 
						new Exception( I18nServerSideBundle.getString("msgArquivo",ConfiguradorBlocoRegistroListener.class)));
			}
		}
	}

	private void validaBlocoTipoN(DynamicVO configBlocoRegistroVO) throws Exception {
		// Block N accepts neither A nor V, so there only P or another type passes.
		if("N".equals(configBlocoRegistroVO.asString("BLOCO")) && 
				Arrays.asList(TIPO_ARQUIVO, TIPO_VALOR).contains(configBlocoRegistroVO.asString("TIPO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02817",
					new Exception(I18nServerSideBundle.getString("validaBlocoN",ConfiguradorBlocoRegistroListener.class)));
		}
	}
}
