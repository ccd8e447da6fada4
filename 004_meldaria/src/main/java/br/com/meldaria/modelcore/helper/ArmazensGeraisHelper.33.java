package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Helpers for general-warehouse contracts: apuration records, weighing status and billing notes.
 */
public class ArmazensGeraisHelper {

    /**
     * Records contract billing, transport or discount amounts per entry of the list. isMov selects
     * the movement: D for discount, T for transport, anything else for billing.
     */
    public static List<FaturamentoContratos> gravarFaturamentoContratos(EntityFacade dwfFacade, List<FaturamentoContratos> faturamentoContratosList, int tipoFat, String isMov) throws Exception {
        List<FaturamentoContratos> contratos = new ArrayList<>();
        for (FaturamentoContratos faturamentoContratos : faturamentoContratosList) {
            DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ApuracaoContratoArmarzenagem");
            // A positive CODFATCONT means the apuration already exists and its rows are updated;
            // otherwise a new apuration row is created.
            if (faturamentoContratos.getCodFatCont() != null && faturamentoContratos.getCodFatCont().compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                Collection<PersistentLocalEntity> comercialProdutos = dwfFacade.findByDynamicFinder(new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ?  ", new Object[]{faturamentoContratos.getCodFatCont()}));
                if (!comercialProdutos.isEmpty()) {
                    BigDecimal vlrFat = faturamentoContratos.getVlrFat();
                    for (PersistentLocalEntity itensEntity : comercialProdutos) {
                        DynamicVO comercioProdutoVO = (DynamicVO) itensEntity.getValueObject();
                        BigDecimal vlrLiq = comercioProdutoVO.asBigDecimalOrZero("VLRLIQ");
                        if ("D".equals(isMov)) {
                            comercioProdutoVO.setProperty("VLRDESC", faturamentoContratos.getVlrDes().add(vlrLiq));
                            comercioProdutoVO.setProperty("VLRLIQ", vlrLiq);
                            comercioProdutoVO.setProperty("VLRLIQFAT", vlrLiq);
                        } else if ("T".equals(isMov)) {
                            comercioProdutoVO.setProperty("VLRTRANS", faturamentoContratos.getVlrTrans());
                            comercioProdutoVO.setProperty("VLRLIQ", vlrLiq);
                            comercioProdutoVO.setProperty("VLRLIQFAT", vlrLiq);
                        } else {
                            // Billing accumulates: VLRFATURADO 400 plus an incoming 200 stores
                            // 600.
                            comercioProdutoVO.setProperty("VLRFATURADO", comercioProdutoVO.asBigDecimalOrZero("VLRFATURADO").add(vlrFat));
                            comercioProdutoVO.setProperty("VLRLIQ", vlrLiq);
                            comercioProdutoVO.setProperty("VLRLIQFAT", vlrLiq);
                        }
                        // The settled total adds billed, transport and discount amounts, e.g. 600
                        // + 50 + 30 = 680, which is then compared to VALORSERVICO.
                        BigDecimal totApurado = comercioProdutoVO.asBigDecimalOrZero("VLRFATURADO")
                                .add(comercioProdutoVO.asBigDecimalOrZero("VLRTRANS"))
                                .add(comercioProdutoVO.asBigDecimalOrZero("VLRDESC"));
                        // Status: F when fully settled, P when still partial, A otherwise
                        if (!"D".equals(isMov)) {
                            // Transport compares VALORSERVICO to the total exactly, with no
                            // rounding.
                            if ("T".equals(isMov)) {
                                if (comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO").compareTo(totApurado) == 0) {
                                    comercioProdutoVO.setProperty("STATUS", "F");
                                } else if (comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO").compareTo(totApurado) > 0) {
                                    comercioProdutoVO.setProperty("STATUS", "P");
                                } else {
                                    comercioProdutoVO.setProperty("STATUS", "A");
                                }
                            } else {
                                // The full-billing branch rounds VALORSERVICO to 2 places only for
                                // the equality test, so 100.004 against a total of 100.00 yields
                                // F; the greater-than test below still uses the unrounded value.
                                if (BigDecimalUtil.getRounded(comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO"), 2).compareTo(totApurado) == 0) {
                                    comercioProdutoVO.setProperty("STATUS", "F");
                                } else if (comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO").compareTo(totApurado) > 0) {
                                    comercioProdutoVO.setProperty("STATUS", "P");
                                } else {
                                    comercioProdutoVO.setProperty("STATUS", "A");
                                }
                            }
                        }
                        itensEntity.setValueObject((EntityVO) comercioProdutoVO);
                    }
                }
                // Every input entry is returned, whether it was updated or newly created.
                contratos.add(faturamentoContratos);
            } else {
                // Remaining amount is the service value minus what is already billed, with null
                // billed taken as zero, e.g. 1000 - 400 = 600. getValorServ must not be null.
                BigDecimal vlrFat = faturamentoContratos.getValorServ().subtract(faturamentoContratos.getVlrFat() != null ? faturamentoContratos.getVlrFat() : BigDecimalUtil.ZERO_VALUE);
                historicoVO.setProperty("CONTRATO", faturamentoContratos.getNumContrato());
                historicoVO.setProperty("CODPARC", faturamentoContratos.getCodParc());
                historicoVO.setProperty("NOME", faturamentoContratos.getNome());
                historicoVO.setProperty("CODSERV", faturamentoContratos.getCodServ());
                historicoVO.setProperty("TIPCOBR", faturamentoContratos.getTipCobr());
                // Period text maps case-insensitively: Quinzenal to Q, Mensal to M, anything else,
                // including null, to F.
                historicoVO.setProperty("PERCOBRA", "Quinzenal".equalsIgnoreCase(faturamentoContratos.getPerConbr()) ? "Q" : "Mensal".equalsIgnoreCase(faturamentoContratos.getPerConbr()) ? "M" : "F");
                historicoVO.setProperty("VLRFATURADO", faturamentoContratos.getValorServ());
                historicoVO.setProperty("DATAINICIO", faturamentoContratos.getDataInicio());
                historicoVO.setProperty("DATAFINAL", faturamentoContratos.getDataFinal());
                historicoVO.setProperty("PESOTOTAL", faturamentoContratos.getPesoTotal());
                historicoVO.setProperty("TOTALSACAS", faturamentoContratos.getTotalSacas());
                historicoVO.setProperty("VALORSERVICO", faturamentoContratos.getValorServ());
                historicoVO.setProperty("VLRFATURADO", faturamentoContratos.getVlrFat());
                historicoVO.setProperty("VLRDESC", faturamentoContratos.getVlrDes());
                historicoVO.setProperty("VLRTRANSORIG", faturamentoContratos.getCodTransOrig());
                historicoVO.setProperty("CODTRANSORIG", faturamentoContratos.getQtdTransOrig());
                historicoVO.setProperty("VLRTRANS", faturamentoContratos.getVlrTrans());
                historicoVO.setProperty("VLRLIQ", vlrFat);
                historicoVO.setProperty("VLRLIQFAT", vlrFat);
                // The company comes from the contract record in TCSCON.
                historicoVO.setProperty("CODEMP",
                        NativeSql.getBigDecimal("CODEMP", "TCSCON", "NUMCONTRATO = :NUMCONTRATO",  faturamentoContratos.getNumContrato()));

                // F when nothing remains, A when neither billed nor transport is positive,
                // otherwise P. When the remainder is non-zero, getVlrFat and getVlrTrans must not
                // be null.
                if (BigDecimalUtil.ZERO_VALUE.compareTo(vlrFat) == 0) {
                    historicoVO.setProperty("STATUS", "F");
                } else if (BigDecimalUtil.ZERO_VALUE.compareTo(faturamentoContratos.getVlrFat()) >= 0 && BigDecimalUtil.ZERO_VALUE.compareTo(faturamentoContratos.getVlrTrans()) >= 0) {
                    historicoVO.setProperty("STATUS", "A");
                } else {
                    historicoVO.setProperty("STATUS", "P");
                }
                // Only tipoFat 1 stores E; every other value stores A.
                historicoVO.setProperty("TIPO", tipoFat == 1 ? "E" : "A");
                historicoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                dwfFacade.createEntity("ApuracaoContratoArmarzenagem", (EntityVO) historicoVO);
                // The generated key is read back after creation so the item row below can point to
                // it; the caller's object is updated with it too.
                faturamentoContratos.setCodFatCont(historicoVO.asBigDecimalOrZero("CODFATCONT"));
                contratos.add(faturamentoContratos);
            }
            // Transport always writes an item row keyed by the transport note. Other movements
            // write one only when getNuNota is positive, and getNuNota must not be null.
            if ("T".equals(isMov)) {
                DynamicVO itensVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ApuracaoContratoItens");
                // Falls back to the key just created when the input carried no positive
                // CODFATCONT.
                itensVO.setProperty("CODFATCONT", faturamentoContratos.getCodFatCont() != null &&  faturamentoContratos.getCodFatCont().compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ?  faturamentoContratos.getCodFatCont() : historicoVO.asBigDecimalOrZero("CODFATCONT"));
                itensVO.setProperty("NUNOTA", faturamentoContratos.getCodTransOrig());
                itensVO.setProperty("VLRLIQFAT", faturamentoContratos.getQtdTransOrig());
                dwfFacade.createEntity("ApuracaoContratoItens", (EntityVO) itensVO);
            } else if (BigDecimalUtil.ZERO_VALUE.compareTo(faturamentoContratos.getNuNota()) < 0) {
                DynamicVO itensVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ApuracaoContratoItens");
                itensVO.setProperty("CODFATCONT",  faturamentoContratos.getCodFatCont() != null &&  faturamentoContratos.getCodFatCont().compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ?  faturamentoContratos.getCodFatCont() : historicoVO.asBigDecimalOrZero("CODFATCONT"));
                itensVO.setProperty("NUNOTA", faturamentoContratos.getNuNota());
                itensVO.setProperty("VLRLIQFAT", faturamentoContratos.getVlrFat());
                dwfFacade.createEntity("ApuracaoContratoItens", (EntityVO) itensVO);
            }
        }
        return contratos;
    }

	/**
	 * Zero port and weighing numbers make the NUMNOTATRANS lookup below skip.
	 */
	public static JsonObject getFillContrato(EntityFacade entity, BigDecimal numContrato) throws Exception {
		return getFillContrato(entity, numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);
	}

	public static JsonObject getFillContrato(EntityFacade entity, BigDecimal numContrato, BigDecimal numPort, BigDecimal numPesagem) throws Exception {
		// Only TIPOARM 'A' contracts qualify, and only the first match is used. With no match the
		// returned object is empty.
		Collection<DynamicVO> itens = entity.findByDynamicFinderAsVO(new FinderWrapper("ContratoArmazenagemGeral", "this.TIPOARM = 'A' AND " + "this.NUMCONTRATO = ?", new Object[]{numContrato}));

		JsonObject listTask = new JsonObject();

		if (!itens.isEmpty()) {
			DynamicVO contratoVO = itens.iterator().next();

			listTask.addProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
			listTask.addProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
			listTask.addProperty("PADCLASS", contratoVO.asBigDecimal("PADCLASS"));

			// Only the first product linked to the contract supplies CODPROD and DECVLR.
			Collection<DynamicVO> listPrecoVO = contratoVO.asCollection("ProdutoServicoContrato2");
			if (!listPrecoVO.isEmpty()) {
				DynamicVO produtoContrato = listPrecoVO.iterator().next();
				if (produtoContrato != null && produtoContrato.asBigDecimalOrZero("Produto.CODPROD").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
					DynamicVO portariaVO = (DynamicVO) JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO("Produto",
							new Object[]{produtoContrato.asBigDecimal("Produto.CODPROD")
					});
					listTask.addProperty("CODPROD", portariaVO.asBigDecimal("CODPROD"));
					listTask.addProperty("DECVLR", portariaVO.asBigDecimal("DECVLR"));
				}
			}
			// The transport note is looked up only when both port and contract are positive.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(numPort) < 0 && BigDecimalUtil.ZERO_VALUE.compareTo(numContrato) < 0) {
				
				BigDecimal numNotaTrans = NativeSql.getBigDecimal("NUMNOTATRANS", "TGAPOI", "NUMCONTRATO = ? AND CODPORT = ?", new Object[]{numContrato ,numPort});
				// A missing transport note is reported as zero.
				listTask.addProperty("NUMNOTATRANS", BigDecimalUtil.getValueOrZero(numNotaTrans));
			
			}
		}
		return listTask;
	}

	/**
	 * Moves weighings from status G to D for the entry note behind the given note, using the
	 * highest NUNOTAORIG recorded in TGFVAR. The subquery is compared with =, so it must yield at
	 * most one NUMPESAGEM or the database raises an error.
	 */
	public static void atualizarPesagemNotaDeposito(BigDecimal nuNota) throws Exception {
		StringBuffer where = new StringBuffer();

		where.append("this.NUMPESAGEM = ( ");
		where.append("SELECT ");
		where.append(" I.NUMPESAGEM ");
		where.append("FROM ");
		where.append("\tTGAPESI I ");
		where.append("\tINNER JOIN TGAPES P ON(I.NUMPESAGEM = P.NUMPESAGEM) ");
		where.append("\tINNER JOIN TGFCAB C ON(I.NUNOTA = C.NUNOTA) ");
		where.append("WHERE ");
		where.append("\tI.NUNOTA = (SELECT MAX(V.NUNOTAORIG) FROM TGFVAR V WHERE V.NUNOTA = ?) ");
		where.append("\tAND P.STATUS = 'G' ");
		where.append("\tAND C.TIPMOV = 'N') ");


		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<PersistentLocalEntity> pesagemEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("PesagemMultipla", where.toString() , new Object[] {nuNota}));

		if (!pesagemEntity.isEmpty()) {
			for (PersistentLocalEntity itemPesagem : pesagemEntity) {
				DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
	
				pesagemVO.setProperty("STATUS", "D");
				// Assigning the value object back is what persists the new status.
				itemPesagem.setValueObject((EntityVO) pesagemVO);
			}
		}
	}

	/**
	 * Bulk form of the weighing update for several notes. Only weighings in status G whose note
	 * has TIPMOV 'N' change to D.
	 */
	public static void atualizarPesagem(Collection<BigDecimal> listNuNota) throws Exception {
		StringBuffer where = new StringBuffer();

		where.append("this.NUMPESAGEM  ");
		where.append("IN ( SELECT   ");
		where.append("\t\t\tI.NUMPESAGEM  ");
		where.append("\t\tFROM  ");
		where.append("\t\t\tTGAPESI I,  ");
		where.append("\t\t\tTGFCAB CAB  ");
		where.append("\t\tWHERE  ");
		where.append("\t\t\tI.NUNOTA = CAB.NUNOTA  ");
		where.append("\t\t\tAND CAB.NUNOTA IN( " + UsuarioUtil.buildJDBCParamListValues(listNuNota) + " )  ");
		where.append("\t\t\tAND STATUS = 'G'  ");
		where.append("\t\t\tAND CAB.TIPMOV = 'N'  ");
		where.append("\t)");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The note numbers are written into the SQL text, so no bind parameters are passed.
		Collection<PersistentLocalEntity> pesagemEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("PesagemMultipla", where.toString(), new Object[]{}));

		if (!pesagemEntity.isEmpty()) {
			for (PersistentLocalEntity itemPesagem : pesagemEntity) {
				DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
				pesagemVO.setProperty("STATUS", "D");
				itemPesagem.setValueObject((EntityVO) pesagemVO);
			}
		}
	}

	public static BigDecimal createNotasFaturamento(String notasGeradas, BigDecimal codTipOper, String serie, String dtEmissao, int chkTipFat,  BigDecimal numContrato, Timestamp dataInicio, Timestamp dataFinal, BigDecimal codServ, BigDecimal valorServ, BigDecimal pesoTotal, BigDecimal nfOrig, BigDecimal nuNota , Map<BigDecimal, BigDecimal> itensEditados, CentralItemNota centralItem, CACHelper cacHelper, ImpostosHelpper impHelper, String tipCob, String TipapurPer) throws Exception, ParseException, PersistenceException {
		Date ultRef = null;

		if(chkTipFat == 1){
			//Export/Recep
			ultRef = NativeSql.getTimestamp("DTREFEXPREC", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);
		} else if(chkTipFat == 2) {
			ultRef = NativeSql.getTimestamp("DTREFARMAZE", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);
		} else {
			ultRef = TimeUtils.getNow();
		}
		
		if(ultRef == null) {
			ultRef = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);
		}
		
		// A missing start date becomes the current time.
		if(dataInicio == null){
			dataInicio = new Timestamp(System.currentTimeMillis());
		}

		NotaGerada nota = new NotaGerada();
		nota.setNumContrato(numContrato);
		nota.setDataInicio(dataInicio != null ? dataInicio : TimeUtils.getNow());
		// A missing end date becomes the current time.
		nota.setDataFinal(dataFinal != null ? dataFinal : TimeUtils.getNow());
		nota.setCodTop(codTipOper);
		nota.setSerie(serie);
		nota.setDtEmissao(dtEmissao);
		nota.setChkTipFat(chkTipFat);
		nota.setCodProd(codServ);
		nota.setNuNota(nuNota);
		// The total field carries pesoTotal rounded to 2 decimal places.
		nota.setVlrTotal(BigDecimalUtil.getRounded(pesoTotal, 2));
		nota.setVlrUnitario(valorServ);
		nota.setNfOrig(nfOrig);
		nota.setItensEditados(itensEditados);
		nota.setTipCob(tipCob);
		nota.setTipApurPerc(TipapurPer);

		DynamicVO dyVO = gerarNotaExpRecp(centralItem, cacHelper, impHelper, nota, valorServ, pesoTotal);
		// The returned value is the NUNOTA of the note built by gerarNotaExpRecp.
		BigDecimal ultNota = dyVO.asBigDecimal("NUNOTA");
		
		return ultNota;
	}
}
