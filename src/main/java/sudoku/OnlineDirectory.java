package sudoku;

/**
 * Represents one directory in the online catalogue.
 */
class OnlineDirectory
{
    String display;
    Object[] array;
    OnlineDirectory parent;
    int size;
    private int count;
    
    /**
     * Create the root directory with 'size' number of elements. This is used when
     * reading the first item in the file.
     */
    OnlineDirectory(int size)
    {
        _init(null,null,size);
    }
    
    /**
     * Create a non-root directory. This is used when reading an item in the input directory.
     * @param parent The parent directory
     * @param s The line of directory info of the format: +directory name	number of elements
     */
    OnlineDirectory(OnlineDirectory parent, String s)
    {
        // This drops the leading '+' and splits the rest at the first tab into the name and the
        // item count.
        s = s.substring(1);
        int p = s.indexOf("\t");
        _init(parent,s.substring(0,p),Integer.parseInt(s.substring(p+1)));
    }
    
    private void _init(OnlineDirectory parent, String name, int size)
    {
        this.parent = parent;
        this.display = new StringBuffer().append("<< ").append(name).append(" >>").toString();
        this.size = size;
        // The array starts with at most 16 slots and add grows it, never past size. A directory of
        // 40 items grows from 16 to 33 to 40.
        this.array = new Object[size < 16 ? size : 16];
        this.count = 0;
    }
    
    void add(Object o)
    {
        if ( count == array.length && array.length < size ) {
            int len = array.length*2+1;
            Object[] grown = new Object[len < size ? len : size];
            System.arraycopy(array,0,grown,0,count);
            array = grown;
        }
        this.array[count++] = o;
    }
    
    String toString(int n)
    {
        // Every element is either a subdirectory or an entry, and both supply display text.
        if ( array[n] instanceof OnlineDirectory ) return ((OnlineDirectory)array[n]).display;
        else return ((OnlineEntry)array[n]).display;
    }
}
