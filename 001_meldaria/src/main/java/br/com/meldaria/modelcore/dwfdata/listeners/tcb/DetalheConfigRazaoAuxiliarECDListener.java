package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class DetalheConfigRazaoAuxiliarECDListener extends PersistenceEventAdapter {
	
	private static final String NUMERICO = "N";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO detalheConfigVO = (DynamicVO) event.getVo();
		validaCampos(detalheConfigVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO detalheConfigVO = (DynamicVO) event.getVo();
		ModifingFields fields = event.getModifingFields();

		// Every field read by validaCampos is listed here, so an update touching none of them
		// skips validation.
		if (fields.isModifingAny("QTDCASADEC,NOMECAMPO,TIPOCAMPO,TEXTOFIXO,LARGCAMPO")) {
			validaCampos(detalheConfigVO);
		}
	}

	private void validaCampos(DynamicVO detalheConfigVO) throws Exception {
		
		// Regra para validar o campo Quantidade de Casas Decimais, o qual deve ser informado sempre que for numérico.
		if (NUMERICO.equals(detalheConfigVO.asString("TIPOCAMPO"))) {
			
			// Zero decimal places is accepted; only a missing value is rejected.
			if (detalheConfigVO.asBigDecimal("QTDCASADEC") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05265",
						new Exception(I18nServerSideBundle.getString("informarQtdCasaDec",DetalheConfigRazaoAuxiliarECDListener.class)));
			}
		}
		
		// Regra para validar o campo Texto Fixo, o qual não pode exceder a largura do campo.
		if (StringUtils.getNullAsEmpty( detalheConfigVO.asString("TEXTOFIXO") ).length() > detalheConfigVO.asBigDecimalOrZero("LARGCAMPO").intValue()) {
			// A null TEXTOFIXO counts as length 0 and a null LARGCAMPO as width 0, so any fixed
			// text needs a width. E.g. "ABCDE" is rejected with LARGCAMPO 4 and accepted with 5.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05266",
					new Exception(I18nServerSideBundle.getString("tamanhoCampoTextoFixo",DetalheConfigRazaoAuxiliarECDListener.class)));
		}
		
		String nomeCampo = detalheConfigVO.asString("NOMECAMPO");
		
		// Regra para validar o campo Nome do Campo, o qual não pode conter caracteres especiais
		if (StringUtils.isNotEmpty(nomeCampo)) {
			// Character.isLetterOrDigit accepts letters and digits of any script. Underscore is
			// the only other character allowed, so spaces and punctuation are rejected.
			for (int i=0;i<nomeCampo.length();i++) {
				char c = nomeCampo.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_') {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05267",
							new Exception(I18nServerSideBundle.getString("semCaracterEspecial",DetalheConfigRazaoAuxiliarECDListener.class)));
				}
			}
		}

	}	
	
}
