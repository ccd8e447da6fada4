SELECT ROT.CODROTA,
       ROT.DESCRROTA
  FROM TGFROT ROT
 WHERE EXISTS (SELECT 1 FROM TGFCAB CAB WHERE CAB.ORDEMCARGA = :ORDEMCARGA /*COD_EMPRESAS*/)
   AND NOT EXISTS (SELECT 1
                     FROM TGFCAB CAB
                    INNER JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODPARC)
                    WHERE CAB.ORDEMCARGA = :ORDEMCARGA /*COD_EMPRESAS*/
                      AND NOT EXISTS (SELECT 1
                                        FROM TGFRTP RTP
                                       INNER JOIN TGFPAR PRT ON (PRT.CODPARC = RTP.CODPARC)
                                       WHERE RTP.CODROTA = ROT.CODROTA
                                         AND PRT.CODCID = PAR.CODCID))
