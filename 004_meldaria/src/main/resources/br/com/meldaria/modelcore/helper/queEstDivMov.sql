SELECT EST.CODPROD, EST.CONTROLE
  FROM TGFEST EST
 WHERE EST.CODEMP = :CODEMP
   AND COALESCE(EST.CODPARC, 0) = 0
   /*$CODLOCALWHERE$ AND EST.CODLOCAL = :CODLOCAL $CODLOCALWHERE$*/
 GROUP BY EST.CODPROD, EST.CONTROLE
HAVING SUM(EST.ESTOQUE) <> COALESCE((SELECT SUM(ITE.QTDNEG * ITE.ATUALESTOQUE)
                                       FROM TGFITE ITE
                                      INNER JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA
                                      WHERE CAB.CODEMP = :CODEMP
                                        AND CAB.STATUSNOTA = 'L'
                                        AND ITE.CODPROD = EST.CODPROD
                                        AND ITE.CONTROLE = EST.CONTROLE
                                        /*$CODLOCALWHERE$ AND ITE.CODLOCALORIG = :CODLOCAL $CODLOCALWHERE$*/), 0)
