/*
 * Finds a route between two grid cells by depth-first search with backtracking, trying first the
 * neighbour nearest the target by Manhattan distance at each step. search drives the loop: it
 * keeps the direction chosen at each depth in path and the cells already entered in visited.
 * tryStep applies one chosen move, and a level whose directions are used up is undone. A found
 * route is copied into result as direction codes 1 to 4 and read afterwards through getResult.
 */
package unnamed;

public final class GridPathFinder {

   /**
    * Direction code n moves by DX[n-1], DY[n-1]: 1 is y-1, 2 is y+1, 3 is x-1, 4 is x+1, with y as
    * the row index.
    */
   private static final int[] DX = {0, 0, -1, 1};
   private static final int[] DY = {-1, 1, 0, 0};
   private int directions = 4;
   /**
    * Indexed [y][x]; a cell holding 1 cannot be entered.
    */
   private byte[][] blocked;
   private int rows;
   private int cols;
   private byte[][] visited;
   /**
    * Holds the direction code tried at each depth, so its length caps the route length; going
    * deeper throws, which search turns into false.
    */
   private byte[] path;
   private int depth = -1;
   private boolean branchDone;
   private boolean finished;
   /**
    * Counts attempts with a real direction, while extensions counts successful steps; search
    * resets neither.
    */
   private int moves = 0;
   private int extensions = 0;
   private byte[] result;
   private int curX;
   private int curY;
   private int goalX;
   private int goalY;

   public GridPathFinder(byte[][] blocked) {
      this.blocked = blocked;
      this.rows = blocked.length;
      // The column count comes from row 0, so the grid must have at least one row, and rows are
      // taken to share that width.
      this.cols = blocked[0].length;
      this.visited = new byte[this.rows][this.cols];
      this.path = new byte[1000];
   }

   public final void allocatePath(int depth) {
      // search reallocates path at its current length, so this sets the route limit for later
      // searches.
      this.path = new byte[depth];
   }

   public final boolean search(int startX, int startY, int targetX, int targetY) {
      try {
         this.curX = startX;
         this.curY = startY;
         this.goalX = targetX;
         this.goalY = targetY;
         this.result = null;
         // Each search starts afresh, keeping only the path buffer's size.
         this.finished = false;
         this.depth = -1;
         // Fresh visited and path arrays; the start cell is then marked so no route passes back
         // through it.
         this.visited = new byte[this.rows][this.cols];
         this.path = new byte[this.path.length];
         this.visited[this.curY][this.curX] = 1;

         while (!this.finished) {
            // Each outer pass opens one new depth; the inner loop runs until a step at that depth
            // succeeds or the search ends.
            ++this.depth;
            this.branchDone = false;

            while (!this.branchDone) {
               int[] adjCost = new int[this.directions];
               byte[] adjOrder = new byte[this.directions];
               // The slot in adjOrder where directions that are not at least cost start being
               // placed.
               int bestIndex = 2;
               int leastCost = 32767;

               int i;
               for (i = 0; i < this.directions; ++i) {
                  // Manhattan distance from each neighbour to the goal; at (2,2) with goal (5,2)
                  // the costs are 4, 4, 4 and 2.
                  adjCost[i] = Math.abs(this.curX + DX[i] - this.goalX) + Math.abs(this.curY + DY[i] - this.goalY);
               }

               for (i = 0; i < this.directions; ++i) {
                  // Strict less-than keeps the lowest index among ties; in the example adjOrder[0]
                  // becomes 4.
                  if (adjCost[i] < leastCost) {
                     adjOrder[0] = (byte)(i + 1);
                     leastCost = adjCost[i];
                  }
               }

               // path entries are direction codes 1..4; 5 means every direction was tried
               if (this.path[this.depth] != 0) {
                  // On a retry the full order is built: slot 1 gets a second equally close
                  // direction if there is one, and the farther directions follow.
                  adjOrder[1] = -1;

                  for (i = 0; i < 4; ++i) {
                     if (adjCost[i] == leastCost && i != adjOrder[0] - 1) {
                        adjOrder[1] = (byte)(i + 1);
                        break;
                     }
                  }

                  if (adjOrder[1] == -1) {
                     for (i = 0; i < 4; ++i) {
                        if (adjCost[i] != leastCost) {
                           adjOrder[bestIndex - 1] = (byte)(i + 1);
                           ++bestIndex;
                        }
                     }
                  } else {
                     for (i = 0; i < 4; ++i) {
                        if (adjCost[i] != leastCost) {
                           adjOrder[bestIndex] = (byte)(i + 1);
                           ++bestIndex;
                        }
                     }
                  }

                  // Moves on to the direction after the one just tried, or marks the level as used
                  // up with 5.
                  if (this.path[this.depth] == adjOrder[0]) {
                     this.path[this.depth] = adjOrder[1];
                  } else if (this.path[this.depth] == adjOrder[1]) {
                     this.path[this.depth] = adjOrder[2];
                  } else if (this.path[this.depth] == adjOrder[2]) {
                     this.path[this.depth] = adjOrder[3];
                  } else {
                     this.path[this.depth] = 5;
                  }
               } else {
                  // The first visit to this depth starts with the closest direction.
                  this.path[this.depth] = adjOrder[0];
               }

               if (this.path[this.depth] <= this.directions) {
                  ++this.moves;
               }

               if (this.tryStep()) {
                  ++this.extensions;
                  // Reaching the goal copies path[0..depth] into result and stops both loops.
                  if (this.curX == this.goalX && this.curY == this.goalY) {
                     this.result = new byte[this.depth + 1];
                     System.arraycopy(this.path, 0, this.result, 0, this.depth + 1);
                     this.finished = true;
                     this.branchDone = true;
                  }

                  // A successful step ends this level, so the outer loop opens the next.
                  this.branchDone = true;
               } else {
                  // Used-up level: undo the previous level's move, clear the visited mark at the
                  // cell returned to, and reset this entry to 0 so a later visit starts afresh;
                  // the previous level then tries its next direction.
                  if (this.path[this.depth] > this.directions) {
                     this.curX -= DX[this.path[this.depth - 1] - 1];
                     this.curY -= DY[this.path[this.depth - 1] - 1];
                     this.visited[this.curY][this.curX] = 0;
                     this.path[this.depth] = 0;
                     --this.depth;
                  }

                  // A depth below zero means every option from the start is used up, so the search
                  // ends with result null.
                  if (this.depth < 0) {
                     this.finished = true;
                     this.branchDone = true;
                  }
               }
            }
         }

         // Returned both when a route was found and when none exists; getResult tells the two
         // apart.
         return true;
      } catch (Exception e) {
         // Any exception, such as a route longer than path allows, ends the search with false.
         return false;
      }
   }

   public final byte[] getResult() {
      return this.result;
   }

   private boolean tryStep() {
      // Code 5 means no direction is left, so no move is made.
      if (this.path[this.depth] > this.directions) {
         return false;
      } else {
         int newX = this.curX + DX[this.path[this.depth] - 1];
         int newY = this.curY + DY[this.path[this.depth] - 1];
         // Targets that are out of bounds, visited or blocked all refuse the move without changing
         // the position.
         if (newX < this.cols && newX >= 0) {
            if (newY < this.rows && newY >= 0) {
               try {
                  if (this.visited[newY][newX] == 1) {
                     return false;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               try {
                  if (this.blocked[newY][newX] == 1) {
                     return false;
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               try {
                  // Only a permitted move updates the position and marks the new cell.
                  this.curX = newX;
                  this.curY = newY;
                  this.visited[this.curY][this.curX] = 1;
               } catch (Exception e) {
                  e.printStackTrace();
               }

               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      }
   }
}
