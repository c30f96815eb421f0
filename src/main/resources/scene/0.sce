; Scene 0: 村口 (the village edge), read by BattleScreen.onShow / loadGame through CursorState.
; Order: mapImageId mapDataId (skipped) sceneType (ignored) initScript, actors, regions, triggers.
; A table is its row count (0 = none), then per row its cell count and cells.
; Map 1: 1536x896. Obstacles (feet boxes): trees at 420,300 760,220 1060,620 1380,420 (48x64
; above the point), rocks at 600,700 1250,160 (64x40). New game start: 200 450 facing right;
; from scene 1: 1420 470 facing left.
1 1
0
0 0
; init script: show the world, fade in from black
2
2  `63 0
5  `60 2 0 0 0

; actors: kind x y talkScript name facing layer id controller defeatScript visible respawn state
6
3 330 470                                   ; 村长 (type 3)
  5
  2  `19 村长：少侠，村外野狼出没，还请帮忙清除三只。
  7  `40 23 0 `80 0 2 1                     ; quest list 1 row 0 (初入江湖) in progress
  5  `40 23 0 `19 村长：山路上毒蛇成灾，若能取得两枚蛇胆，老夫感激不尽。
  7  `40 23 0 `80 1 2 1                     ; quest list 1 row 1 (蛇患) in progress
  3  `41 23 1
  村长 3 0 1 npc 0 1 -1 0
4 560 430                                   ; 猎户 (type 4)
  4
  2  `19 猎户：野狼和毒蛇的悬赏都在任务栏里，完成了就来找我领赏。
  7  `40 24 0 `80 1 2 2                     ; quest list 2 row 1 (捕蛇令) in progress
  5  `40 24 0 `20 接受悬赏：捕蛇令
  3  `41 24 1
  猎户 3 0 2 npc 0 1 -1 0
1 820 500  0  野狼 3 0 3 enemy 0 1 300 0      ; wolves, respawn after 300 frames
1 920 380  0  野狼 3 0 4 enemy 0 1 300 0
2 1200 720 0  毒蛇 3 0 5 enemy 0 1 400 0      ; snakes
2 1300 560 0  毒蛇 3 0 6 enemy 0 1 400 0

; regions: layer(0 step in, else FIRE inside) kind(0 every time, 1 once per visit) left top
; width height script
2
0 1 460 240 80 70                           ; under the tree: a gift, once per game (vars[22])
  5
  6  `40 22 0 `79 7 1
  5  `40 22 0 `62 /picture/0.png             ; the pendant's picture while the message shows
  5  `40 22 0 `20 在树下拾到一块玉佩。
  4  `40 22 0 `62
  3  `41 22 1
0 0 1480 380 56 160                         ; east exit to scene 1
  1
  5  `50 1 120 500 1

; triggers: flag var value script (once per game while flags[flag] is 0 and vars[var] == value)
1
0 21 0                                      ; the start items
  4
  3  `79 0 1
  3  `79 9 3
  3  `79 10 2
  2  `20 获得：铁剑、金创药×3、回气丹×2
