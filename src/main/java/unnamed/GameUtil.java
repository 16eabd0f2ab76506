/*
 * Static helpers: a bounded random number from a freshly seeded Random, a wait that sleeps in
 * short slices, an image loader for resources stored in reversed byte order, and a
 * point-in-rectangle test.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

//游戏工具类,加载、读取图片
public final class GameUtil
{
	private static int seedCounter = 0;
	
	public static int randomValue(int low, int high)

	{  
        // seedCounter moves by 3 per call, so two calls in the same millisecond get different
        // seeds. The result lies in low..high inclusive: for 1 and 6, a nextInt of -17 gives -17 %
        // 6 = -5, flipped to 5, returning 6.
        seedCounter += 2;
		int offset = new Random(System.currentTimeMillis()+(seedCounter<<1)).nextInt() % (high - low + 1);
	    if(offset < 0)
	    	offset = -offset;
		seedCounter++;
		return low + offset;
	}

	public static void sleepMillis(long millis)
	{
		try 
		{
			// Polls the clock in Config.sleepMillis slices, so the wait can overshoot by up to one
			// slice; an interrupt ends it early without notice.
			long startTime = System.currentTimeMillis();		
			for(; (System.currentTimeMillis() - startTime) < millis;)
			{
				Thread.sleep(Config.sleepMillis);
			}
		}
		catch (InterruptedException _ex){}
	}
	
    
    // the resource is stored without its 4-character extension and with its bytes reversed
    public static Image loadImage(String fileName)
    {
		Image img = null;
        // Example: /whale.png becomes /whale. Only IOException is caught below, so any other
        // failure propagates instead of returning null.
        char fileNameChars[] = new char[fileName.length() - 4];
		fileName.getChars(0, fileNameChars.length, fileNameChars, 0);
		fileName = new String(fileNameChars);
        try
        {
        	InputStream sis = new DataInputStream(new Object().getClass().getResourceAsStream(fileName));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			for(int n; (n = sis.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			byte imgdata[] = bytes.toByteArray();
			byte imgdataA[] = new byte[imgdata.length];
			for(int i = 0; i < imgdata.length; i++)
			{
					imgdataA[i] = imgdata[imgdata.length-i-1];
			}
			img = Image.createImage(new ByteArrayInputStream(imgdataA));
			sis.close();
		}catch (IOException e){
			e.printStackTrace();
		}
		return img;
    }
	
    /**
     * Left and top edges count as inside, right and bottom as outside: with x2 10 and width 5, x
     * from 10 to 14 passes.
     */
    public static boolean inRect(int x, int y, int x2, int y2, int width, int height)
    {
		return ((x >= x2) && (y >= y2)) && (x < (x2 + width)) && (y < (y2 + height));
    }
}
