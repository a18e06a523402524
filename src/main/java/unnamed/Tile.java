package unnamed;

public final class Tile {
    public int size = 0;
    public int index = 0;
    public boolean enabled = true;
    
    public boolean selected = false;
    public boolean moving = false;
    public int column = -1;
    public int row = -1;
    
    public int level=0;
    public boolean dead = false;
    public int target = -1;
    
    public Tile(int aColumn, int aRow, int aIndex, boolean enabled, int level){
        this.size = 40;
        this.index = aIndex;
        this.enabled = enabled;
        this.selected = false;
        this.moving = false;
        this.column = aColumn;
        this.row = aRow;
        this.level = level;
        this.dead = false;
        this.target = -1;
    }
}
