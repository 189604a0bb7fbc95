/*
 * Loads a key-to-text table once from the /txt/translate resource and answers lookups from it.
 * Entries are UTF strings split at the first colon, with the two characters after it skipped. A
 * failed read keeps whatever entries were stored before it.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;

public class Localizer {
    private DataInputStream input;
    private Hashtable translations = new Hashtable();

    public Localizer() {
        try {
            this.input = new DataInputStream(getClass().getResourceAsStream("/txt/translate"));
            String line = "";
            try {
            	 // each entry is "key: value"
            	 while ((line = this.input.readUTF()) != null && line != null) {
            		 
            		 // 58 is ':'. Lines without one are skipped, and a repeated key replaces the
            		 // earlier value.
            		 int splitPoint = line.indexOf(58);
                     if (splitPoint > -1) {
                    	 String key=line.substring(0, splitPoint);
                    	 String val=line.substring(splitPoint + 2, line.length());
                             translations.put(key, val);
                     }
            	 }
            	
            } catch (EOFException eOFException) {
            }
            this.input.close();
            this.input = null;
            System.gc();
        } catch (Exception e2) {
            try {
                this.input.close();
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Returns null for a key not in the table.
     */
    public String translate(String text) {
        return (String)translations.get(text);
    }
}
