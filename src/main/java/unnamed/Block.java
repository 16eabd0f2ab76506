/*
 * Turns a flat Vector of Integer values into a fixed set of pixel positions and values, mapping
 * grid row and column through the current level's grid origin, cell size and scroll row. The type
 * byte picks the layout: type 1 reads (row, column, value) triples, type 2 a single (row, column,
 * count) header, and type 3 triples whose later entries also push popup scores and trigger bomb or
 * ice effects on the level. GameMID.canvas.level must exist before construction.
 */
package unnamed;

import iec.octopusblast.GameMID;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Block
{
	byte type;
	public static Image iceImage;
	public static Image octopusImage;
	public static int itemWidth;
	public static int itemHeight;
	public static Image bombImage;
	public static int tileWidth;
	public static int tileHeight;
	int[][] positions;
	int[] values;
	Vector links;
	int count;
	int extent;
	
	/**
	 * Positions are computed once, so a later change to scrollRow does not move an existing block.
	 * Example: gridX 10, cellWidth 40 and column 2 give x 90; gridY 100, cellHeight 40, row 5 and
	 * scrollRow 3 give y 180.
	 */
	public Block(Vector points, byte type)
	{
		count = 0;
		this.type = type;
		switch(type)
		{
			case 1: 	
				count = points.size() / 3;
				positions = new int[count][2];
				values = new int[count];			
				for(int i=0; i<count; ++i)
				{
					int row = ((Integer)points.elementAt(i*3)).intValue();
					int column = ((Integer)points.elementAt(i*3+1)).intValue();
					positions[i][0] = GameMID.canvas.level.gridX + column*GameMID.canvas.level.cellWidth;
					positions[i][1] = GameMID.canvas.level.gridY + (row-GameMID.canvas.level.scrollRow)*GameMID.canvas.level.cellHeight;
					values[i] = ((Integer)points.elementAt(i*3+2)).intValue();
				}
				extent = GameMID.canvas.level.cellHeight/5;			
				break;
					
			case 2:
				links = new Vector();
				// Type 2 reads only the first three elements; values holds row, column and the
				// starting pixel y, with values[3] left at 0.
				int rw = ((Integer)points.elementAt(0)).intValue();
				int cl = ((Integer)points.elementAt(1)).intValue();
				count = ((Integer)points.elementAt(2)).intValue();
				
				positions = new int[1][2];
				positions[0][0] = GameMID.canvas.level.gridX + cl*GameMID.canvas.level.cellWidth;
				positions[0][1] = GameMID.canvas.level.gridY +  (rw- GameMID.canvas.level.scrollRow)*GameMID.canvas.level.cellHeight;
				values = new int[4];
				values[0] = rw;
				values[1] = cl;
				values[2] = positions[0][1];				
				extent = GameMID.canvas.level.cellHeight >> 1;
						
				
			break;
			
			case 3:
				count = points.size() / 3;
				positions = new int[count][2];
				values = new int[count];
				for(int i=0; i<count; ++i)
				{
					int row = ((Integer)points.elementAt(i*3)).intValue();
					int column = ((Integer)points.elementAt(i*3+1)).intValue();
					positions[i][0] = GameMID.canvas.level.gridX + column*GameMID.canvas.level.cellWidth;
					positions[i][1] = GameMID.canvas.level.gridY + (row-GameMID.canvas.level.scrollRow)*GameMID.canvas.level.cellHeight;
					if(i == 0)
					{
						positions[i][0] += (GameMID.canvas.level.cellWidth - tileWidth) >> 1;
						positions[i][1] += (GameMID.canvas.level.cellWidth - tileHeight) >> 1;
					}
					else
					{
						// Values are stored negated and each gets a 20-point popup; a source value
						// of 98 calls explodeBomb and 99 calls dropIce at that cell, while
						// values[0] stays 0 for the first entry.
						values[i] = -((Integer)points.elementAt(i*3+2)).intValue();
						GameMID.canvas.level.addPopupScore(positions[i][0],positions[i][1], 20);
						
						if(values[i] == -98 || values[i] == -99)
						{
							if(values[i] == -98)
							{
								GameMID.canvas.level.explodeBomb(row, column);
							}
							else
							{
								GameMID.canvas.level.dropIce(row, column);
							}
						}
					}
				}			
				extent = 0;
			break;			
		}
	}

	public Block() {
	}
	
	public static String readText(String file){
		// If the resource is missing or reading fails, the exception is printed and this empty
		// text is returned; bytes decode with the platform default encoding.
		String text = "";
		InputStream is;			
		try
		{
			is = "".getClass().getResourceAsStream(file);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = is.read(buffer)) != -1;)
				content.write(buffer, 0, n);
			text = new String(content.toByteArray());
			is.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		return text;
	}
}
