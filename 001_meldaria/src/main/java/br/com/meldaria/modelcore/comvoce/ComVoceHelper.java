/*
 * Reads employee-related data from the database with hand-written SQL and maps each row into a
 * flat DTO for the caller. Every method follows the same pattern: get a JdbcWrapper from the DWF
 * facade, build a NativeSql with named parameters, run it, map rows through a private mapper for
 * that DTO, and close the session in finally. Because of this, no connection or state is shared
 * between calls. getPerfil is the only method that chains queries: after mapping the profile it
 * calls getAvaliacao, which opens a second session of its own while the first is still open. Only
 * getAniversariantes branches on the database dialect.
 */
package br.com.meldaria.modelcore.comvoce;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comvoce.dto.ComVoceAniversarianteDTO;
import br.com.meldaria.modelcore.comvoce.dto.ComVoceAvaliacaoDTO;
import br.com.meldaria.modelcore.comvoce.dto.ComVoceBeneficioDTO;
import br.com.meldaria.modelcore.comvoce.dto.ComVoceEmpresaDTO;
import br.com.meldaria.modelcore.comvoce.dto.ComVoceEventoDTO;
import br.com.meldaria.modelcore.comvoce.dto.ComVoceFuncionarioDTO;
import br.com.meldaria.modelcore.comvoce.dto.ComVoceOpcaoDTO;
import br.com.meldaria.modelcore.comvoce.dto.ComVocePerfilDTO;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and no fields, so it is used without an instance and concurrent calls
 * share nothing held here.
 */
public class ComVoceHelper {

	/**
	 * Lists TFPFUN rows with a null DTDEM and a non-null DTNASC, each paired with its next
	 * birthday as a YYYYMMDD string, ordered from the nearest birthday and then by name.
	 */
	public static List<ComVoceAniversarianteDTO> getAniversariantes() throws Exception {

		// Declared outside the try so the finally block can reach it; it is still null there if
		// getting the facade or the wrapper throws.
		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			// Oracle formats dates with TO_CHAR, while any other database gets a GETDATE and
			// CONVERT style 112 version. Both branches must return the same columns under the same
			// aliases, because getAniversarianteFromResultSet reads them by name.
			if(InspetorUtils.isOracleDb()) {

				nativeSql.appendSql("SELECT FUN.NOMEFUNC, ");
				nativeSql.appendSql("       DEP.DESCRDEP, ");
				nativeSql.appendSql("       COALESCE(USU.CODUSU, -1) AS CODUSU, ");
				// Today's year is joined to the month and day of DTNASC, and if that string sorts
				// below today's YYYYMMDD the birthday has passed, so next year is used. With today
				// at Y0610, a March 1 DTNASC gives Y0301, which is below, so DT_ANIV becomes
				// (Y+1)0301. A June 10 DTNASC gives Y0610, which is equal rather than below, so a
				// birthday falling today keeps the current year.
				nativeSql.appendSql("       CASE ");
				nativeSql.appendSql("         WHEN TO_CHAR(SYSDATE, 'YYYY') ");
				nativeSql.appendSql("              || TO_CHAR(FUN.DTNASC, 'MMDD') < TO_CHAR(CURRENT_DATE, 'YYYYMMDD') ");
				nativeSql.appendSql("       THEN ");
				nativeSql.appendSql("         TO_CHAR(ADD_MONTHS(SYSDATE, 12), 'YYYY') ");
				nativeSql.appendSql("       || TO_CHAR(FUN.DTNASC, 'MMDD') ");
				nativeSql.appendSql("         ELSE TO_CHAR(SYSDATE, 'YYYY') ");
				nativeSql.appendSql("              || TO_CHAR(FUN.DTNASC, 'MMDD') ");
				// DT_ANIV is text and is never turned back into a date, so ordering on it is a
				// string comparison. The fixed-width YYYYMMDD form makes that string order match
				// calendar order.
				nativeSql.appendSql("       END                      AS DT_ANIV ");
				nativeSql.appendSql("FROM   TFPFUN FUN ");
				nativeSql.appendSql("       LEFT JOIN TFPDEP DEP ");
				nativeSql.appendSql("              ON DEP.CODDEP = FUN.CODDEP ");
				nativeSql.appendSql("       LEFT JOIN TSIUSU USU ");
				nativeSql.appendSql("              ON USU.CODEMP = FUN.CODEMP ");
				nativeSql.appendSql("                 AND USU.CODFUNC = FUN.CODFUNC ");
				nativeSql.appendSql("WHERE  FUN.DTDEM IS NULL ");
				nativeSql.appendSql("       AND FUN.DTNASC IS NOT NULL ");
				nativeSql.appendSql("ORDER  BY DT_ANIV ASC, ");
				nativeSql.appendSql("          FUN.NOMEFUNC ASC");

			}else {

				nativeSql.appendSql("SELECT FUN.NOMEFUNC, ");
				nativeSql.appendSql("       DEP.DESCRDEP, ");
				nativeSql.appendSql("       COALESCE(USU.CODUSU, -1) AS CODUSU, ");
				nativeSql.appendSql("       CASE ");
				// Style 112 yields YYYYMMDD. Converting it to VARCHAR(4) keeps only the year, and
				// RIGHT with 4 characters keeps MMDD, matching the TO_CHAR formats of the Oracle
				// branch.
				nativeSql.appendSql("         WHEN CONCAT(CONVERT(VARCHAR(4), GETDATE(), 112), RIGHT( ");
				nativeSql.appendSql("                     CONVERT(VARCHAR(8), FUN.DTNASC, 112), 4)) < ");
				nativeSql.appendSql("              CONVERT(VARCHAR(8), GETDATE(), 112) THEN CONCAT( ");
				nativeSql.appendSql("         CONVERT(VARCHAR(4), DATEADD(YEAR, 1, GETDATE()), 112), ");
				nativeSql.appendSql("                                                       RIGHT( ");
				nativeSql.appendSql("         CONVERT(VARCHAR(8), FUN.DTNASC, 112), 4)) ");
				nativeSql.appendSql("         ELSE CONCAT(CONVERT(VARCHAR(4), GETDATE(), 112), RIGHT( ");
				nativeSql.appendSql("                     CONVERT(VARCHAR(8), FUN.DTNASC, 112), 4)) ");
				nativeSql.appendSql("       END                      AS DT_ANIV ");
				nativeSql.appendSql("FROM   TFPFUN FUN ");
				nativeSql.appendSql("       LEFT JOIN TFPDEP DEP ");
				nativeSql.appendSql("              ON DEP.CODDEP = FUN.CODDEP ");
				nativeSql.appendSql("       LEFT JOIN TSIUSU USU ");
				nativeSql.appendSql("              ON USU.CODEMP = FUN.CODEMP ");
				nativeSql.appendSql("                 AND USU.CODFUNC = FUN.CODFUNC ");
				nativeSql.appendSql("WHERE  FUN.DTDEM IS NULL ");
				nativeSql.appendSql("       AND FUN.DTNASC IS NOT NULL ");
				nativeSql.appendSql("ORDER  BY DT_ANIV ASC, ");
				nativeSql.appendSql("          FUN.NOMEFUNC ASC ");

			}

			// The result set is read to the end inside the try, before the finally block closes
			// the session it belongs to.
			ResultSet 							resultSet 		= nativeSql.executeQuery();

			List<ComVoceAniversarianteDTO>		aniversariantes	= new ArrayList<>();

			ComVoceAniversarianteDTO 			aniversariante;

			while(resultSet.next()) {

				aniversariante = getAniversarianteFromResultSet(resultSet);

				// Rows the mapper rejects come back as null and are skipped rather than added.
				if(aniversariante != null) {

					aniversariantes.add(aniversariante);

				}
			}

			return aniversariantes;

		}finally {

			// Runs even when the query or the mapping throws, so the session opened above is
			// released on every path.
			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Loads one employee's profile by the codEmp and codFunc pair, plus display texts for three
	 * coded fields, then attaches a rating. Returns null when no row matches.
	 */
	public static ComVocePerfilDTO getPerfil(int codEmp, int codFunc) throws Exception {

		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			nativeSql.appendSql("SELECT FUN.CODFUNC, ");
			nativeSql.appendSql("       FUN.CODEMP, ");
			nativeSql.appendSql("       FUN.NOMEFUNC, ");
			nativeSql.appendSql("       FUN.CODEND, ");
			nativeSql.appendSql("       ENDE.NOMEEND, ");
			nativeSql.appendSql("       FUN.NUMEND, ");
			nativeSql.appendSql("       FUN.COMPLEMENTO, ");
			nativeSql.appendSql("       FUN.CODBAI, ");
			nativeSql.appendSql("       BAI.NOMEBAI, ");
			nativeSql.appendSql("       FUN.CEP, ");
			nativeSql.appendSql("       FUN.CODCID, ");
			nativeSql.appendSql("       CID.NOMECID, ");
			nativeSql.appendSql("       FUN.TELEFONE, ");
			nativeSql.appendSql("       FUN.CELULAR, ");
			nativeSql.appendSql("       FUN.EMAIL, ");
			nativeSql.appendSql("       FUN.ESTADOCIVIL, ");
			nativeSql.appendSql("       FUN.NIVESC, ");
			nativeSql.appendSql("       FUN.NACIONALIDADE, ");
			nativeSql.appendSql("       FUN.DTNASC, ");
			nativeSql.appendSql("       FUN.CODEMP, ");
			nativeSql.appendSql("       DEP.DESCRDEP, ");
			nativeSql.appendSql("       FUN.DTADM, ");
			nativeSql.appendSql("       FUN.SALBASE, ");
			nativeSql.appendSql("       CAR.DESCRCARGO, ");
			nativeSql.appendSql("       FCO.DESCRFUNCAO, ");
			nativeSql.appendSql("       EMP.RAZAOSOCIAL, ");
			// Each scalar subquery turns a coded value of FUN into its label from TDDOPC, through
			// the TDDCAM row for table TFPFUN and that field name. A value with no option row
			// gives null.
			nativeSql.appendSql("       (SELECT OPC.OPCAO ");
			nativeSql.appendSql("        FROM   TDDOPC OPC ");
			nativeSql.appendSql("               INNER JOIN TDDCAM CAM ");
			nativeSql.appendSql("                       ON CAM.NUCAMPO = OPC.NUCAMPO ");
			nativeSql.appendSql("        WHERE  CAM.NOMETAB = 'TFPFUN' ");
			nativeSql.appendSql("               AND CAM.NOMECAMPO = 'NACIONALIDADE' ");
			nativeSql.appendSql("               AND OPC.VALOR = FUN.NACIONALIDADE) AS DESCRNACIONALIDADE, ");
			nativeSql.appendSql("       (SELECT OPC.OPCAO ");
			nativeSql.appendSql("        FROM   TDDOPC OPC ");
			nativeSql.appendSql("               INNER JOIN TDDCAM CAM ");
			nativeSql.appendSql("                       ON CAM.NUCAMPO = OPC.NUCAMPO ");
			nativeSql.appendSql("        WHERE  CAM.NOMETAB = 'TFPFUN' ");
			nativeSql.appendSql("               AND CAM.NOMECAMPO = 'NIVESC' ");
			nativeSql.appendSql("               AND OPC.VALOR = FUN.NIVESC)        AS DESCRNIVESC, ");
			nativeSql.appendSql("       (SELECT OPC.OPCAO ");
			nativeSql.appendSql("        FROM   TDDOPC OPC ");
			nativeSql.appendSql("               INNER JOIN TDDCAM CAM ");
			nativeSql.appendSql("                       ON CAM.NUCAMPO = OPC.NUCAMPO ");
			nativeSql.appendSql("        WHERE  CAM.NOMETAB = 'TFPFUN' ");
			nativeSql.appendSql("               AND CAM.NOMECAMPO = 'ESTADOCIVIL' ");
			nativeSql.appendSql("               AND OPC.VALOR = FUN.ESTADOCIVIL)   AS DESCRESTADOCIVIL ");
			// All joins are LEFT, so a missing address, district, city, department, role, function
			// or company still returns the employee, with nulls in those columns.
			nativeSql.appendSql("FROM   TFPFUN FUN ");
			nativeSql.appendSql("       LEFT JOIN TSIEND ENDE ");
			nativeSql.appendSql("              ON FUN.CODEND = ENDE.CODEND ");
			nativeSql.appendSql("       LEFT JOIN TSIBAI BAI ");
			nativeSql.appendSql("              ON FUN.CODBAI = BAI.CODBAI ");
			nativeSql.appendSql("       LEFT JOIN TSICID CID ");
			nativeSql.appendSql("              ON FUN.CODCID = CID.CODCID ");
			nativeSql.appendSql("       LEFT JOIN TSIUSU USU ");
			nativeSql.appendSql("              ON USU.CODEMP = FUN.CODEMP ");
			nativeSql.appendSql("                 AND USU.CODFUNC = FUN.CODFUNC ");
			nativeSql.appendSql("       LEFT JOIN TFPDEP DEP ");
			nativeSql.appendSql("              ON DEP.CODDEP = FUN.CODDEP ");
			nativeSql.appendSql("       LEFT JOIN TFPCAR CAR ");
			nativeSql.appendSql("              ON CAR.CODCARGO = FUN.CODCARGO ");
			nativeSql.appendSql("       LEFT JOIN TFPFCO FCO ");
			nativeSql.appendSql("              ON FCO.CODFUNCAO = FUN.CODFUNCAO ");
			nativeSql.appendSql("       LEFT JOIN TSIEMP EMP ");
			nativeSql.appendSql("              ON EMP.CODEMP = FUN.CODEMP ");
			nativeSql.appendSql("WHERE  FUN.CODEMP = :CODEMP ");
			nativeSql.appendSql("       AND FUN.CODFUNC = :CODFUNC");
			// Bound as named parameters, so codEmp and codFunc reach the query as values rather
			// than as SQL text.
			nativeSql.setNamedParameter("CODEMP", codEmp);
			nativeSql.setNamedParameter("CODFUNC", codFunc);

			ResultSet 		resultSet	= nativeSql.executeQuery();

			// Only the first row is read, and any further rows are ignored.
			if(resultSet.next()) {

				ComVocePerfilDTO perfil =  getPerfilFromResultSet(resultSet);

				if(perfil != null) {

					// getAvaliacao opens and closes its own session while this one and its result
					// set are still open. It yields null instead of throwing, so a rating failure
					// does not lose the profile.
					perfil.setAvaliacao(ComVoceHelper.getAvaliacao(codEmp, codFunc));
				}

				return perfil;
			}

			// With no matching employee, no rating lookup is made.
			return null;


		}finally {

			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Lists every TFPFUN row with a null DTDEM except the one for the given codFunc and codEmp,
	 * ordered by name.
	 */
	public static List<ComVoceFuncionarioDTO> getFuncionariosInteracao(BigDecimal codFunc, BigDecimal codEmp) throws Exception {

		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			nativeSql.appendSql("SELECT FUN.CODEMP, ");
			nativeSql.appendSql("       FUN.CODFUNC, ");
			nativeSql.appendSql("       FUN.NOMEFUNC, ");
			nativeSql.appendSql("       DEP.DESCRDEP, ");
			nativeSql.appendSql("       COALESCE(USU.CODUSU, -1) AS CODUSU ");
			nativeSql.appendSql("FROM   TFPFUN FUN  ");
			nativeSql.appendSql("       LEFT JOIN TFPDEP DEP  ");
			nativeSql.appendSql("              ON DEP.CODDEP = FUN.CODDEP  ");
			nativeSql.appendSql("       LEFT JOIN TSIUSU USU  ");
			nativeSql.appendSql("              ON USU.CODEMP = FUN.CODEMP  ");
			nativeSql.appendSql("                 AND USU.CODFUNC = FUN.CODFUNC ");
			nativeSql.appendSql("WHERE  FUN.DTDEM IS NULL ");
			// NOT over the AND removes only the exact codFunc and codEmp pair, so the same CODFUNC
			// under another CODEMP stays in the list.
			nativeSql.appendSql("       AND NOT ( FUN.CODFUNC = :CODFUNC ");
			nativeSql.appendSql("                 AND FUN.CODEMP = :CODEMP ) ");
			nativeSql.appendSql("ORDER  BY FUN.NOMEFUNC ");

			nativeSql.setNamedParameter("CODFUNC", codFunc);
			nativeSql.setNamedParameter("CODEMP", codEmp);

			ResultSet 								resultSet 		= nativeSql.executeQuery();

			List<ComVoceFuncionarioDTO>				funcionarios	= new ArrayList<>();

			ComVoceFuncionarioDTO 					funcionario;

			while(resultSet.next()) {

				funcionario = getFuncionarioFromResultSet(resultSet);

				if(funcionario != null) {

					funcionarios.add(funcionario);

				}
			}

			return funcionarios;

		}finally {

			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Lists the TFPBEN rows of one company together with the description of their TFPTBE type. The
	 * INNER JOIN drops benefits whose CODTBE has no TFPTBE row, and with no ORDER BY the row order
	 * is not fixed by the query.
	 */
	public static List<ComVoceBeneficioDTO> getBeneficios(int codEmp) throws Exception {

		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			nativeSql.appendSql("SELECT BEN.CODBEN, ");
			nativeSql.appendSql("       BEN.DESCRICAO, ");
			nativeSql.appendSql("       A.DESCRICAO AS TIPO, ");
			nativeSql.appendSql("       BEN.AD_INFBENEFICIO ");
			nativeSql.appendSql("FROM   TFPBEN BEN ");
			nativeSql.appendSql("       INNER JOIN TFPTBE A ");
			nativeSql.appendSql("               ON BEN.CODTBE = A.CODTBE ");
			nativeSql.appendSql("WHERE  BEN.CODEMP = :CODEMP");
			nativeSql.setNamedParameter("CODEMP", codEmp);

			ResultSet 								resultSet 	= nativeSql.executeQuery();

			List<ComVoceBeneficioDTO>				beneficios	= new ArrayList<>();

			ComVoceBeneficioDTO 					beneficio;

			while(resultSet.next()) {

				beneficio = getBeneficioFromResultSet(resultSet);

				if(beneficio != null) {

					beneficios.add(beneficio);

				}
			}

			return beneficios;

		}finally {

			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Finds every company row of the person linked to user codUsu, matched by CPF across TFPFUN,
	 * limited to companies flagged in TFPEMP and ordered by DTADM with the newest first. DTDEM is
	 * not filtered, so rows with a DTDEM value are included and carry it into the DTO.
	 */
	public static List<ComVoceEmpresaDTO> getEmpresasFuncionario(int codUsu) throws Exception {

		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			nativeSql.appendSql("SELECT    FUN.CODEMP, ");
			nativeSql.appendSql("          FUN.CODFUNC, ");
			nativeSql.appendSql("          FUN.NOMEFUNC, ");
			nativeSql.appendSql("          FUN.CODDEP, ");
			nativeSql.appendSql("          DEP.DESCRDEP, ");
			nativeSql.appendSql("          FUN.CPF, ");
			nativeSql.appendSql("          FUN.DTDEM, ");
			nativeSql.appendSql("          EMP.RAZAOSOCIAL, ");
			nativeSql.appendSql("          EMP.INSCESTAD, ");
			nativeSql.appendSql("          EMP.NOMEFANTASIA ");
			nativeSql.appendSql("FROM      TFPFUN FUN ");
			nativeSql.appendSql("LEFT JOIN TFPDEP DEP ");
			nativeSql.appendSql("ON        DEP.CODDEP = FUN.CODDEP ");
			nativeSql.appendSql("LEFT JOIN TSIEMP EMP ");
			nativeSql.appendSql("ON        EMP.CODEMP = FUN.CODEMP ");
			// The = comparison needs the subquery to yield at most one CPF. When it yields none,
			// the comparison is unknown and the list comes back empty.
			nativeSql.appendSql("WHERE     FUN.CPF = ");
			nativeSql.appendSql("          ( ");
			// This inner FUN alias hides the outer one, so FUN inside the subquery means the
			// subquery's own TFPFUN row.
			nativeSql.appendSql("                     SELECT     FUN.CPF ");
			nativeSql.appendSql("                     FROM       TFPFUN FUN ");
			nativeSql.appendSql("                     INNER JOIN TSIUSU USU ");
			nativeSql.appendSql("                     ON         USU.CODFUNC = FUN.CODFUNC ");
			nativeSql.appendSql("                     WHERE      USU.CODUSU = :CODUSU )");
			nativeSql.appendSql("AND       EXISTS ");
			nativeSql.appendSql("          ( ");
			nativeSql.appendSql("                 SELECT 1 ");
			// EMP here means TFPEMP, not the outer TSIEMP, while FUN.CODEMP below refers to the
			// outer row, making this a correlated check per company.
			nativeSql.appendSql("                 FROM   TFPEMP EMP ");
			nativeSql.appendSql("                 WHERE  EMP.CODEMP = FUN.CODEMP ");
			nativeSql.appendSql("                 AND    EMP.INTEGRAEMPPORTALRH = 'S') ");
			nativeSql.appendSql("ORDER BY  FUN.DTADM DESC");

			nativeSql.setNamedParameter("CODUSU", codUsu);

			ResultSet 								resultSet 	= nativeSql.executeQuery();

			List<ComVoceEmpresaDTO>					empresas	= new ArrayList<>();

			while(resultSet.next()) {

				// No null check is needed because this mapper always builds a DTO, and codUsu is
				// passed through rather than read from the query, so every entry carries the same
				// user code.
				empresas.add(getEmpresaFuncionarioFromResultSet(resultSet, codUsu));

			}

			return empresas;

		}finally {

			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Returns the VALOR and OPCAO pairs defined for one field of one table. An unknown table or
	 * field gives an empty list, and with no ORDER BY the order is not fixed by the query.
	 */
	public static List<ComVoceOpcaoDTO> getListaOpcao(String nomeTab, String nomeCampo) throws Exception {

		ComVoceOpcaoDTO			opcao;

		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			nativeSql.appendSql("SELECT OPC.VALOR, ");
			nativeSql.appendSql("       OPC.OPCAO ");
			nativeSql.appendSql("FROM   TDDCAM CAM ");
			nativeSql.appendSql("       INNER JOIN TDDOPC OPC ");
			nativeSql.appendSql("               ON CAM.NUCAMPO = OPC.NUCAMPO ");
			nativeSql.appendSql("WHERE  CAM.NOMETAB = :NOMETAB");
			nativeSql.appendSql("       AND CAM.NOMECAMPO = :NOMECAMPO");
			nativeSql.setNamedParameter("NOMETAB", nomeTab);
			nativeSql.setNamedParameter("NOMECAMPO", nomeCampo);

			ResultSet 				resultSet 	= nativeSql.executeQuery();

			List<ComVoceOpcaoDTO>			opcoes	= new ArrayList<>();

			while(resultSet.next()) {

				opcao = getOpcaoFromResultSet(resultSet);

				opcoes.add(opcao);

			}

			return opcoes;

		}finally {

			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Lists AD_TFPEVENTO rows flagged in APPCVC with a DATA not before the current time, ordered
	 * by DATA, keeping only events that have a detail row for the given company and department.
	 */
	public static List<ComVoceEventoDTO> getEventosCalendario(BigDecimal codEmp, BigDecimal codDep) throws Exception {

		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			nativeSql.appendSql("SELECT NTO.NU, ");
			nativeSql.appendSql("       NTO.EVENTO, ");
			nativeSql.appendSql("       NTO.DATA, ");
			nativeSql.appendSql("       NTO.HORA, ");
			nativeSql.appendSql("       NTO.DESCRICAO ");
			nativeSql.appendSql("FROM   AD_TFPEVENTO NTO ");
			nativeSql.appendSql("WHERE  NTO.APPCVC = 'S' ");
			nativeSql.appendSql("AND NTO.DATA >= SYSDATE ");
			nativeSql.appendSql("       AND EXISTS (SELECT 1 ");
			nativeSql.appendSql("                   FROM   AD_TFPEVENTODET DET ");
			nativeSql.appendSql("                   WHERE  DET.NU = NTO.NU ");
			nativeSql.appendSql("                          AND DET.CODEMP = :CODEMP ");
			// A detail row with a null CODDEP applies to the whole company; otherwise its CODDEP
			// must equal codDep. If codDep is null, the equality is unknown and only company-wide
			// rows match. EXISTS keeps each event once even when several detail rows match.
			nativeSql.appendSql("                          AND ( DET.CODDEP IS NULL ");
			nativeSql.appendSql("                                 OR DET.CODDEP = :CODDEP )) ");
			nativeSql.appendSql("ORDER  BY NTO.DATA ");
			nativeSql.setNamedParameter("CODEMP", codEmp);
			nativeSql.setNamedParameter("CODDEP", codDep);

			ResultSet 				resultSet 	= nativeSql.executeQuery();

			List<ComVoceEventoDTO>	eventos	= new ArrayList<>();

			while(resultSet.next()) {

				eventos.add(getEventoCalendarioFromResultSet(resultSet));

			}

			return eventos;

		}finally {

			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Averages and counts VALOR in AD_TINAVA for the rated CODFUNCAVALIADO within one company. Any
	 * exception is caught, so the caller receives null instead of an error.
	 */
	private static ComVoceAvaliacaoDTO getAvaliacao(int codEmp, int codFunc) throws SQLException {

		JdbcWrapper 	jdbc 	= null;

		try {

			EntityFacade	dwfFacade	= EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();

			NativeSql		nativeSql	= new NativeSql(jdbc);

			// An aggregate without GROUP BY returns exactly one row, so next() is true even when
			// there are no ratings; AVG is then null and COUNT is 0. Both ignore null VALOR
			// entries, so values 4, 5 and null give MEDIA 4.5 and TOTAL 2.
			nativeSql.appendSql("SELECT AVG(VALOR) AS MEDIA, ");
			nativeSql.appendSql("       COUNT(VALOR) AS TOTAL ");
			nativeSql.appendSql("FROM   AD_TINAVA AVA ");
			nativeSql.appendSql("WHERE  AVA.CODEMP = :CODEMP ");
			nativeSql.appendSql("       AND AVA.CODFUNCAVALIADO = :CODFUNC");
			nativeSql.setNamedParameter("CODEMP", codEmp);
			nativeSql.setNamedParameter("CODFUNC", codFunc);

			ResultSet 		resultSet	= nativeSql.executeQuery();

			if(resultSet.next()) {
				return getAvaliacaoFromResultSet(resultSet);
			}

			return null;
		}catch(Exception e) {

			// a failed rating lookup leaves the profile without a rating
			return null;

		}finally {

			// Closes only this method's own session, separate from the one still open in
			// getPerfil.
			JdbcWrapper.closeSession(jdbc);

		}
	}

	/**
	 * Maps one row, or returns null when the name or DT_ANIV is null so the caller skips it.
	 */
	private static ComVoceAniversarianteDTO getAniversarianteFromResultSet(ResultSet rs) throws SQLException {

		String nomeFunc	= rs.getString("NOMEFUNC");
		String dtAniv	= rs.getString("DT_ANIV");

		if(nomeFunc != null && dtAniv != null) {

			ComVoceAniversarianteDTO	aniversariante	= new ComVoceAniversarianteDTO();

			aniversariante.setNomeFunc(nomeFunc);
			aniversariante.setDescrDep(rs.getString("DESCRDEP"));
			// CODUSU is -1, not 0, when no TSIUSU row joined, because of the COALESCE in the
			// query.
			aniversariante.setCodUsu(rs.getInt("CODUSU"));
			// Receives the computed next-birthday string, not the stored DTNASC.
			aniversariante.setDtNasc(dtAniv);

			return aniversariante;

		}

		return null;

	}

	/**
	 * Returns null when CODFUNC or CODEMP is 0 or the name is null. getInt reads SQL null as 0, so
	 * a null key is rejected the same way as a stored 0.
	 */
	private static ComVoceFuncionarioDTO getFuncionarioFromResultSet(ResultSet rs) throws SQLException {

		int codFunc		= rs.getInt("CODFUNC");
		int codEmp		= rs.getInt("CODEMP");
		String nomeFunc	= rs.getString("NOMEFUNC");

		if(codFunc != 0 && codEmp != 0 && nomeFunc != null) {

			ComVoceFuncionarioDTO	funcionario	= new ComVoceFuncionarioDTO();

			funcionario.setCodEmp(codEmp);
			funcionario.setCodFunc(codFunc);
			funcionario.setNomeFunc(nomeFunc);
			funcionario.setDescrDep(rs.getString("DESCRDEP"));
			funcionario.setCodUsu(rs.getInt("CODUSU"));

			return funcionario;

		}

		return null;

	}

	/**
	 * Copies every profile column by its alias and never returns null. Columns read with getInt or
	 * getDouble turn SQL null into 0, so a missing CODEND, CEP or SALBASE reads the same as zero,
	 * while getString and getDate keep null.
	 */
	private static ComVocePerfilDTO getPerfilFromResultSet(ResultSet rs) throws SQLException {

		ComVocePerfilDTO	perfil	= new ComVocePerfilDTO();

		perfil.setNomeFunc(rs.getString("NOMEFUNC"));
		perfil.setCodEnd(rs.getInt("CODEND"));
		perfil.setNomeEnd(rs.getString("NOMEEND"));
		perfil.setNumEnd(rs.getInt("NUMEND"));
		perfil.setComplemento(rs.getString("COMPLEMENTO"));
		perfil.setCodBai(rs.getInt("CODBAI"));
		perfil.setNomeBai(rs.getString("NOMEBAI"));
		perfil.setCep(rs.getInt("CEP"));
		perfil.setCodCid(rs.getInt("CODCID"));
		perfil.setNomeCid(rs.getString("NOMECID"));
		perfil.setTelefone(rs.getString("TELEFONE"));
		perfil.setCelular(rs.getString("CELULAR"));
		perfil.setEmail(rs.getString("EMAIL"));
		perfil.setEstadoCivil(rs.getInt("ESTADOCIVIL"));
		perfil.setNivEsc(rs.getInt("NIVESC"));
		perfil.setNacionalidade(rs.getInt("NACIONALIDADE"));
		perfil.setDtNasc(rs.getDate("DTNASC"));
		perfil.setDescrDep(rs.getString("DESCRDEP"));
		perfil.setDtAdm(rs.getDate("DTADM"));
		perfil.setSalBase(rs.getDouble("SALBASE"));
		perfil.setDescrCargo(rs.getString("DESCRCARGO"));
		perfil.setDescrFuncao(rs.getString("DESCRFUNCAO"));
		perfil.setDescrNacionalidade(rs.getString("DESCRNACIONALIDADE"));
		perfil.setDescrNivEsc(rs.getString("DESCRNIVESC"));
		perfil.setDescrEstadoCivil(rs.getString("DESCRESTADOCIVIL"));
		// The company's RAZAOSOCIAL from the TSIEMP join fills descrEmp.
		perfil.setDescrEmp(rs.getString("RAZAOSOCIAL"));

		return perfil;

	}

	/**
	 * Never returns null. DESCRICAO becomes the title, AD_INFBENEFICIO the description, and TIPO
	 * is the TFPTBE description aliased in the query.
	 */
	private static ComVoceBeneficioDTO getBeneficioFromResultSet(ResultSet rs) throws SQLException {

		ComVoceBeneficioDTO	beneficio	= new ComVoceBeneficioDTO();

		beneficio.setCodBen(rs.getInt("CODBEN"));
		beneficio.setTitulo(rs.getString("DESCRICAO"));
		beneficio.setTipo(rs.getString("TIPO"));
		beneficio.setDescricao(rs.getString("AD_INFBENEFICIO"));

		return beneficio;

	}

	/**
	 * codUsu comes from the caller, not the row. DTDEM stays null when the column is null, while
	 * CODDEP reads as 0.
	 */
	private static ComVoceEmpresaDTO getEmpresaFuncionarioFromResultSet(ResultSet rs, Integer codUsu) throws SQLException {

		ComVoceEmpresaDTO	empresa	= new ComVoceEmpresaDTO();

		empresa.setCodUsu(codUsu);
		empresa.setCodEmp(rs.getInt("CODEMP"));
		empresa.setCodFunc(rs.getInt("CODFUNC"));
		empresa.setNomeFunc(rs.getString("NOMEFUNC"));
		empresa.setCodDep(rs.getInt("CODDEP"));
		empresa.setDescrDep(rs.getString("DESCRDEP"));
		empresa.setCpf(rs.getString("CPF"));
		empresa.setDtDem(rs.getDate("DTDEM"));
		empresa.setRazaoSocial(rs.getString("RAZAOSOCIAL"));
		empresa.setNomeFantasia(rs.getString("NOMEFANTASIA"));
		empresa.setInscEstad(rs.getString("INSCESTAD"));

		return empresa;

	}

	/**
	 * VALOR and OPCAO are both read as strings, whatever their column type.
	 */
	private static ComVoceOpcaoDTO getOpcaoFromResultSet(ResultSet rs) throws SQLException {

		ComVoceOpcaoDTO	opcao	= new ComVoceOpcaoDTO();

		opcao.setValor(rs.getString("VALOR"));
		opcao.setOpcao(rs.getString("OPCAO"));

		return opcao;

	}

	/**
	 * NU becomes the event code, DATA is kept as a java.sql.Date and HORA as a string.
	 */
	private static ComVoceEventoDTO getEventoCalendarioFromResultSet(ResultSet rs) throws SQLException {

		ComVoceEventoDTO	eventoCalendario	= new ComVoceEventoDTO();

		eventoCalendario.setCodEvento(rs.getInt("NU"));
		eventoCalendario.setNome(rs.getString("EVENTO"));
		eventoCalendario.setData(rs.getDate("DATA"));
		eventoCalendario.setHora(rs.getString("HORA"));
		eventoCalendario.setDescricao(rs.getString("DESCRICAO"));

		return eventoCalendario;

	}

	/**
	 * getFloat turns a null MEDIA into 0, so an employee with no ratings gets a DTO with media 0
	 * and total 0 rather than null.
	 */
	private static ComVoceAvaliacaoDTO getAvaliacaoFromResultSet(ResultSet rs) throws SQLException {

		ComVoceAvaliacaoDTO	avaliacao	= new ComVoceAvaliacaoDTO();

		avaliacao.setMedia(rs.getFloat("MEDIA"));
		avaliacao.setTotal(rs.getInt("TOTAL"));

		return avaliacao;

	}
}
