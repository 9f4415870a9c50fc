M/m1.pak
6/map.s
