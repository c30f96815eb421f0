; Scene 1: 山路 (the mountain path); format as in 0.sce.
; Map 2: 1280x1024. Obstacles (feet boxes): trees at 350,300 960,720 (48x64 above the point),
; rocks at 820,260 300,860 (64x40). From scene 0: 120 500 facing right.
2 2
0
0 0
2
2  `63 0
5  `60 2 0 0 0

6
2 700 500  0  毒蛇 3 0 1 enemy 0 1 400 0
2 1000 420 0  毒蛇 3 0 2 enemy 0 1 400 0
2 1100 880 0  毒蛇 3 0 3 enemy 0 1 400 0
1 560 780  0  野狼 3 0 4 enemy 0 1 300 0
1 640 860  0  野狼 3 0 5 enemy 0 1 300 0
1 1150 200 0  野狼 3 0 6 enemy 0 1 300 0

2
0 0 0 420 50 160                            ; west exit back to scene 0
  1
  5  `50 0 1420 470 3
1 1 760 262 120 60                          ; FIRE at the rock: the ground shakes
  5
  2  `61 1
  4  `64 0 0 0                              ; the pause fill while the message shows
  2  `20 巨石松动，地面微微震动。
  1  `64
  2  `65 5                                  ; a countdown of 5 seconds

0
