/*
 * Holds the mutable state of one placed grid item: position, owner, range, a countdown timer and
 * flags for remote, power, exploding and sliding, plus a direction.
 */
package unnamed;

public final class Tile {
    public int timer = 0;
    public int range = 0;
    public boolean remote = true;
    
    public boolean power = false;
    public boolean exploding = false;
    public int x = -1;
    public int y = -1;
    
    public int owner=0;
    public boolean sliding = false;
    public int direction = -1;
    
    public Tile(int x, int y, int range, boolean remote, int owner){
        // The timer always starts at 40 whatever the arguments; the other fields repeat their
        // initializer values.
        this.timer = 40;
        this.range = range;
        this.remote = remote;
        this.power = false;
        this.exploding = false;
        this.x = x;
        this.y = y;
        this.owner = owner;
        this.sliding = false;
        this.direction = -1;
    }
}
