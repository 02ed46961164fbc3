/*
 * Holds nothing: the constructor takes a char and ignores it.
 */
package unnamed;

final class CharHolder{
	public CharHolder(final char c){
	}
}
