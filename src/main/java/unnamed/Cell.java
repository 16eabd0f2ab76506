/*
 * Holds a cell's pixel position, its owning level, an elapsed counter and its starting y.
 */
package unnamed;

final class Cell{
	int x;
	int y;
	int elapsed;
	int startY;
	final GameLevel level;
	
	public Cell(GameLevel level, int x, int y)
	{
		this.level = level;
		this.x = x;
		this.y = y;
		elapsed = 0;
		startY = y;
	}	
}
