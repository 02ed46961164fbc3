/*
 * Ends the application through GameMidlet as soon as this view shows.
 */
package unnamed;

public final class Refresher extends ViewNode
{
  protected final void onShow()
  {
    GameMidlet.exit();
  }
}
