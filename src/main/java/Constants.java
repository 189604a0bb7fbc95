/**
 * Holds shared package-level settings: timing values, error message strings, resource folder
 * prefixes and file extensions, five speed values, two counters and two sets of byte tile-type
 * codes.
 */
public class Constants {
    
    static final long DELAY_MS = 500;                // 500ms (0.5 seconds)
    
    // error messages
    static final String ERR_READ_DATA = "Can't get data from file";
    static final String ERR_OPEN_FILE = "Can't open file";
    static final String ERR_NO_MEMORY = "Out of memory";
    
    /**
     * Each folder prefix begins and ends with a slash, so a bare name and an extension can be
     * appended, as in /txt/ + name + .t.
     */
    static final String TXT_PATH = "/txt/";
    static final String TEXT_EXT = ".t";
    static final long TIMEOUT_MS = 1000;
    
    // File paths and extensions
    static final String IMG_PATH = "/img/";
    static final String SND_PATH = "/snd/";
    static final String MAP_EXT = ".m";
    static final String IMAGE_EXT = ".png";
    static final String AUDIO_EXT = ".a";
    
    static final long SPEED_A = 30;
    static final long SPEED_B = 100;
    static final long SPEED_C = 20;
    static final long SPEED_D = 150;
    static final long SPEED_E = 20;
    
    /**
     * Unlike every other field here, these two are not final, so any code in the package can
     * change them at run time.
     */
    static int COUNT_A = 57;
    static int COUNT_B = 90;
    
    // Sprite type constants
    static final byte TILE_TYPE_0 = 0;
    static final byte TILE_TYPE_1 = 1;
    static final byte TILE_TYPE_2 = 2;
    static final byte TILE_TYPE_3 = 3;
    static final byte TILE_TYPE_4 = 4;
    static final byte TILE_TYPE_5 = 5;
    static final byte TILE_TYPE_6 = 6;
    static final byte TILE_TYPE_7 = 7;
    static final byte TILE_TYPE_8 = 8;
    static final byte TILE_TYPE_9 = 9;
    static final byte TILE_TYPE_10 = 10;
    
    /**
     * This second set reuses the values 0 to 3 from the first set, so a byte value alone does not
     * show which set it came from.
     */
    static final byte TILE_TYPE_0B = 0;
    static final byte TILE_TYPE_1B = 1;
    static final byte TILE_TYPE_2B = 2;
    static final byte TILE_TYPE_3B = 3;
}
