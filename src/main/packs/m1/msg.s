4A quiet room,1500,false
