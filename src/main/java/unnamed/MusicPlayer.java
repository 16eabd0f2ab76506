/*
 * Wraps one looping media Player for a bundled audio resource; the constructor prepares it without
 * starting it, and setVolume both sets the level and starts or stops playback.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
	private Player player;
    private VolumeControl volumeControl;
    public MusicPlayer(String midFile)
    {
    	InputStream is = getClass().getResourceAsStream(midFile);
        // A missing resource is only reported; player creation then fails, the exception is
        // printed, and with volumeControl left null setVolume does nothing.
        if(is == null)
        {
            System.out.println("Error happens: InputStream not found " + midFile);
        }
        try
        {
            if(Config.useMidi)
                player = Manager.createPlayer(is, "audio/midi");
            else
            	player = Manager.createPlayer(is, "audio/mpeg");
            player.realize();
            player.addPlayerListener(this);
            player.prefetch();
            player.setLoopCount(9999);
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
        }
        catch(Exception e)
        {
          	e.printStackTrace();
        }
	}

    /**
     * Nothing plays until this is called with a nonzero level; a level that reads back as 0 stops
     * the player, and failures are swallowed.
     */
    public final void setVolume(int level)
    {
        if(volumeControl == null)
            return;
        volumeControl.setLevel(level);
        try
        {
            if(volumeControl.getLevel() == 0)
            	player.stop();
            else if (volumeControl.getLevel() != 0 && player.getState() != Player.STARTED)
	            try
	            {
	          		player.start();
	          		return;
	            }
	            catch(MediaException mediaexception)
	            {
	            	mediaexception.printStackTrace();
	            }
	     }

	     catch(Exception exception)
	     {
	      }
    }

    /**
     * Required by PlayerListener; every event is ignored.
     */
    public final void playerUpdate(Player player, String musicEvent, Object obj)
    {
    }
}
