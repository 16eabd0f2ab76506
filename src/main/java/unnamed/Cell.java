package unnamed;

final class Cell{
	int column;
	int row;
	int elapsed;
	int countdown;
	final GameLevel board;
	
	public Cell(GameLevel board, int c, int r)
	{
		this.board = board;
		column = c;
		row = r;
		elapsed = 0;
		countdown = r;
	}	
}
