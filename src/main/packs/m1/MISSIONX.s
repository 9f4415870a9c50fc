4Mission,1000,false
