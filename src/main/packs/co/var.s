7talk,0
