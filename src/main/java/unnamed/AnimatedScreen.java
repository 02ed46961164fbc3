/*
 * Paints one of two modes set by the constructor: state 0 draws a panel with a scrollable menu
 * that receives forwarded key and pointer input, and state 1 plays a timed animation from an image
 * array. The animation advances only inside paint, so its pace depends on how often the screen is
 * repainted. initLayout runs once, after the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedScreen extends BaseWidget implements ContainerListener
{

  private int state = 0;
  Font font;
  ScrollablePanel menu;


  public AnimatedScreen(int width, int height, Font font, int id)
  {
    super(width, height);
    menu = new ScrollablePanel(10, 10, width - 20, height - 20, 1);
    menu.paintBackground = false;
    menu.setOrigin(10, 0);
    this.font = font;
    state = 0;
    changeListener = this;
    setContainerListener(this);
    painter = this;
  }
  
  public final void paint(Graphics g) { try
    {
      switch (state) {
      case 1: 
        if ((frames.length > 0) && (frames[0] != null)) {
          g.drawImage(frames[0], 0, 0, 0);
        }
        
        if ((frames.length > 1) && (frames[1] != null)) {
          // The second frame slides across five positions, frameIndex 0 to 4; with a width of 240
          // and a frame 40 wide, stepX is (240 - 80) / 4 = 40 and x goes 20, 60, 100, 140, 180,
          // while y centres the frame vertically.
          int stepX = getBoundsWidth() - (frames[1].getWidth() << 1);
          stepX >>= 2;
          int x = frames[1].getWidth() >> 1;
          x += frameIndex * stepX;
          int y = getBoundsHeight() - frames[1].getHeight();
          y >>= 1;
          g.drawImage(frames[1], x, y, 0);
        }
        
        // Elapsed time is summed across paints; once it exceeds frameDelay the frame advances and
        // the sum restarts at zero.
        elapsedTime += System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();

        if (elapsedTime > frameDelay) {
          elapsedTime = 0L;
          frameIndex += 1;

          if (frameIndex > 4) {
            frameIndex = 0;
          }
        }
        
        break;


      case 0: 
        UiUtil.drawPanel(g, bounds.width, bounds.height);
        g.setFont(font);
        g.setColor(0);
        
        if (menu != null) {
          menu.paint(g);
        }
        break;
      }
      
      if (!initialized) {
        initialized = true;
        initLayout();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private boolean initialized;

  private Image[] frames;
  
  private int frameDelay;
  
  private long lastFrameTime;
  
  private long elapsedTime;
  
  private int frameIndex;
  
  /**
   * Sizes the screen from frames[0], so that image must exist; menu stays null here, so key and
   * pointer input is ignored.
   */
  public AnimatedScreen(Image[] frames, int frameDelay)
  {
    super(frames[0].getWidth(), frames[0].getHeight());
    this.frames = frames;
    this.frameDelay = frameDelay;
    elapsedTime = 0L;
    lastFrameTime = System.currentTimeMillis();
    state = 1;
    setContainerListener(this);
  }
  
  protected final void onInit() {}
  
  public final boolean test(Point key)
  {
    if (menu != null) {
      menu.handleKey(key);
    }
    
    return true;
  }
  
  public final boolean handlePointer(Marker pointer)
  {
    if (menu != null) {
      menu.handlePointer(pointer);
    }
    
    return true;
  }
}
