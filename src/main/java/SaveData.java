import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * In-memory key/value map, written to a record store as alternating key and value records.
 */
public final class SaveData {
	
	// the id of this records store
	private static String storeName = "FCNerds3";
	
	// a vector of keys/values loaded from the store
	private static Vector keys = new Vector(), values = new Vector();
	
	/**
	 * Three boards with six ranked slots each.
	 */
	public static int slotCount = 6;
	
	private static final int[][] defaultScores = 
	{{ 100, 90, 80, 70, 60, 50 }, { 100, 90, 80, 70, 60, 50 }, { 100, 90, 80, 70, 60, 50 }};
	private static final String[][] defaultNames = 
	{{ "Alvik", "Brandt", "Holm", "Rasmus", "Elias", "Pelle KT" }, { "Karl-Otto", "Viggo", "Pippo", "Anton", "Krabbe", "Oskar" }, {"Ib", "Ole", "Aksel", "Frode", "Pelle", "Valdemar" }};
	
	public static String[][] names = new String[3][defaultNames[0].length];
	public static int[][] scores = new int[3][names[0].length];
	
	// the rank id of the lastly added record in the highscore list..
	public static int lastRank;
	
	// a list of most important set of settings for this game
	private static final String[] settingKeys = { "vibra", "sound", "difficulty" };
	private static final int[] settingDefaults = { 1, 1, 0 };
	private static int[] settingValues = { 0, 0, 0 };
	
	// loads the score/settings data and upddates the active game data
	public static void load() {
		// A missing or unreadable store is rebuilt from defaults and written back before the
		// values are used.
		if (!readStore()) {
			System.out.println("Load RMS failed!");
			createDefaults();
			writeStore();
		}
		
		applyLoaded();
	}
	
	// builds a set of default values
	private static void createDefaults() {
		for (int i = 0; i < defaultNames.length; i++) {
			for (int j = 0; j < slotCount; j++) {
				// Name keys are "high"+board+slot and score keys "high"+board+"i"+slot; for
				// example board 1 slot 2 gives "high12" and "high1i2". The "i" keeps the two
				// families apart.
				putString("high" + i + j, defaultNames[i][j]);
				putInt("high" + i + "i" + j, defaultScores[i][j]);
			}
        }
        
		for (int i = 0; i < settingKeys.length; i++) putInt(settingKeys[i], settingDefaults[i]);
	}
	
	// puts the loaded values into the active game values.
	private static void applyLoaded() {
		for (int i = 0; i < defaultNames.length; i++) {
			for (int j = 0; j < slotCount; j++) {
				names[i][j] = readString("high" + i + j);
				scores[i][j] = readInt("high" + i + "i" + j);
			}
		}
		
		for (int i = 0; i < settingKeys.length; i++) {
			settingValues[i] = readInt(settingKeys[i]);
		}
		
		// Music follows setting 0, "vibra"; setting 1, "sound", is saved but not applied on load.
		if (settingValues[0] == 0) FCNerds.musicOn = false;
        else FCNerds.musicOn = true;
        
		FCNerds.level = settingValues[2];
		// Both menu arrays are indexed by settingsSelection's length, so they must have the same
		// length.
		MainMenu.settingsSelection[MainMenu.settingsSelection.length-1] = FCNerds.level;
		MainMenu.settingsSavedSelection[MainMenu.settingsSelection.length-1] = FCNerds.level;
	}
	
	// saves the active highscore board
	public static void saveBoard(int id) {
		for (int i = 0; i < slotCount; i++) {
			putString("high" + id + i, names[id][i]);
			putInt("high" + id + "i" + i, scores[id][i]);
		}
		
		if (FCNerds.musicOn) settingValues[0] = 1;
        else settingValues[0] = 0;
        
		if(FCNerds.soundOn) settingValues[1] = 1;
        else settingValues[1] = 0;
        
		settingValues[2] = FCNerds.level;
		
		for (int i = 0; i < settingKeys.length; i++) {
			putInt(settingKeys[i], settingValues[i]);
		}
		
		writeStore();
	}
	
	// returns either 0 for no rank or the rank id if score is inhouse
	public static int rankOf(int id, int toCheck) {
		for (int i = 0; i < scores[id].length; i++) {
			// Ties do not rank: a score must be strictly greater than a slot to enter the board.
			if (toCheck > scores[id][i]) {
				lastRank = i + 1;
				return lastRank;
			}
		}
		
		return 0;
	}
	
	// adds a score record to the board..
	public static boolean addScore(int id, String str , int scr) {
		int rank;
		if ((rank = rankOf(id, scr)) > 0) {
			// The board is kept sorted, so the minimum is the last slot; the first minimum wins
			// ties. Scores of 900000 or more are never chosen.
			int lowest = 900000, index = 0;
			
			// first we need to know the worst score that is about to be replaced
			for (int i = 0; i < scores[id].length; i++) {
				if (lowest > scores[id][i]) {
					lowest = scores[id][i];
					index = i;
				}
			}
			
			// then replace
			scores[id][index] = scr;
			names[id][index] = str;
            
            // sort manual (insertion sort, highest score first)
            int[] intValues = scores[id];
            String[] stringValues = names[id];
            int begin = 0;
            int end = scores[id].length - 1;
            for(int y = begin + 1; y <= end; ++y){
              int index2 = y;
          
              int Num = intValues[y];
              String Str = stringValues[y];
          
              // Strict comparison keeps equal scores in their order, so the new entry goes below
              // an older equal score.
              while(index2 > begin && Num > intValues[index2-1]){
                intValues[index2] = intValues[index2-1];
                stringValues[index2] = stringValues[index2-1];
                --index2;
              }
          
              // note: dont place this outside the for loop
              intValues[index2] = Num;
              stringValues[index2] = Str;
            }
        	
			// and finally serialize the data
			saveBoard(id);
			return true;
		} else { return false; }
	}
	
	// checks the store name against store names..
	private static boolean hasStore() {
		String[] stores = null;
		// Checks for the store first so that readStore does not silently create an empty store.
		if ((stores = RecordStore.listRecordStores()) == null) return false;
		for (int j = 0; j < stores.length; j++) if (storeName.equals(stores[j])) return true;
		return false;
	}
	
	// reads the storage's content into memory..
	private static boolean readStore() {
		if (!hasStore()) return false;
        RecordStore rs = null;
        try {
        	rs = RecordStore.openRecordStore(storeName, true);
            final int NUM_RECORDS = rs.getNumRecords();
            // Records are 1-based pairs: 2i+1 holds the key bytes and 2i+2 the value. An odd
            // trailing record is ignored.
            for(int i = 0; i < NUM_RECORDS >> 1; i++) {
            	putBytes(new String(rs.getRecord((i << 1) + 0 + 1)), rs.getRecord((i << 1) + 1 + 1));
            }
            rs.closeRecordStore();
            return true;
        } catch(Exception e) {
        	// a store opened before the failure is closed too
        	try { if (rs != null) rs.closeRecordStore(); } catch(Exception e2) { }
        }
        return false;
        
	}
	
	// writes in memory key/values to the RMS database..
	private static void writeStore() {
		RecordStore rs = null;
		try {
        	rs = RecordStore.openRecordStore(storeName, true);
            final int NUM_RECORDS = rs.getNumRecords();
            
            byte[] keyBytes;
            
            // set existing records
            for(int i = 0; i < NUM_RECORDS/2; i++) {
            	keyBytes = ((String)keys.elementAt(i)).getBytes();
            	byte[] valueBytes = (byte[])values.elementAt(i);
            	rs.setRecord((i*2 + 0 + 1), keyBytes, 0, keyBytes.length);
            	rs.setRecord((i*2 + 1 + 1), valueBytes, 0, valueBytes.length);
            }
            
            // add new records
            for(int i = 0; i < keys.size() - NUM_RECORDS/2; i++) {
            	keyBytes = ((String)keys.elementAt(i + NUM_RECORDS/2)).getBytes();
            	byte[] valueBytes = (byte[])values.elementAt(i + NUM_RECORDS/2);
            	rs.addRecord(keyBytes, 0, keyBytes.length);
            	rs.addRecord(valueBytes, 0, valueBytes.length);
            }
            
        	rs.closeRecordStore();
            
        } catch(Exception e) {
        	System.out.println(e);
        	// a store opened before the failure is closed too
        	try { if (rs != null) rs.closeRecordStore(); } catch(Exception e2) { }
        }
	}
	
	// finds a byte array value given the key..
	private static byte[] findValue(String key) {
    	// Keys are case-insensitive because they are stored lower-cased.
    	String key2 = key.toLowerCase();
    	String key3;
    	for(int i = 0; i < keys.size(); i++) {
    		key3 = (String)keys.elementAt(i);
    		if(key3.equals(key2)) {
    			return (byte[])values.elementAt(i);
    		}
    	}
    	return null;
    }
    
	// gets a string value given the key
	private static String readString(String key) {
    	byte[] data = findValue(key);
    	if(data != null) {
    		return new String(data);
    	}
    	return null;
    }
    
	// gets an integer value given the key, verified by its checksum byte
	private static int readInt(String key) {
    	byte[] data = findValue(key);
    	if(data != null) {
    		// Bytes are turned back to 0..255 before rebuilding the big-endian int.
    		int b1 = (data[0] < 0) ? data[0]+256 : data[0];
    		int b2 = (data[1] < 0) ? data[1]+256 : data[1];
    		int b3 = (data[2] < 0) ? data[2]+256 : data[2];
    		int b4 = (data[3] < 0) ? data[3]+256 : data[3];
    		int checksum = (data[4] < 0) ? data[4]+256 : data[4];
    		// The check byte must match the one putInt computes from the low nibbles. Any mismatch
    		// reads as 0, the same as a missing key.
    		int realcs = (15-(b1&0xF)) + (64-(b2&0xF)) + (32-(b3&0xF)) + (15-(b4&0xF));
    		if(realcs != checksum) {
    			System.out.println("CRC-fail in variable \'" + key  + "\'");
    			return 0;
    		}
    		return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
    	}
    	return 0;
    }
    
	// puts a string with the given key in memory
	private static void putString(String key, String toSave) {
    	putBytes(key, toSave.getBytes());
    }
    
	// puts an int with the given key in memory
	private static void putInt(String key, int toSave) {
    	int b1 = (toSave >> 24) & 0xFF;
    	int b2 = (toSave >> 16) & 0xFF;
    	int b3 = (toSave >> 8) & 0xFF;
    	int b4 = (toSave >> 0) & 0xFF;
    	// The check sums (15-n1)+(64-n2)+(32-n3)+(15-n4) over the four low nibbles, ranging
    	// 66..126. A score of 100 (0x64) gives 15+64+32+11 = 122.
    	int crcCheck = (15-(b1&0xF)) + (64-(b2&0xF)) + (32-(b3&0xF)) + (15-(b4&0xF));
    	crcCheck &= 0xFF;
    	byte[] toBytes = { (byte)b1, (byte)b2, (byte)b3, (byte)b4, (byte)crcCheck };
    	putBytes(key, toBytes);
    }
    
	// puts data with a given key in memory
	private static void putBytes(String key, byte[] data) {
    	String key2 = key.toLowerCase();
    	String key3;
    	for(int i = 0; i < keys.size(); i++) {
    		key3 = (String)keys.elementAt(i);
    		if(key3.equals(key2)) {
    			values.setElementAt(data, i);
    			return;
    		}
    	}
    	keys.addElement(key2);
    	values.addElement(data);
    }
}
