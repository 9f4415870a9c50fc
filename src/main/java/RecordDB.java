/*
 * Wraps one MIDP RecordStore for string and raw byte records. open must run before the other
 * calls, and it creates the store if it is absent. Strings are stored with writeUTF and read back
 * with readUTF. Every call catches its exceptions and falls back to 0, null or a no-op.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordDB {
	private RecordStore myRecordStore;
	private String storeName;

	public RecordDB() {

	}

	/**
	 * Any failure is ignored, including the one when the store is still open.
	 */
	public static void deleteStore(String StoreName) {
		try {
			RecordStore.deleteRecordStore(StoreName);
		} catch (Exception e) {

		}
	}

	public void open(String StoreName) {
		storeName = StoreName;
		try {
			// If opening fails, myRecordStore keeps its old value, and later calls that fail
			// return their defaults.
			myRecordStore = RecordStore.openRecordStore(storeName, true);
		} catch (Exception rse) {
		}
	}

	public void close() {
		try {
			myRecordStore.closeRecordStore();
		} catch (Exception rse) {
		}
	}

	public int getNumRecords() {
		int j = 0;
		try {
			j = myRecordStore.getNumRecords();
		} catch (Exception e) {
		}
		return j;
	}

	/**
	 * Returns the new record ID, or 0 on failure; MIDP record IDs start at 1, so 0 cannot be a
	 * real ID.
	 */
	public int addRecord(String Record) {
		int curRecord = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(baos);
		try {
			outputStream.writeUTF(Record);
			byte[] b = baos.toByteArray();
			curRecord = myRecordStore.addRecord(b, 0, b.length);
		} catch (Exception e) {
		}
		return curRecord;
	}

	public int addByteRecord(byte[] b) {
		int curRecord = 0;
		try {
			curRecord = myRecordStore.addRecord(b, 0, b.length);
		} catch (Exception e) {
		}
		return curRecord;
	}

	public String getRecord(int RecordNum) {
		String record_str = null;

		try {
			byte[] b = myRecordStore.getRecord(RecordNum);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			DataInputStream inputStream = new DataInputStream(bais);
			// Returns null if the record is missing or was not written with writeUTF.
			record_str = inputStream.readUTF();
		} catch (Exception e) {
		}
		return record_str;
	}

	public byte[] getByteRecord(int RecordNum) {
		try {
			return myRecordStore.getRecord(RecordNum);
		} catch (Exception e) {
			return null;
		}
	}
}
