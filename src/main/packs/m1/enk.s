4The slime is gone,1000,false
E
