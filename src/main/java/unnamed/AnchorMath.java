package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Centralized anchor offset calculations.
 */
public final class AnchorMath
{
  private AnchorMath() {}

  // Offset of content of the given contentWidth inside an area of the given width
  public static int anchorX( int width ,int contentWidth ,int anchor ) {
    // LEFT wins over RIGHT, and neither means centred: width 100 and contentWidth 30 give 35.
    if ( (anchor & Graphics.LEFT) != 0 )
      return 0;
    if ( (anchor & Graphics.RIGHT) != 0 )
      return width - contentWidth;
    /*HCENTER*/
    return (width - contentWidth)>>1;
  }

  // Offset of content of the given contentHeight inside an area of the given height
  public static int anchorY( int height ,int contentHeight ,int anchor ) {
    if ( (anchor & Graphics.TOP) != 0 )
      return 0;
    if ( (anchor & Graphics.BOTTOM) != 0 )
      return height - contentHeight;
    /*VCENTER*/
    return (height - contentHeight)>>1;
  }
}
