SELECT EST.CODEND, EST.CODPROD, EST.CODVOL, EST.CONTROLE
  FROM TGWEST EST
 WHERE EST.CODEND = ?
   AND EST.CODPROD = ?
   AND EST.CODVOL = ?
   AND EST.CONTROLE = ?
 GROUP BY EST.CODEND, EST.CODPROD, EST.CODVOL, EST.CONTROLE
HAVING SUM(NVL(EST.ENTRADASPEND, 0)) <> (SELECT NVL(SUM(ITT.QTDORIG), 0)
                                      FROM TGWITT ITT
                                     WHERE ITT.CODENDDESTINO = EST.CODEND
                                       AND ITT.CODPROD = EST.CODPROD
                                       AND ITT.CODVOLDEST = EST.CODVOL
                                       AND ITT.CONTROLE = EST.CONTROLE
                                       AND ITT.SITUACAO IN ('A', 'E'))
