/*
 * Enforces rules on a note header that ComercialUtils.ehCTE accepts as a CT-e, through the
 * RegraAdapter lifecycle callbacks. Before insert and update it completes the header value object
 * and requires at least one partner role. Only while the session property for confirming a note is
 * true does it open a JdbcWrapper and run a chain of SQL checks, each throwing an Exception with a
 * user message, so the first failure stops the save. After an update that changes a partner role
 * it reloads the note in an ImpostosHelpper and forces the ICMS calculation. Before delete it
 * returns origin CT-es linked through TGFVAR to situation N.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VerificacoesCTe extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validacoes(false, ctx);
    }

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        // Reads the state being saved; it is only acted on when the header is a CT-e.
        DynamicVO cteVO = ctx.getPrePersistEntityState().getNewVO();

        if (ComercialUtils.ehCTE(cteVO)) {
            ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();
            // Only a change to one of these four partner codes triggers the tax work below, so
            // other edits skip it.
            if (modFields.isModifingAny("CODPARCDEST,CODPARCREMETENTE,CODPARCCONSIGNATARIO,CODPARCREDESPACHO")) {
                ImpostosHelpper impostosHelper = new ImpostosHelpper();
                // The note is loaded into the helper first, and setForcarRecalculo(true) is set
                // before calculaICMS so the forcing applies to that call.
                impostosHelper.carregarNota(cteVO);
                impostosHelper.atualizaCFO(cteVO.asBigDecimal("NUNOTA"));
                impostosHelper.setForcarRecalculo(true);
                impostosHelper.calculaICMS(true);
            }
        }
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validacoes(true, ctx);
    }

    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        restauraCTesEmAnulacaoESubstituicao(ctx);
    }

    /**
     * Uses the old value object because on delete that is the state that carries the NUNOTA being
     * removed.
     */
    private void restauraCTesEmAnulacaoESubstituicao(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cteDeletarVO = ctx.getPrePersistEntityState().getOldVO();

        // CT-es de origem em anulação ou substituição por este CT-e voltam para a situação normal
        Collection<?> ctesOrigem = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("CabecalhoNota", "this.SITUACAOCTE IN ('L','B') AND EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ?)",
                        new Object[]{cteDeletarVO.asBigDecimal("NUNOTA")}));

        Iterator<?> ite = ctesOrigem.iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity cteOrigemEntity = (PersistentLocalEntity) ite.next();
            DynamicVO cteOrigemVO = (DynamicVO) cteOrigemEntity.getValueObject();
            cteOrigemVO.setProperty("SITUACAOCTE", "N");
            // The changed value object is written back through the entity; setting the property on
            // the value object comes first.
            cteOrigemEntity.setValueObject((EntityVO) cteOrigemVO);
        }
    }

    private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
        // The property defaults to false, so the database checks below run only during
        // confirmation, while the partner check runs on every insert and update.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

        DynamicVO cteVO = ctx.getPrePersistEntityState().getNewVO();
        // Completes the value object through the DAO before ehCTE and the field reads below use
        // it.
        dao.populateDeattachedValueObject(cteVO, null, true);

        if (ComercialUtils.ehCTE(cteVO)) {
            // A code of 0 counts as not informed and all four must be 0 to fail; for example only
            // CODPARCDEST = 5 is enough to pass.
            if (cteVO.asInt("CODPARCDEST") == 0 && cteVO.asInt("CODPARCREMETENTE") == 0 && cteVO.asInt("CODPARCREDESPACHO") == 0 && cteVO.asInt("CODPARCCONSIGNATARIO") == 0) {
                throw new Exception("Selecionar ao menos um parceiro remetente, destinatário, consignatário (expedidor) ou redespacho (recebedor).");
            }

            if (confirmando) {
                JdbcWrapper jdbc = null;

                // The wrapper is closed in the finally block even when a check throws.
                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();

                    // Checks run in this order and the first one that throws ends the chain, so
                    // the user sees one message at a time.
                    validaCteLotacao(cteVO, jdbc);
                    validaUnidadesMedida(cteVO.asBigDecimal("NUNOTA"), jdbc);

                    // Valida notas transportadas, exceto para os tipos de serviço 3 (subcontratação) e 4
                    int tipServCTe = cteVO.asInt("TipoOperacao.TIPSERVCTE");
                    if (tipServCTe != 3 && tipServCTe != 4) {
                        validaNotasConhecimentoTransporte(cteVO.asBigDecimal("NUNOTA"), jdbc);
                    }

                    validaDocumentosAnteriores(cteVO, jdbc);
                    validaTributacaoCTe(cteVO, jdbc);
                    validaColetaEntrega(cteVO, jdbc);
                    
                    validaPartilhaDifal(cteVO, jdbc);
                    validaTipoServico(cteVO, jdbc);
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }
    }

    /**
     * Groups the note's TGFNCE rows by TIPO and returns a row for any TIPO used more than once;
     * one row of each TIPO passes, two rows of the same TIPO fail.
     */
    private void validaColetaEntrega(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
        NativeSql queColetaEntregaRepetida = new NativeSql(jdbc);
        queColetaEntregaRepetida.appendSql(" SELECT COUNT(1), TIPO FROM TGFNCE WHERE NUNOTA = :NUNOTA ");
        queColetaEntregaRepetida.appendSql(" GROUP BY TIPO HAVING COUNT(1) > 1 ");
        queColetaEntregaRepetida.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

        ResultSet rset = null;

        try {
            rset = queColetaEntregaRepetida.executeQuery();
            if (rset.next()) {
                throw new Exception("O CT-e não pode possuir mais de um parceiro para coleta ou mais de um parceiro para entrega. Faça os ajustes necessários na aba \"Coleta/Entrega\" da Central de Notas.");
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Counts distinct combinations of item CODTRIB and CODCFO with the ALIQUOTA and PERCREDBASE of
     * the note's TGFDIN rows with CODIMP 1.
     */
    private void validaTributacaoCTe(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
        NativeSql queTributacao = new NativeSql(jdbc);
        queTributacao.appendSql(" SELECT COUNT(1) ");
        queTributacao.appendSql(" FROM ( ");
        queTributacao.appendSql("     SELECT ITE.CODTRIB, ITE.CODCFO, DIN.ALIQUOTA, DIN.PERCREDBASE ");
        queTributacao.appendSql("     FROM TGFITE ITE ");
        // The join is on NUNOTA only, so each item is paired with every such TGFDIN row of the
        // note.
        queTributacao.appendSql("     INNER JOIN TGFDIN DIN ON (ITE.NUNOTA = DIN.NUNOTA) ");
        queTributacao.appendSql("     WHERE ITE.NUNOTA = :NUNOTA ");
        queTributacao.appendSql("     AND DIN.CODIMP = 1 ");
        queTributacao.appendSql("     GROUP BY ITE.CODTRIB, ITE.CODCFO, DIN.ALIQUOTA, DIN.PERCREDBASE ");
        queTributacao.appendSql(" ) X ");
        // The outer query has no GROUP BY, so it yields one row only when there are two or more
        // distinct combinations; two items with different CODTRIB values fail, identical items
        // pass.
        queTributacao.appendSql(" HAVING COUNT(1) > 1 ");
        queTributacao.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

        ResultSet rset = null;
        try {
            rset = queTributacao.executeQuery();
            if (rset.next()) {
                throw new Exception(I18nServerSideBundle.getString("tribCompDiferentes", VerificacoesCTe.class));
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Applies only when CTELOTACAO is S; then a non-zero CODVEICULO and at least one TGFMOT row
     * are both required.
     */
    private void validaCteLotacao(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
        if ("S".equals(cteVO.asString("CTELOTACAO"))) {
            boolean temVeiculo = !(cteVO.asInt("CODVEICULO") == 0);
            boolean temMotorista = temMotorista(cteVO.asBigDecimal("NUNOTA"), jdbc);

            if (!temVeiculo || !temMotorista) {
                throw new Exception("Para CT-e de lotação ao menos um motorista e o veículo e seus reboques (caso haja) devem ser informados.");
            }
        }
    }

    /**
     * Returns false only when the count reads 0; any positive count returns true.
     */
    private boolean temMotorista(final BigDecimal nuNota, final JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFMOT = new NativeSql(jdbc);
        queTGFMOT.appendSql("SELECT COUNT(1) FROM TGFMOT WHERE NUNOTA = :NUNOTA");
        queTGFMOT.setNamedParameter("NUNOTA", nuNota);

        ResultSet rset = null;
        try {
            rset = queTGFMOT.executeQuery();
            if (rset.next() && rset.getInt(1) == 0) {
                return false;
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        return true;
    }

    /**
     * Service types 1, 2 and 3 need at least one TGFDANT row; any other type passes this check.
     */
    private void validaDocumentosAnteriores(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
        int tipServCTe = cteVO.asInt("TipoOperacao.TIPSERVCTE");
        switch (tipServCTe) {
            case 1: // Redespacho
            case 2: // Redespacho Intermediário
            case 3: // Subcontratação
                if (!temDocumentoAnterior(cteVO.asBigDecimal("NUNOTA"), jdbc)) {
                    throw new Exception("Para CT-e de Redespacho, Redespacho Intermediário ou Subcontratação, o(s) documento(s) anterior(es) deve(m) ser informado(s).");
                }
                break;
        }
    }

    /**
     * Reads the CODMODDOC of each TGFNCT row and requires all of them to fall into exactly one
     * document model.
     */
    private void validaNotasConhecimentoTransporte(final BigDecimal nuNota, final JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFNCT = new NativeSql(jdbc);
        queTGFNCT.appendSql(" SELECT CODMODDOC FROM TGFNCT WHERE NUNOTA = :NUNOTA ");
        queTGFNCT.setNamedParameter("NUNOTA", nuNota);

        ResultSet rset = null;
        Set<String> modelosDoc = new HashSet<String>();

        try {
            rset = queTGFNCT.executeQuery();
            while (rset.next()) {
                // Converts the stored code with getCodModDocGov before comparing.
                String codModDoc = ComercialNFEUtils.getCodModDocGov(rset.getInt("CODMODDOC"));
                // Codes found inside the string "01-1B-04" are merged under "01", so rows giving
                // 01 and 04 make the set {"01"} and pass, while one of those plus a code outside
                // the string makes two entries and fails.
                if ("01-1B-04".indexOf(codModDoc) > -1) {
                    modelosDoc.add("01"); // NF
                } else {
                    modelosDoc.add(codModDoc);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        // No rows leave the set empty; that is reported separately from the mixed-model case.
        if (modelosDoc.isEmpty()) {
            throw new Exception("É necessário informar ao menos um tipo de documento a ser transportado na aba Notas do Conhecimento de Transporte.");
        } else if (modelosDoc.size() > 1) {
            throw new Exception("Não é possível transportar tipos de documento diferentes (NF-e e NF) no mesmo CT-e.");
        }
    }

    /**
     * Passes as soon as the note has one TGFUNM row; the rows' contents are not checked.
     */
    private void validaUnidadesMedida(final BigDecimal nuNota, final JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFUNM = new NativeSql(jdbc);
        queTGFUNM.appendSql("SELECT 1 FROM TGFUNM WHERE NUNOTA = :NUNOTA");
        queTGFUNM.setNamedParameter("NUNOTA", nuNota);

        ResultSet rset = null;
        try {
            rset = queTGFUNM.executeQuery();
            if (!rset.next()) {
                throw new Exception("É necessário informar a(s) unidade(s) de carga na aba Unidades de Medida.");
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Returns true when at least one TGFDANT row exists for the note.
     */
    private boolean temDocumentoAnterior(final BigDecimal nuNota, final JdbcWrapper jdbc) throws Exception {
        NativeSql queTGFDANT = new NativeSql(jdbc);
        queTGFDANT.appendSql("SELECT 1 FROM TGFDANT WHERE NUNOTA = :NUNOTA");
        queTGFDANT.setNamedParameter("NUNOTA", nuNota);

        ResultSet rset = null;

        try {
            rset = queTGFDANT.executeQuery();
            if (!rset.next()) {
                return false;
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }

        return true;
    }
    
    /**
     * Runs only for TIPMOV V or P with CALCDIFALPART S on the operation type and service type 0;
     * otherwise it passes.
     */
    private void validaPartilhaDifal(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
    	
    	if (Arrays.asList("V", "P").contains(cteVO.asString("TIPMOV")) && "S".equals(cteVO.asString("TipoOperacao.CALCDIFALPART")) && cteVO.asInt("TipoOperacao.TIPSERVCTE") == 0) {
    		NativeSql sqlPartilhaDifal = null;
            ResultSet rsetPartilhaDifal = null;
			try {
				
				sqlPartilhaDifal = new NativeSql(jdbc);

				sqlPartilhaDifal.appendSql(" SELECT COUNT(1) ");
				sqlPartilhaDifal.appendSql(" \tFROM ( ");
				// Nulls are grouped under -1 here, so a null and a filled rate count as two
				// different combinations.
				sqlPartilhaDifal.appendSql("     \t  SELECT NULLVALUE(DIN.ALIQINTDEST, -1) AS ALIQINTDEST, NULLVALUE(DIN.PERCFCP, -1) AS PERCFCP ");
				sqlPartilhaDifal.appendSql("     \t  \tFROM TGFDIN DIN ");
				sqlPartilhaDifal.appendSql("     \t  \tWHERE NUNOTA = :NUNOTA ");
				sqlPartilhaDifal.appendSql("     \t  \t\tAND DIN.CODIMP = 1 ");
				sqlPartilhaDifal.appendSql("     \t  \tGROUP BY NULLVALUE(DIN.ALIQINTDEST, -1), NULLVALUE(DIN.PERCFCP, -1) ");
				sqlPartilhaDifal.appendSql(" \t\t  ) X ");
				// Yields a row only when the CODIMP 1 rows have two or more distinct (ALIQINTDEST,
				// PERCFCP) pairs, and then the same message as validaTributacaoCTe is thrown.
				sqlPartilhaDifal.appendSql(" HAVING COUNT(1) > 1 ");

				sqlPartilhaDifal.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

				rsetPartilhaDifal = sqlPartilhaDifal.executeQuery();
				if (rsetPartilhaDifal.next()) {
					throw new Exception(I18nServerSideBundle.getString("tribCompDiferentes", VerificacoesCTe.class));
				} 
				
			} finally {
				// The statement and result set are released even when the exception is thrown.
				NativeSql.releaseResources(sqlPartilhaDifal);
	            JdbcUtils.closeResultSet(rsetPartilhaDifal);
			}
    		
    	}
    	
    }
    
    /**
     * For service type 0 any TGFDANT row is an error, the reverse of validaDocumentosAnteriores
     * for types 1 to 3.
     */
    private void validaTipoServico(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
    	
    	if (cteVO.asInt("TipoOperacao.TIPSERVCTE") == 0) {
    		NativeSql sqlDocAnteriores = null;
            ResultSet rsetDocAnteriores = null;
			try {
				
				sqlDocAnteriores = new NativeSql(jdbc);

				sqlDocAnteriores.appendSql(" SELECT COUNT(1) ");
				sqlDocAnteriores.appendSql(" \tFROM TGFDANT ");
				sqlDocAnteriores.appendSql("    WHERE NUNOTA = :NUNOTA ");
				// With HAVING COUNT(1) > 0 the query returns a row only when at least one previous
				// document exists, so rset.next() alone decides the error.
				sqlDocAnteriores.appendSql("    HAVING COUNT(1) > 0 ");

				sqlDocAnteriores.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

				rsetDocAnteriores = sqlDocAnteriores.executeQuery();
				if (rsetDocAnteriores.next()) {
					throw new Exception(I18nServerSideBundle.getString("semDocumentoAnterior", VerificacoesCTe.class));
				} 
				
			} finally {
				NativeSql.releaseResources(sqlDocAnteriores);
	            JdbcUtils.closeResultSet(rsetDocAnteriores);
			}
    		
    	}
    	
    }

}
