package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Centralized anchor offset calculations.
 */
public final class AnchorMath
{
  private AnchorMath() {}

  // Offset of content of size x inside an area of the given width
  public static int anchorX( int width ,int x ,int anchor ) {
    // LEFT wins over RIGHT, and neither means centred: width 100 and x 30 give 35.
    if ( (anchor & Graphics.LEFT) != 0 )
      return 0;
    if ( (anchor & Graphics.RIGHT) != 0 )
      return width - x;
    /*HCENTER*/
    return (width - x)>>1;
  }

  // Offset of content of size y inside an area of the given height
  public static int anchorY( int height ,int y ,int anchor ) {
    if ( (anchor & Graphics.TOP) != 0 )
      return 0;
    if ( (anchor & Graphics.BOTTOM) != 0 )
      return height - y;
    /*VCENTER*/
    return (height - y)>>1;
  }
}
