/*
 * Runs a timed whale event as a frame-driven state machine, advanced and drawn by one
 * updateAndDraw call per frame. whaleState -1 waits, 0 shows a warning image between two pauses, 1
 * swims the whale in from the left with random jitter, 2 holds it still, and 3 moves it off the
 * right edge before returning to -1. Durations are frame counts scaled by the level's fps.
 */
package unnamed;

import iec.octopusblast.GameMID;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WhaleAnimation
{
    private Image whaleImage;
    private Image whaleImgs;
    private int imgW;
    private int frameDelta = 2;
    private int accelOffset = 1;
    private int x;
    private int y;
    long startTime;
    private static int speed = 10;
    /**
     * Durations for the warning, swim, hold and leave states, multiplied by fps and divided by
     * 1000 (by 3000 for the warning) to give frame counts.
     */
    private static int[] swimCycles = {3000, 2300, 3000, 2000};
    private byte whaleState = -1;
    // character counter during the warning, horizontal step while leaving
    private int step = 0;
    private int frame = 1;
    // warning sub-phase: 0 waits, 2 shows the warning image, 1 waits again
    private int phase = 0;
    
    public WhaleAnimation()
    {
    	whaleImage = GameUtil.loadImage("/whale.png");
        whaleImgs = GameUtil.loadImage("/whales.png");
        imgW = whaleImgs.getWidth();
        x = -imgW;
        y =  Screen.height >> 1; 
    }
 
    public final void reset()
    {
		startTime = System.currentTimeMillis();
		whaleState = -1;
		x = -imgW;
		y =  Screen.height >> 1;
		step = 0;
		frame = 1;
		phase = 0;
    }

	public final void updateAndDraw(Graphics g)
	{
		MainCanvas.clipToScreen(g);
		
		switch(whaleState)
		{
			case -1:
				frame++;				
				if(frame > GameMID.canvas.level.fps*speed)
				{								
					frame = 1;
					whaleState = 0;
				}
			break;
			case 0:
			{
				String str = "有鲸鱼来袭";						
				int strX = (Screen.width - whaleImage.getWidth()) >> 1;
				int strY = Screen.height / 3 ;							
				// Only the string's length is used, as the number of timing steps: at 30 fps each
				// step lasts 5 calls, so each pause is 25 calls, around 29 calls of the warning
				// image.
				int subIntervalTime = GameMID.canvas.level.fps*swimCycles[0]/3000/str.length();							
				if(phase == 0)
				{
					frame++;			
					if(frame > subIntervalTime-1) 
					{
						frame = 1;
						step++;
						if(step >= str.length())
						{
							step = 0;
							phase = 2;
						}
					}
				}
				else if(phase == 1)
				{
					frame++;			
					if(frame > subIntervalTime-1) 
					{
						frame = 1;
						step++;
						if(step >= str.length())
						{
							step = 0;
							phase = 0;
							whaleState = 1;
						}
					}
				}
				else
				{	
					g.drawImage(whaleImage, strX, strY, 0);
					frame++;
					if(frame >= (GameMID.canvas.level.fps*swimCycles[0]/3000)) 
					{
						frame = 1;
						phase = 1;
					}
				}
			}						
			break;	
		
			case 1:
			{
				Random r = MainCanvas.engine.getRandom();
				// On half the frames the whale moves by frameDelta; otherwise frameDelta first
				// drops by 1 with chance 2 in 5 or rises by 1, and y shifts by up to 4 pixels
				// either way.
				int ran = r.nextInt(2);
				if(ran == 0)
			    {									
					x = x + frameDelta;
				}
				else
				{
					ran = r.nextInt(5);
					if(ran < 2)
					frameDelta -= accelOffset;
					else
					frameDelta += accelOffset;
					x += frameDelta;
					ran = r.nextInt(2);
					if(ran==0)
					y -= r.nextInt(5);
					else
					y += r.nextInt(5);						
				}	
				drawWhale(g, x, y);
									
				frame++;
				if(frame >= (GameMID.canvas.level.fps*swimCycles[1]/1000))							
				{
					whaleState = 2;
					frame = 1;
				}
			}
		
			break;			
			case 2:
				drawWhale(g, x, y);
									
				frame++;
				if(frame >= (GameMID.canvas.level.fps*swimCycles[2]/1000))							
				{
					whaleState = 3;
					frame = 1;
					step = 0;
				}					  
			break;
	
			case 3:
			{							
				if( step == 0 )
				{
					// Computed once on entering this state: with x 100 at 30 fps, (360 - 100) / 60
					// = 4, so a step of 5 over 59 calls carries the whale to 395, past the right
					// edge.
					int ddx = (Screen.width - x)/(GameMID.canvas.level.fps*swimCycles[3]/1000);
					if(ddx <= 0)
					step=1;
					else
					step=ddx+1;
				}						
				x+=step;
											
				drawWhale(g, x, y);
											
				frame++;
				if(frame>=(GameMID.canvas.level.fps*swimCycles[3]/1000)){							
									
					// Restores the off-screen start position and the initial speed for the next
					// cycle.
					whaleState = -1;	
					frame = 1;
					x=-imgW;
					y=Screen.height>> 1;
					frameDelta = 2;
					step = 0;
				}							
		}
									
		break;			
		}
	}
		
    private void drawWhale(Graphics g, int x, int y){	
		MainCanvas.clipToScreen(g);
		g.drawImage(whaleImgs,x,y,0);		
	}
}
