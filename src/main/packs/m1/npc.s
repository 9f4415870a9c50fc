9talk>0,again
1elder,Welcome traveller. The road east is long and the slime in the south room bites. Take these gifts and keep your blade sharp.,0
8talk,1
5500,true
N0,true
P0,true
O0,true
;
again:
1elder,Go well. I have nothing more to give you.,0
