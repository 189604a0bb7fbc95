/*
 * Builds a lookup table once from the resource /txt/translate, read as UTF strings of the form
 * "key: text", and returns text by key.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;

public class Translator {

    private Hashtable translations;
    private DataInputStream is;

    public Translator() {
        translations = new Hashtable();
        try {
            this.is = new DataInputStream(getClass().getResourceAsStream("/txt/translate"));
            String data = "";

            try {
                data = is.readUTF();
                while (data != null) {
                    int index = data.indexOf(':');
                    if (index > -1) {
                        String key = data.substring(0, index);
                        // Skips the colon and one following character, so "title: Play" maps title
                        // to Play; strings without a colon are ignored.
                        String value = data.substring(index + 2, data.length());
                        translations.put(key, value);
                    }

                    data = is.readUTF();
                }
            } catch (EOFException e) {
            }
            is.close();
            is = null;
            System.gc();

        } catch (Exception e) {
        }
    }

    public String translate(String key) {
        // Unknown keys give null.
        return (String) translations.get(key);
    }
}
