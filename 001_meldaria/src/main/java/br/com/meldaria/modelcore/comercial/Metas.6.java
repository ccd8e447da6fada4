package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.ejb.FinderException;

public class Metas {

   private BigDecimal nuFin;
   private BigDecimal nuNota;
   private EntityFacade dwfEntityFacade;
   private double valor;
   private BigDecimal vlrRealizado = BigDecimal.ZERO;

   /**
    * Builds one "\nLabel: value" line per filter code that is not zero. Codes with no matching
    * record, or with only inactive matches, add nothing.
    */
   private String montaMensagem(ParametrosTGFMET parTGFMET) throws Exception {
      StringBuffer msg = new StringBuffer();
      if (parTGFMET.parCodProd.intValue() != 0) {
         try {
            DynamicVO empresaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{parTGFMET.parCodProd});
            msg.append("\nEmpresa: ").append(empresaVO.asString("NOMEFANTASIA"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodCenCus.intValue() != 0) {
         // Accepts a cost centre that is active or not analytic.
         Collection<?> custos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CentroResultado", "this.CODCENCUS = ? and (this.ATIVO = 'S' OR this.ANALITICO = 'N')", new Object[]{parTGFMET.parCodCenCus}));
         if (!custos.isEmpty()) {
            DynamicVO cenCusVO = (DynamicVO)custos.iterator().next();
            msg.append("\nC.R.: ").append(cenCusVO.asString("DESCRCENCUS"));
         }
      }

      if (parTGFMET.parCodNat.intValue() != 0) {
         Collection<?> naturezas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Natureza", "this.CODNAT = ? and this.ATIVA = 'S'", new Object[]{parTGFMET.parCodNat}));
         if (!naturezas.isEmpty()) {
            DynamicVO naturezaVO = (DynamicVO)naturezas.iterator().next();
            msg.append("\nNatureza: ").append(naturezaVO.asString("DESCRNAT"));
         }
      }

      if (parTGFMET.parCodProj.intValue() != 0) {
         Collection<?> projetos = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Projeto", "this.CODPROJ = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodProj}));
         if (!projetos.isEmpty()) {
            DynamicVO projetoVO = (DynamicVO)projetos.iterator().next();
            msg.append("\nProjeto: ").append(projetoVO.asString("IDENTIFICACAO"));
         }
      }

      if (parTGFMET.parCodParc.intValue() != 0) {
         Collection<?> parceiros = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodParc}));
         if (!parceiros.isEmpty()) {
            DynamicVO parceiroVO = (DynamicVO)parceiros.iterator().next();
            msg.append("\nParceiro: ").append(parceiroVO.asString("NOMEPARC"));
         }
      }

      if (parTGFMET.parCodReg.intValue() != 0) {
         Collection<?> regioes = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Regiao", "this.CODREG = ? and this.ATIVA = 'S'", new Object[]{parTGFMET.parCodReg}));
         if (!regioes.isEmpty()) {
            DynamicVO regiaoVO = (DynamicVO)regioes.iterator().next();
            msg.append("\nRegi\u00e3o: ").append(regiaoVO.asString("NOMEREG"));
         }
      }

      if (parTGFMET.parCodVend.intValue() != 0) {
         Collection<?> vendedores = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Vendedor", "this.CODVEND = ? and this.ATIVO = 'S'", new Object[]{parTGFMET.parCodVend}));
         if (!vendedores.isEmpty()) {
            DynamicVO vendedorVO = (DynamicVO)vendedores.iterator().next();
            msg.append("\nVendedor: ").append(vendedorVO.asString("APELIDO"));
         }
      }

      if (parTGFMET.parCodProd.intValue() != 0) {
         try {
            DynamicVO produtoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{parTGFMET.parCodProd});
            msg.append("\nProduto: ").append(produtoVO.asString("DESCRPROD"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodGrupoProd.intValue() != 0) {
         try {
            DynamicVO grupoProdutoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[]{parTGFMET.parCodGrupoProd});
            msg.append("\nProduto: ").append(grupoProdutoVO.asString("DESCRGRUPOPROD"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodCid.intValue() != 0) {
         try {
            DynamicVO cidadeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parTGFMET.parCodCid});
            // The state abbreviation is appended only when the city has a UF.
            if (cidadeVO.getProperty("UF") != null) {
               DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{cidadeVO.getProperty("UF")});
               msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim()).append(" - ").append(ufVO.asString("UF"));
            } else {
               msg.append("\nCidade: ").append(cidadeVO.asString("NOMECID").trim());
            }
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodUf.intValue() != 0) {
         try {
            DynamicVO ufVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", new Object[]{parTGFMET.parCodUf});
            msg.append("\nUF: ").append(ufVO.asString("DESCRICAO"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodPais.intValue() != 0) {
         try {
            DynamicVO paisVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pais", new Object[]{parTGFMET.parCodPais});
            msg.append("\nPa\u00eds: ").append(paisVO.asString("DESCRICAO"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodTipParc.intValue() != 0) {
         try {
            DynamicVO perfilVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil", new Object[]{parTGFMET.parCodTipParc});
            msg.append("\nGerente: ").append(perfilVO.asString("DESCRTIPPARC"));
         } catch (FinderException ignored) {
         }
      }

      if (parTGFMET.parCodLocal.intValue() != 0) {
         try {
            DynamicVO localVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[]{parTGFMET.parCodLocal});
            msg.append("\nLocal: ").append(localVO.asString("DESCRLOCAL"));
         } catch (FinderException ignored) {
         }
      }

      // Both null and empty strings are left out.
      if (StringUtils.getEmptyAsNull(parTGFMET.parMarca) != null) {
         msg.append("\nMarca: ").append(parTGFMET.parMarca);
      }

      if (StringUtils.getEmptyAsNull(parTGFMET.parControle) != null) {
         msg.append("\nControle: ").append(parTGFMET.parControle);
      }

      if (parTGFMET.parCodGrupoNat.intValue() != 0) {
         // Appends the raw code; no lookup is done.
         msg.append("\nGrupo de Natureza: ").append(parTGFMET.parCodGrupoNat);
      }

      return msg.toString();
   }

   /**
    * Returns an empty string when the flag column is 0, so the filter is skipped. A null value is
    * treated as 0. With condicao " AND X = " and conteudo 5 the result is " AND X = 5". A
    * substitute field takes precedence and gets a trailing space.
    */
   private String filtroOpcional(String campo, String condicao, BigDecimal conteudo, ResultSet rsetQueTGFCME, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
      if (rsetQueTGFCME.getInt(campo) == 0) {
         return "";
      } else {
         String strAux = null;
         conteudo = BigDecimalUtil.getValueOrZero(conteudo);
         if (campoSubstitutoPorCampo.get(campo) != null) {
            strAux = " AND " + campoSubstitutoPorCampo.get(campo).nome + " = " + conteudo + ' ';
         }

         return strAux == null ? condicao + conteudo : strAux;
      }
   }

   private Timestamp getEndOfDayTime(Timestamp date) {
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(date.getTime());
      // HOUR_OF_DAY, MINUTE and SECOND
      cal.set(11, 23);
      cal.set(12, 59);
      cal.set(13, 59);
      return new Timestamp(cal.getTimeInMillis());
   }

   private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota) throws Exception {
      return this.getRealReq(parTGFMET, rsetQueTGFCME, queRealFin, nuNota, false);
   }

   private double getRealReq(ParametrosTGFMET parTGFMET, ResultSet rsetQueTGFCME, StringBuffer queRealFin, BigDecimal nuNota, boolean ehAcumulado) throws Exception {
      StringBuffer queRealCab = new StringBuffer(queRealFin);
      // Rewrites a copy of the financial query so it reads notes (TGFCAB) instead. Each pattern
      // must match the text character for character, or the condition stays in.
      StringUtils.replaceString("/* SoFin */ AND FIN.NUFIN <> ?", " ", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND FIN.RECDESP = -1", " ", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND FIN.PROVISAO = 'N'", " ", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)", " ", queRealCab, false);
      StringUtils.replaceString("/*BEGINTGMTRA*/", "/*BEGINTGMTRA", queRealCab, false);
      StringUtils.replaceString("/* SoFin */ AND nullValue(FIN.NUNOTA,0) <> ?", " ", queRealCab, false);
      StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCab, true);
      if (!ehAcumulado) {
         // The sign factor uses TME.RECDESP when it is 1 or -1, otherwise 1 for TIPMOV 'L', -1 for
         // 'Q' and 0 for anything else, then flips it. For example, RECDESP -1 and VLRNOTA 100
         // give 100 * -1 * -1 = 100.
         StringUtils.replaceString("CASE WHEN FIN.VLRDESDOB = 0 THEN FIN.VLRALIBERAR ELSE FIN.VLRDESDOB END", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
      } else {
         StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * CASE WHEN TME.RECDESP = 1 OR TME.RECDESP = -1 THEN TME.RECDESP WHEN FIN.TIPMOV = 'L' THEN 1 WHEN FIN.TIPMOV = 'Q' THEN -1 ELSE 0 END * -1", queRealCab, true);
      }

      // Must run after the SoFin removals above, whose patterns contain FIN.NUFIN and FIN.NUNOTA.
      // Renaming first would leave those conditions and their extra ? placeholders in the query.
      StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCab, true);
      StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCab, true);
      StringUtils.replaceString("FIN.DTVENC", "FIN.DTNEG", queRealCab, true);
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbcWrapper);
         Timestamp dtInit = parTGFMET.parDtRef;
         // DTFIM is 23:59:59 on the first day of the period that holds parDtRef, where the period
         // type comes from the PERIODO column.
         Timestamp dtFim = this.getEndOfDayTime(TimeUtils.getInicioPeriodo(parTGFMET.parDtRef, rsetQueTGFCME.getInt("PERIODO")));
         sql.setNamedParameter("DTINI", dtInit);
         sql.setNamedParameter("DTFIM", dtFim);
         // Positional binding order: the meta code fills the first remaining ?, and nuNota fills
         // the ? appended on the next line. This only holds because the other "<> ?" conditions
         // were removed above.
         sql.addParameter(parTGFMET.parCodMeta);
         queRealCab.append(" AND FIN.NUNOTA <> ? ");
         sql.addParameter(nuNota);
         StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCab, true);
         // Counts only notes whose operation type, in the version the note refers to, has ATUALFIN
         // = 0.
         queRealCab.append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0)");
         queRealCab.append(" AND FIN.STATUSNOTA = 'L'");
         queRealCab.append(" AND (FIN.PENDENTE = 'S' OR FIN.TIPMOV <> 'J' OR (TME.RECDESP <> 0 AND TME.COMPROMISSO = 'N'))");
         if (temNivAprov()) {
            queRealCab.append(" AND NOT EXISTS (SELECT 1 FROM TGMTRA TRA WHERE TRA.NUNOTA = FIN.NUNOTA AND TRA.STATUS <> 'R' AND TRA.TIPO = 'C' AND TRA.VALOR <> 0)");
         }

         ResultSet rset = sql.executeQuery(queRealCab);
         double valor = 0.0D;
         // Gives 0 when the query returns no row. The session is closed in every case.
         if (rset.next()) {
            valor = rset.getDouble("VALOR");
         }

         return valor;
      } finally {
         JdbcWrapper.closeSession(jdbcWrapper);
      }
   }

   /**
    * Position 0 gives a single space. Otherwise a null value gives an empty string.
    */
   private String valorOuBranco(int posicao, String valor) {
      if (posicao == 0) {
         return " ";
      } else {
         return valor == null ? "" : valor;
      }
   }

   /**
    * Position 0 gives zero whatever the value is. Otherwise a null value gives zero.
    */
   private BigDecimal valorOuZero(int posicao, BigDecimal valor) {
      return posicao == 0 ? BigDecimal.ZERO : BigDecimalUtil.getValueOrZero(valor);
   }

   /**
    * Sums commitments matching the meta parameters. Returns 0 when no row comes back.
    */
   public double vlrCompromisso(BigDecimal nuNota, BigDecimal nuFin, ParametrosTGFMET parTGFMET) throws Exception {
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbcWrapper);
         sql.loadSql(this.getClass(), "Metas_queSumCompromisso.sql");
         parTGFMET.setParametersByName(sql);
         // Excludes the current note. The financial record is excluded only when there is no note.
         if (nuNota != null && nuNota.intValue() != 0) {
            sql.appendSql(" AND TRA.NUNOTA <> " + nuNota);
         } else if (nuFin != null && nuFin.intValue() != 0) {
            sql.appendSql(" AND TRA.NUFIN <> " + nuFin);
         }

         double compromisso = 0.0D;
         ResultSet rset = sql.executeQuery();
         if (rset.next()) {
            compromisso = rset.getDouble(1);
         }

         return compromisso;
      } finally {
         JdbcWrapper.closeSession(jdbcWrapper);
      }
   }

   private double vlrExtras(ParametrosTGFMET parTGFMET) throws Exception {
      JdbcWrapper jdbcWrapper = null;

      try {
         jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
         NativeSql sql = new NativeSql(jdbcWrapper);
         sql.loadSql(this.getClass(), "Metas_queSumTra.sql");
         parTGFMET.setParametersByName(sql);
         // Uses the instance fields, not arguments, for the excluded note and financial record.
         sql.setNamedParameter("NUNOTA", this.nuNota);
         sql.setNamedParameter("NUFIN", this.nuFin);
         double extras = 0.0D;
         ResultSet rset = sql.executeQuery();
         if (rset.next()) {
            extras = rset.getDouble("VALOR");
         }

         return extras;
      } finally {
         JdbcWrapper.closeSession(jdbcWrapper);
      }
   }

   public static class CampoSubstituto {
      private String nome;
      private int grau;

      private CampoSubstituto(String nome, int grau) {
         this.nome = nome;
         this.grau = grau;
      }
   }

   /**
    * Delegates with the remaining options off and nulls.
    */
   public double vlrRealizado(ParametrosTGFMET parTGFMET, ResultSet rsetTGMCFG, BigDecimal nuNota, BigDecimal nuFin, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws Exception {
      return this.vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo, false, null, null, false);
   }

}
