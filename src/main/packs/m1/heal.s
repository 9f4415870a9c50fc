V
