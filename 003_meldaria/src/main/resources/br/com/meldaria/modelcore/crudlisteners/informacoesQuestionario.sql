SELECT COUNT(1) AS TOTAL,
       SUM(CASE WHEN PER.OBRIGATORIA = 'S' THEN 1 ELSE 0 END) AS OBRIG,
       SUM(CASE WHEN EXISTS (SELECT 1
                               FROM TCSPOS POS
                              INNER JOIN TPQRPE RPE ON (RPE.NUPESQ = POS.NUPESQ)
                              WHERE POS.NUMOS = :NUMOS
                                AND POS.NUMITEM = 0
                                AND POS.CODFLD = :CODFLD
                                AND RPE.CODPERG = PER.CODPERG) THEN 1 ELSE 0 END) AS RESP_TOTAL,
       SUM(CASE WHEN PER.OBRIGATORIA = 'S'
                 AND EXISTS (SELECT 1
                               FROM TCSPOS POS
                              INNER JOIN TPQRPE RPE ON (RPE.NUPESQ = POS.NUPESQ)
                              WHERE POS.NUMOS = :NUMOS
                                AND POS.NUMITEM = 0
                                AND POS.CODFLD = :CODFLD
                                AND RPE.CODPERG = PER.CODPERG) THEN 1 ELSE 0 END) AS RESP_OBRIG
  FROM TPQPER PER
 WHERE PER.CODQUEST = :CODQUEST
