/*
 * Lays out a text block as centred lines inside a fixed rectangle and draws it at a vertical
 * scroll offset. The constructor wraps the text once with wrapText, breaking at spaces and
 * newlines to fit the area width, and derives the largest offset from the total line height;
 * scroll and paint both clamp the offset to 0..maxScroll.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollText
{

    private String text;
    private Vector lines;
    private Font font;
    private int lineHeight;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    private int scrollOffset;
    private int maxScroll;

    public ScrollText(String strText, int x, int y, int w, int h, Font strFont)
    {
        lines = new Vector();
        scrollOffset = 0;
        maxScroll = 0;
        text = strText;        
        font = strFont;
        lineHeight = font.getHeight() + 2;
        areaX = x;
        areaY = y;
        areaWidth = w;
        areaHeight = h;
        lines = wrapText(text, font, areaWidth, " ");
        // With 20 lines of 18 pixels in a 300-pixel area, maxScroll is 60; text shorter than the
        // area gets 0 and cannot scroll.
        maxScroll = lines.size() * lineHeight - areaHeight;
        if(maxScroll < 0)
        {
            maxScroll = 0;
        }
    }

    public final void paint(Graphics g)
    {
        // The clip stays set to the text area after painting, so the caller's later drawing is
        // limited to it unless reset.
        g.setClip(areaX, areaY, areaWidth, areaHeight);        
        if(scrollOffset > maxScroll)
        {
            scrollOffset = maxScroll;
        }
        if(scrollOffset < 0)
        {
            scrollOffset = 0;
        }
        Font prevFont = g.getFont();
        g.setFont(font);
        int y = (areaY - scrollOffset);
        for(int i = 0; i < lines.size(); i++)
        {
            // Lines wholly above the area are skipped, and the loop stops once the next line would
            // start below the bottom edge.
            if(y + font.getHeight() > areaY)
            {
                String line = (String)lines.elementAt(i);
                g.drawString(line, areaX + ((areaWidth - font.stringWidth(line)) / 2), y, 0);
            }
            y += lineHeight;
            if(y > areaY + areaHeight)
            {
                break;
            }
        }
        g.setFont(prevFont);
    }

    public final void scroll(int offset)
    {
        scrollOffset += offset;
        if(scrollOffset > maxScroll)
        {
            scrollOffset = maxScroll;
        }
        if(scrollOffset < 0)
        {
            scrollOffset = 0;
        }
    }

    private static Vector wrapText(String str, Font font, int lineWidth, String delim)
    {
        Vector lines = new Vector();
        int st = 1;
        try
        {
            String line;
            for(line = str; !line.equals("");)
            {
                // A newline is honoured only when the text before it fits the width; otherwise the
                // line is cut by width. A newline at position 0 yields an empty line, which keeps
                // blank lines from the text.
                int ret = line.indexOf("\n");
                if(ret > 0 && font.stringWidth(line.substring(0, ret)) > lineWidth)
                {
                    ret = -1;
                }
                if(ret == -1)
                {                	
                	if(st > line.length())
                	{
                	  ret = line.length();                 			
                	}
                  else
                  {
                  	// Starts from the previous line's length, stepping down while the prefix is
                  	// too wide or up while one more character still fits, so ret ends on the
                  	// longest fitting prefix.
                  	ret =st;                		
                	  int step = font.stringWidth(line.substring(0, ret)) > lineWidth ? -1 : 1;
                	  if(ret < line.length())                	          		
                	    while( font.stringWidth(line.substring(0, ret)) > lineWidth 
                	     || font.stringWidth(line.substring(0, (ret + 1))) <= lineWidth )
            	     {
            		     ret += step;
            		     if(ret == line.length())
            		     {
            		        break;
            		     }
            	     }  
                  }
                  // Moves the cut back to just after the nearest delimiter, leaving that space at
                  // the line's end; with no delimiter before it the full-width cut is kept.
                  // Example, with room for five characters in ab cd ef: the search stops at ab cd,
                  // the back-off gives ab plus a space, leaving cd ef.
                  if(!delim.equals(""))
                  {
                     int tp = ret;
            		     if(ret < line.length())
            		     {
            			      for(; delim.indexOf(line.substring(ret - 1, ret)) == -1;)
            		            if(--ret == 0)
            		            {
            			           ret = tp;
                              break;
                          }            		         
            		        }
                	}
                }
                st = ret;
                String subSection = line.substring(0, ret);
                lines.addElement(subSection);
                if(ret == line.length())
                {
                	line = "";
                }
                else
                {
                    line = line.substring(ret);
                    // Drops the newline that caused this break so it is not emitted again as an
                    // empty line.
                    if(line.substring(0, 1).equals("\n"))
                    {
                        line = line.substring(1);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any failure ends wrapping, and the lines gathered so far are returned.
            System.out.println("getSubsection:" + e);
        }
        return lines;
    }
}
