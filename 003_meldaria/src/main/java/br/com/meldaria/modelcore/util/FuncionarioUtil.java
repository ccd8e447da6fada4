package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Rotinas do cadastro de funcionários (TFPFUN) usadas pelos seus listeners.
 */
public class FuncionarioUtil {

	/**
	 * Grava o tomador (parceiro) do funcionário a partir da data informada, na entidade Tomador
	 * (TFPTOM): o registro do funcionário nessa data, se existir, recebe o novo parceiro; senão um
	 * novo registro é criado.
	 */
	public static void insereAtualizaTomador(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codParc, Timestamp dtInicio) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<?> tomadores = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Tomador",
				"this.CODEMP = ? AND this.CODFUNC = ? AND this.DTINICIO = ?", new Object[] { codEmp, codFunc, dtInicio }));

		if (tomadores.isEmpty()) {
			DynamicVO tomadorVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tomador");
			tomadorVO.setProperty("CODEMP", codEmp);
			tomadorVO.setProperty("CODFUNC", codFunc);
			tomadorVO.setProperty("DTINICIO", dtInicio);
			tomadorVO.setProperty("CODPARC", codParc);
			dwfEntityFacade.createEntity("Tomador", (EntityVO) tomadorVO);
		} else {
			PersistentLocalEntity tomadorEntity = (PersistentLocalEntity) tomadores.iterator().next();
			DynamicVO tomadorVO = (DynamicVO) tomadorEntity.getValueObject();
			tomadorVO.setProperty("CODPARC", codParc);
			tomadorEntity.setValueObject((EntityVO) tomadorVO);
		}
	}
}
