package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.modelcore.fileparser.Row;
import com.meldaria.util.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Reads Serasa records into maps and collections of maps.
 */
public class ProcessadorSerasa {

    /**
     * Shared by every instance. Used only to turn the B004 DESDE timestamp into text such as
     * "05/03/2010".
     */
    private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Static, so its value is shared by all instances. The L040901 and L041001 extractors store it
     * as CPFCNPJ when isSocio is true.
     */
    private static String socioTemp;

    /**
     * Static switch read by extractL040901 and extractL041001. When false, both store the
     * fourteen-zero value as CPFCNPJ instead of socioTemp.
     */
    private static boolean isSocio;

    /**
     * Static list that extractL041000 appends to. Its entries outlive any single
     * InformacoesConsultaRelato, and extractL041001 reads only the first one.
     */
    private static List<Map<String, Object>> totalRecheque = new ArrayList<>();

    /**
     * Holds the data of one Serasa consultation. Each extractXXX method takes one record type,
     * named by its suffix, and fills a field. Every field stays null until the first record of its
     * kind arrives.
     */
    public static class InformacoesConsultaRelato {

        private Map<String, Object> dadosCadastrais;
        private Map<String, Object> relato;
        private Map<String, Object> bureau;
        private Collection<Map<String, Object>> resumos;
        private Collection<Map<String, Object>> chequeSemFundoAchei;

        private Collection<Map<String,Object>> recheque;
        private Collection<Map<String, Object>> docRoubasFurtadosExtraviados;
        private Collection<Map<String, Object>> veiculos;
        private Collection<Map<String, Object>> imoveis;
        private Collection<Map<String, Object>> outrosBens;
        private Map<String, Object> outraAtividade;
        private Collection<Map<String, Object>> referenciasBancarias;

        /**
         * Builds one entry for chequeSemFundoAchei, flagged CCF = "S". VALORTOTAL is copied from a
         * CHEQUE summary in resumos that matches the current socio mode.
         */
        public void extractL040901(Row r) {
            Map<String, Object> map = new HashMap<>();
            map.put("QTDEOCOR", r.getFieldValue("OCOR"));
            map.put("DATAOCOR", r.asTimestampSerasa("DATACCF"));
            map.put("NMRCHEQUE", r.getFieldValue("CHEQUE"));
            map.put("QTDEBANCO", r.getFieldValue("QTDE"));
            map.put("BANCOCCF", r.getFieldValue("BANCOCCF"));
            map.put("AGENCIACCF", r.getFieldValue("AGENCCCF"));
            map.put("CIDACCF", r.getFieldValue("CIDACCF"));
            map.put("UFCCF", r.getFieldValue("UFCCF"));
            map.put("CDNATU", r.getFieldValue("CDNATUACHEI"));
            map.put("RESERVADOSERASA", r.getFieldValue("RESERVADOSERASA"));
            map.put("CCF", "S");
            // If resumos is still null, or a summary lacks GRUPORESUMO or CPFCNPJ, the exception
            // ends the loop here. The entry is still added, only without VALORTOTAL.
            try{
                if (isSocio) {
                    map.put("CPFCNPJ", socioTemp);
                    // When several summaries match, the last one's VALORTOTAL wins.
                    for(Map<String, Object> resumo : resumos) {
                        // This matches any CHEQUE summary whose CPFCNPJ is not the fourteen-zero
                        // value. It is not compared with socioTemp.
                        if(resumo.get("GRUPORESUMO").equals("CHEQUE") && !resumo.get("CPFCNPJ").equals("00000000000000")) {
                            map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
                        }
                    }
                }else{
                    map.put("CPFCNPJ", "00000000000000");
                    for(Map<String, Object> resumo : resumos) {
                        if(resumo.get("GRUPORESUMO").equals("CHEQUE") && resumo.get("CPFCNPJ").equals("00000000000000")) {
                            map.put("VALORTOTAL", resumo.get("VALORTOTAL"));
                        }
                    }
                }
            }catch(Exception e){
            }
            chequeSemFundoAchei = addOnCollection(chequeSemFundoAchei, map);
        }

        /**
         * Appends to the static totalRecheque rather than to this instance. Each L041000 record
         * adds one more entry.
         */
        public void extractL041000(Row r) {
            Map<String, Object> map = new HashMap<>();
            map.put("QTDOCO", r.getFieldValue("QTDOCO"));
            map.put("QTDULTOCO", r.getFieldValue("QTDULTOCO"));
            totalRecheque.add(map);
        }

        public void extractL041001(Row r) {
            Map<String, Object> map = new HashMap<>();
            map.put("DATA", r.asTimestampSerasa("DATA"));
            map.put("BANCO", r.getFieldValue("BANCORECH"));
            map.put("AGENCIA", r.getFieldValue("AGENCRECH"));
            map.put("CONTACORRENTE", r.getFieldValue("CONTA"));
            map.put("DIGITOCONTA", r.getFieldValue("DGCON"));
            map.put("CHEQUEINICIAL", r.getFieldValue("CHINI"));
            map.put("CHEQUEFINAL", r.getFieldValue("CHFIN"));
            map.put("MOTIVO", r.getFieldValue("MOTIVO"));
            map.put("CONTACORRENTEDOZE", r.getFieldValue("CONTA12"));
            // Only the first L041000 totals are copied into every L041001 entry. With none
            // recorded, both counts become the string "0".
            if(totalRecheque.size() > 0) {
                Iterator<Map<String, Object>> iterator = totalRecheque.iterator();
                if (iterator.hasNext()) {
                    Map<String, Object> linha = iterator.next();
                    map.put("QTDOCO", linha.get("QTDOCO"));
                    map.put("QTDULTOCO", linha.get("QTDULTOCO"));
                }
            } else {
                map.put("QTDOCO", "0");
                map.put("QTDULTOCO", "0");
            }
            try{
                if (isSocio) {
                    map.put("CPFCNPJ", socioTemp);
                }else{
                    map.put("CPFCNPJ", "00000000000000");
                }
            }catch(Exception e){
            }
            recheque = addOnCollection(recheque, map);
        }

        public void extractL571001(Row r) {
            // Later put calls on a map use the field directly. So the first key of each method
            // must go through addOnMap, which assigns the field.
            dadosCadastrais = addOnMap(dadosCadastrais, "INSCRICAOESTADUAL", StringUtils.trim(r.getFieldValue("INSCRICAOESTADUAL")));
        }

        public void extractL080102(Row r) {
            relato = addOnMap(relato, "CODIGODERETORNO", StringUtils.trim(r.getFieldValue("CODIGODERETORNO")));
            relato.put("MENSAGEMGERENCIE", StringUtils.trim(r.getFieldValue("MENSAGEMGERENCIE")));
            relato.put("MENSAGEMCONFIE", StringUtils.trim(r.getFieldValue("MENSAGEMCONFIE")));
        }

        public void extractB001(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "NOME", StringUtils.trim(r.getFieldValue("GRAFIA")));
            dadosCadastrais.put("RG", StringUtils.trim(r.getFieldValue("RG")));
            dadosCadastrais.put("DATANASC", r.asTimestampSerasa("DATANASC"));
            dadosCadastrais.put("SITCPF", StringUtils.trim(r.getFieldValue("NOVASITUACAO")));
        }

        public void extractB002(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "NOMEMAE", StringUtils.trim(r.getFieldValue("NOMEMAE")));
            dadosCadastrais.put("SEXO", StringUtils.trim(r.getFieldValue("SEXO")));
            dadosCadastrais.put("TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
            dadosCadastrais.put("EMISRG", StringUtils.trim(r.getFieldValue("ORGAOEMIS")));
            dadosCadastrais.put("DTRG", r.asTimestampSerasa("DATAEMIS"));
            dadosCadastrais.put("UFRG", StringUtils.trim(r.getFieldValue("UFEMISSOR")));
        }

        public void extractB003(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "ESTADOCIVIL", StringUtils.trim(r.getFieldValue("ESTADOCIVIL")));
            dadosCadastrais.put("NRODEPENDENTES", r.asBigDecimal("DEPEND"));
            dadosCadastrais.put("ESCOLARIDADE", StringUtils.trim(r.getFieldValue("ESCOLAR")));
            dadosCadastrais.put("MUNNASC", StringUtils.trim(r.getFieldValue("MUNNASC")));
            dadosCadastrais.put("UFNASC", StringUtils.trim(r.getFieldValue("UFNASC")));
            // The spouse document is formatted as an individual ("F") and stored only when
            // present.
            if (r.getFieldValue("CPFCONJUGE") != null) {
                dadosCadastrais.put("CPFCONJUGE", StringUtils.formataCgcCpf("F", r.getFieldValue("CPFCONJUGE")));
            }
            // A phone is stored only when both DDD and number are present. The DDD is prefixed
            // before formatting: 11 and 32345678 become "1132345678" for formataTelefone3.
            if(r.getFieldValue("DDDRES") != null && r.getFieldValue("FONERES") != null) {
                dadosCadastrais.put("DDDRES", String.valueOf(r.asBigDecimal("DDDRES")));
                dadosCadastrais.put("FONERES", StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDRES")) + String.valueOf(r.asBigDecimal("FONERES"))));
            }
            if(r.getFieldValue("DDDCOML") != null && r.getFieldValue("FONECOML") != null) {
                dadosCadastrais.put("DDDCOM", String.valueOf(r.asBigDecimal("DDDCOML")));
                dadosCadastrais.put("FONECOM", StringUtils.formataTelefone3(String.valueOf(r.asBigDecimal("DDDCOML")) + String.valueOf(r.asBigDecimal("FONECOML"))));
            }
            if(r.getFieldValue("DDDCEL") != null && r.getFieldValue("CELULAR") != null) {
                String dddCel = String.valueOf(r.asBigDecimal("DDDCEL"));
                // String.valueOf on a null BigDecimal yields "null". In that case DDDCEL is left
                // out and CELULAR is formatted from the number alone.
                if("null".equals(dddCel)){
                    System.out.println("ProcessadorSerasa -> Falha ao processar DDDCEL -> "+r.getFieldValue("DDDCEL"));
                    dddCel = "";
                }else{
                    dadosCadastrais.put("DDDCEL", dddCel);
                }
                dadosCadastrais.put("CELULAR", StringUtils.formataTelefone3(dddCel + String.valueOf(r.asBigDecimal("CELULAR"))));
            }
            dadosCadastrais.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
        }

        public void extractB004(Row r) {
            dadosCadastrais = addOnMap(dadosCadastrais, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDERECO")));
            dadosCadastrais.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
            dadosCadastrais.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
            dadosCadastrais.put("UF", StringUtils.trim(r.getFieldValue("UF")));
            dadosCadastrais.put("CEP", StringUtils.formataCep(r.getFieldValue("CEP")));
            // Stored as dd/MM/yyyy text, unlike DATANASC and DTRG, which keep the timestamp
            // object. With no DESDE the key is not set.
            if(r.asTimestampSerasa("DESDE") != null) {
                dadosCadastrais.put("DTRESIDECIA", DDMMYYYY.format(r.asTimestampSerasa("DESDE")));
            }
        }

        public void extractB005(Row r) {
            // B005, B006, B011, B013, B014, B015, B054 and B280 all write into this one bureau
            // map. Their key names must stay distinct, or a later record overwrites an earlier
            // one.
            bureau = addOnMap(bureau, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
            bureau.put("RENDA", StringUtils.trim(r.getFieldValue("RENDA")));
            bureau.put("CTSERIE", StringUtils.trim(r.getFieldValue("CTSERIE")));
            bureau.put("NUMCT", StringUtils.trim(r.getFieldValue("NUMCT")));
        }

        public void extractB006(Row r) {
            bureau = addOnMap(bureau, "EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
            // Here DESDE is kept as trimmed raw text, not parsed as in extractB004.
            bureau.put("DTADMISSAO", StringUtils.trim(r.getFieldValue("DESDE")));
            bureau.put("PROFISSAO", StringUtils.trim(r.getFieldValue("PROFISSAO")));
            bureau.put("CARGO", StringUtils.trim(r.getFieldValue("CARGO")));
        }

        public void extractB011(Row r) {
            bureau = addOnMap(bureau, "REFPESSOAL1", StringUtils.trim(r.getFieldValue("PESSOA1")));
            bureau.put("REFDDD1", StringUtils.trim(r.getFieldValue("DDD1")));
            bureau.put("REFFONE1", StringUtils.trim(r.getFieldValue("FONE1")));
            bureau.put("REFRAMAL1", StringUtils.trim(r.getFieldValue("RAMAL1")));
            bureau.put("REFPESSOAL2", StringUtils.trim(r.getFieldValue("PESSOA2")));
            bureau.put("REFDDD2", StringUtils.trim(r.getFieldValue("DDD2")));
            bureau.put("REFFONE2", StringUtils.trim(r.getFieldValue("FONE2")));
            bureau.put("REFRAMAL2", StringUtils.trim(r.getFieldValue("RAMAL2")));
        }

        public void extractB012(Row r) {
            // A fresh map per record, so each B012 becomes its own entry in referenciasBancarias.
            Map<String, Object> refBancaria = null;
            refBancaria = addOnMap(refBancaria, "BANCO", StringUtils.trim(r.getFieldValue("BANCO")));
            refBancaria.put("AGENCIA", StringUtils.trim(r.getFieldValue("AGENCIA")));
            refBancaria.put("CONTA", StringUtils.trim(r.getFieldValue("CONTA")));
            refBancaria.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
            refBancaria.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
            refBancaria.put("FONE", StringUtils.trim(r.getFieldValue("FONE")));
            refBancaria.put("DTABERTURA", StringUtils.trim(r.getFieldValue("DESDE")));
            referenciasBancarias = addOnCollection(referenciasBancarias, refBancaria);
        }

        public void extractB013(Row r) {
            // BANCO1 and BANCO2 are also read by extractB014. The CHQESP suffix keeps the two
            // records from overwriting each other in bureau.
            bureau = addOnMap(bureau, "BANCO1CHQESP", StringUtils.trim(r.getFieldValue("BANCO1")));
            bureau.put("LIMITE1CHQESP", StringUtils.trim(r.getFieldValue("LIMITE1")));
            bureau.put("BANCO2CHQESP", StringUtils.trim(r.getFieldValue("BANCO2")));
            bureau.put("LIMITE2CHQESP", StringUtils.trim(r.getFieldValue("LIMITE2")));
        }

        public void extractB014(Row r) {
            // The CC prefix separates these from the BANCO1/BANCO2 values stored by extractB013.
            bureau = addOnMap(bureau, "CCBANCO1", StringUtils.trim(r.getFieldValue("BANCO1")));
            bureau.put("CCBANDEIRA1", StringUtils.trim(r.getFieldValue("BANDEIRA1")));
            bureau.put("CCBANCO2", StringUtils.trim(r.getFieldValue("BANCO2")));
            bureau.put("CCBANDEIRA2", StringUtils.trim(r.getFieldValue("BANDEIRA2")));
            bureau.put("CCOUTREMIS", StringUtils.trim(r.getFieldValue("OUTREMIS")));
            bureau.put("CCBANDEIRA3", StringUtils.trim(r.getFieldValue("BANDEIRA3")));
            bureau.put("CCTIPOSEGURO", StringUtils.trim(r.getFieldValue("TIPOSEGCC")));
        }

        public void extractB015(Row r) {
            bureau = addOnMap(bureau, "TIPOSEG", StringUtils.trim(r.getFieldValue("TIPOSEG")));
            bureau.put("TIPOSEG2", StringUtils.trim(r.getFieldValue("TIPOSEG2")));
            bureau.put("TIPOSEG3", StringUtils.trim(r.getFieldValue("TIPOSEG3")));
            bureau.put("TIPOSEG4", StringUtils.trim(r.getFieldValue("TIPOSEG4")));
            bureau.put("TIPOSEG5", StringUtils.trim(r.getFieldValue("TIPOSEG5")));
        }

        public void extractB051(Row r) {
            // B051, B052 and B053 share outraAtividade. Keys such as ENDERECO and CIDADE repeat
            // those in dadosCadastrais but live in a separate map.
            outraAtividade = addOnMap(outraAtividade, "OCUPACAO", StringUtils.trim(r.getFieldValue("OCUPACAO")));
            outraAtividade.put("EMPRESA", StringUtils.trim(r.getFieldValue("EMPRESA")));
        }

        public void extractB052(Row r) {
            outraAtividade = addOnMap(outraAtividade, "ENDERECO", StringUtils.trim(r.getFieldValue("ENDER")));
            outraAtividade.put("BAIRRO", StringUtils.trim(r.getFieldValue("BAIRRO")));
            outraAtividade.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
        }

        public void extractB053(Row r) {
            outraAtividade = addOnMap(outraAtividade, "TELEFONE", StringUtils.trim(r.getFieldValue("TELOUT")));
            outraAtividade.put("DDD", StringUtils.trim(r.getFieldValue("DDD")));
            outraAtividade.put("RAMAL", StringUtils.trim(r.getFieldValue("RAMAL")));
        }

        public void extractB054(Row r) {
            bureau = addOnMap(bureau, "OUTRRENDA", StringUtils.trim(r.getFieldValue("OUTRRENDA")));
            bureau.put("PERIODIC", StringUtils.trim(r.getFieldValue("PERIODIC")));
            bureau.put("ORIGEM1", StringUtils.trim(r.getFieldValue("ORIGEM1")));
            bureau.put("ORIGEM2", StringUtils.trim(r.getFieldValue("ORIGEM2")));
            bureau.put("RENDAFAML", StringUtils.trim(r.getFieldValue("RENDAFAML")));
            bureau.put("FAMILIAR1", StringUtils.trim(r.getFieldValue("ORIGFML")));
            bureau.put("FAMILIAR2", StringUtils.trim(r.getFieldValue("ORIGFML2")));
        }

        public void extractB081(Row r) {
            // A new map per record, so each B081 adds one vehicle to veiculos.
            Map<String, Object> veiculo = null;
            veiculo = addOnMap(veiculo, "MARCAVEIC", StringUtils.trim(r.getFieldValue("MARCAVEIC")));
            veiculo.put("MODELOVEIC", StringUtils.trim(r.getFieldValue("MODELOVEIC")));
            veiculo.put("ANOVEIC", StringUtils.trim(r.getFieldValue("ANOVEIC")));
            veiculo.put("PLACAVEIC", StringUtils.trim(r.getFieldValue("PLACAVEIC")));
            veiculo.put("VLPREST", StringUtils.trim(r.getFieldValue("VLPREST")));
            veiculo.put("PRESTRESTVEIC", StringUtils.trim(r.getFieldValue("PRESTREST")));
            veiculo.put("SEGVEIC", StringUtils.trim(r.getFieldValue("SEGVEIC")));
            veiculo.put("VENCTO", StringUtils.trim(r.getFieldValue("VENCTO")));
            veiculos = addOnCollection(veiculos, veiculo);
        }

        public void extractB082(Row r) {
            // Unlike most fields, the amounts are stored as BigDecimal, not trimmed text.
            Map<String, Object> imovel = null;
            imovel = addOnMap(imovel, "DESCRICAO", StringUtils.trim(r.getFieldValue("TIPODEBEM")));
            imovel.put("CIDADE", StringUtils.trim(r.getFieldValue("CIDADE")));
            imovel.put("UF", StringUtils.trim(r.getFieldValue("UF")));
            imovel.put("VLMERCADO", r.asBigDecimal("VLMERCADO"));
            imovel.put("VLRPRESTACAO", r.asBigDecimal("PRESTMES"));
            imovel.put("PRESTREST", r.asBigDecimal("PRESTREST"));
            imovel.put("OUTRINFORM", StringUtils.trim(r.getFieldValue("OUTRINFORM")));
            imoveis = addOnCollection(imoveis, imovel);
        }

        public void extractB083(Row r) {
            Map<String, Object> bem = null;
            bem = addOnMap(bem, "OUTRBEM", StringUtils.trim(r.getFieldValue("OUTRBEM")));
            outrosBens = addOnCollection(outrosBens, bem);
        }

        public void extractB280(Row r) {
            bureau = addOnMap(bureau, "RCSMSGFRASE", StringUtils.trim(r.getFieldValue("MENSAGEM")));
            // Read with asBigDecimalOrZero, unlike the other numeric fields, which use
            // asBigDecimal.
            bureau.put("RCSFATOR", r.asBigDecimalOrZero("PONTUACAO"));
            // This is bureau's own CODIGODERETORNO, separate from the one extractL080102 puts in
            // relato.
            bureau.put("CODIGODERETORNO", StringUtils.trim(r.getFieldValue("CODIGOM")));
            bureau.put("TIPOSCORE", StringUtils.trim(r.getFieldValue("TIPO")));
            bureau.put("TAXA", StringUtils.trim(r.getFieldValue("TAXA")));
        }

        public void extractB376(Row r) {
            // One map per record, so each B376 document becomes a separate entry.
            Map<String, Object> docRoubExtr = null;
            docRoubExtr = addOnMap(docRoubExtr, "TIPODOC", StringUtils.trim(r.getFieldValue("TIPODOC")));
            docRoubExtr.put("DESCTPDOC", StringUtils.trim(r.getFieldValue("DESCTPDOC")));
            docRoubExtr.put("NRODOC", StringUtils.trim(r.getFieldValue("NRODOC")));
            docRoubExtr.put("DATAOCORR", StringUtils.trim(r.getFieldValue("DATAOCORR")));
            docRoubExtr.put("MOTIVOOCORR", StringUtils.trim(r.getFieldValue("MOTIVOOCORR")));
            docRoubExtr.put("DDDCONTATO", StringUtils.trim(r.getFieldValue("DDDCONTATO")));
            docRoubExtr.put("FONECONTATO", StringUtils.trim(r.getFieldValue("FONECONTATO")));
            docRoubasFurtadosExtraviados = addOnCollection(docRoubasFurtadosExtraviados, docRoubExtr);
        }

    }

}
