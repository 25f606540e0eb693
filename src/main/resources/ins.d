Catch the targets before the enemies catch you. 
 Each target taken adds an enemy. Walls and the screen edges block the way. 
 2 4 6 8 or the arrows move, 1 3 7 9 move diagonally, 5 selects, the left soft key pauses. 
 Power-ups slow the enemies, let you beat them, double your points or make you faster. 
 Every third level gives back a lost life.