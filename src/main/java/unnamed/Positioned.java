package unnamed;

/**
 * Objects that have a position
 */
public interface Positioned
{
   int getX();
   int getY();
}
