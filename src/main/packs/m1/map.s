3/m1.m,/t.i
<npc,d,3,5
<en,u,7,5
K2,/enk.s
03,3
I
