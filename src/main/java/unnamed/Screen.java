/*
 * Fixed 360 by 640 screen size shared through static fields.
 */
package unnamed;

public final class Screen
{
  static int width;
  static int height;
  
  static
  {
       width = 360;
	   height = 640;
  }
}
