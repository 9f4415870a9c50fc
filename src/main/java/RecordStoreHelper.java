/*
 * Wraps one MIDP RecordStore opened by name and turns every failure into a quiet default: 0 for
 * counts and record ids, null for reads. openStore must run before the other instance methods,
 * since they use the store it sets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public class RecordStoreHelper
{

    public RecordStoreHelper()
    {
    }

    public static void deleteStore(String s)
    {
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception)
        {
            ;
        }
    }

    public void openStore(String s)
    {
        name = s;
        try
        {
            // The true flag creates the store when it does not exist.
            store = RecordStore.openRecordStore(name, true);
        }
        catch(Exception exception)
        {
            ;
        }
    }

    public void closeStore()
    {
        try
        {
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            ;
        }
    }

    public int getRecordCount()
    {
        int i = 0;
        try
        {
            i = store.getNumRecords();
        }
        catch(Exception exception)
        {
            ;
        }
        return i;
    }

    public int addRecord(byte abyte0[])
    {
        int i = 0;
        try
        {
            // Returns the new record's id, or 0 if adding failed.
            i = store.addRecord(abyte0, 0, abyte0.length);
        }
        catch(Exception exception)
        {
            ;
        }
        return i;
    }

    public String readUtfRecord(int i)
    {
        String s = null;
        try
        {
            byte abyte0[] = store.getRecord(i);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Reads one length-prefixed modified UTF-8 string from the start of the record; any
            // bytes after it are ignored.
            s = datainputstream.readUTF();
        }
        catch(Exception exception)
        {
            ;
        }
        return s;
    }

    public byte[] readRecord(int i)
    {
        byte abyte0[] = null;
        try
        {
            // Record ids start at 1, as RecordStore numbers them.
            abyte0 = store.getRecord(i);
        }
        catch(Exception exception)
        {
            abyte0 = null;
        }
        return abyte0;
    }

    private RecordStore store;
    private String name;
}
