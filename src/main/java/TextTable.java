/*
 * Splits res text into lines at each newline, dropping a carriage return before it; get(n) returns
 * line n.
 */
import java.util.Vector;

/** The game's texts: line n of res/<id>.txt is text n. */
public final class TextTable {
    private final Vector texts = new Vector();

    public TextTable(int id) {
        byte[] data = ResourceLoader.readText(id);
        int start = 0;
        // Running to i == length adds the last line, so a trailing newline yields one empty final
        // text.
        for (int i = 0; i <= data.length; i++) {
            if (i == data.length || data[i] == '\n') {
                int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
                texts.addElement(new String(data, start, end - start));
                start = i + 1;
            }
        }
    }

    public String get(int id) {
        return (String) texts.elementAt(id);
    }
}
