/*
 * Holds one saved spot parsed from record text, whose four '\n'-separated fields are read in turn
 * through the cursor readOffset.
 */
package unnamed;

/**
 * Convenience representation of saved spots.
 */
public class Spot {
    
    public int readOffset;
    public String name;
    public int id;
    public String mod, position, skin;
    
    public Spot(String data, int id) {
        this.id = id;
        name = readLine(data);
        mod = readLine(data);
        position = readLine(data);
        skin = readLine(data);
    }
    
    private String readLine(String data) {
        int index = data.indexOf('\n', readOffset);
        String out;
        if (index == -1) {
            out = data.substring(readOffset, data.length());
        } else {
            out = data.substring(readOffset, index);
        }
        // When no newline remains, index is -1 and the cursor resets to 0. So for 'a\nb', name is
        // 'a', mod is 'b', position is 'a' and skin is 'b'.
        readOffset = index + 1;
        return out;
    }
    
}
