/*
 * Holds a packed archive of named entries in memory and hands them out as images or decoded text.
 * load reads a header of three 4-byte integers (total size, index size, entry count), then the
 * index, then the data block. parseIndex turns the index into per-entry names, lengths and offsets
 * into that data block. indexOf finds an entry by name, and loadImage, getStringAt and
 * getStringByName slice its bytes out of data. getStringAt takes an index, so callers resolve
 * names with indexOf first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourcePack
{

    public ResourcePack(String s)
    {
        load(openStream(s));
    }

    public ResourcePack()
    {
    }

    public void load(InputStream inputstream)
    {
        if(inputstream != null)
        {
            try
            {
                DataInputStream datainputstream = new DataInputStream(inputstream);
                byte abyte0[] = new byte[4];
                datainputstream.readFully(abyte0);
                totalSize = GameCanvas.bytesToInt(abyte0);
                datainputstream.readFully(abyte0);
                indexSize = GameCanvas.bytesToInt(abyte0);
                datainputstream.readFully(abyte0);
                entryCount = GameCanvas.bytesToInt(abyte0);
                byte abyte2[] = new byte[indexSize];
                datainputstream.readFully(abyte2);
                parseIndex(abyte2);
                // The data block is what remains after the 12 header bytes and the index: a total
                // of 1000 with an 88-byte index leaves 900 bytes.
                data = new byte[(totalSize - indexSize) - 12];
                datainputstream.readFully(data);

                inputstream.close();
                inputstream = null;
                System.gc();
                loaded = true;
            }
            catch(IOException ioexception)
            {
                // A short or failed read leaves loaded false; a null stream leaves it untouched.
                loaded = false;
            }
        }
        System.gc();
    }

    public static InputStream openStream(String s)
    {
        InputStream inputstream = null;
        boolean flag = false;
        try
        {
            // The classpath is tried first; any class object serves for getResourceAsStream.
            inputstream = "o".getClass().getResourceAsStream(s);
            if(inputstream == null)
            {
                flag = false;
            } else
            {
                flag = true;
            }
        }
        catch(Exception exception)
        {
            flag = false;
        }
        if(!flag)
        {
            try
            {
                // Otherwise the path with '/' and '.' removed names a record store whose first
                // record holds the whole pack. The true flag creates an empty store when none
                // exists.
                RecordStore recordstore = RecordStore.openRecordStore(stripSeparators(s), true);
                if(recordstore.getNumRecords() > 0)
                {
                    byte abyte0[] = recordstore.getRecord(1);
                    inputstream = new ByteArrayInputStream(abyte0);
                    flag = true;
                }
                recordstore.closeRecordStore();
            }
            catch(RecordStoreException recordstoreexception) { }
        }
        
        if(flag)
        {
        return inputstream;
        }
        else
        {
        return null;
        }
    }

    public Image loadImage(String s)
    {
        Image image = null;
        int i = indexOf(s);
        if(i == -1)
        {
            return null;
        }
        try
        {
            image = Image.createImage(data, entryOffsets[i], entryLengths[i]);
            System.out.println("+++++++++LoadImage fileName = " + s);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Pack LoadImage error, ").append(exception.getMessage()).append(" ").append(s).append(", index:").append(i).toString());
            exception.printStackTrace();
            return null;
        }
        return image;
    }

    /**
     * Returns null for a name not in the pack.
     */
    public String getStringByName(String s)
    {
        int i = indexOf(s);
        return i == -1 ? null : getStringAt(i);
    }

    public String getStringAt(int i)
    {
        return GameCanvas.decodeUtf8(data, entryOffsets[i], entryLengths[i]);
    }

    public int indexOf(String name)
    {
        int i = -1;
        if(name == null)
        {
            return i;
        }
        byte nameBytes[] = name.getBytes();
        for(int j = 0; j < entryOffsets.length; j++)
        {
            if(entryMatches(j, nameBytes))
            {
                i = j;
                break;
            }
        }

        if(i == -1)
        {
            System.out.println(name + " not found");
        }
        return i;
    }

    private boolean entryMatches(int entry, byte nameBytes[])
    {
        // Stored names lack the first character of the looked-up name, so "/l.i" matches an entry
        // stored as "l.i".
        if(entryNames[entry].length != nameBytes.length - 1)
        {
            return false;
        }
        for(int j = 1; j < nameBytes.length; j++)
        {
            if(entryNames[entry][j - 1] != nameBytes[j])
            {
                return false;
            }
        }

        return true;
    }

    private void parseIndex(byte abyte0[])
    {
        entryNames = new byte[entryCount][];
        entryOffsets = new int[entryCount];
        entryLengths = new short[entryCount];
        String s = new String(abyte0);
        int i = 0;
        int j = 0;
        int k = 0;
        int k1 = 0;
        for(int l = 0; l < abyte0.length; l++)
        {
            // Each index record is a 4-byte big-endian length followed by the name, ended by byte
            // 13 or by the end of the index. A 13 among the first five bytes of a record is not
            // taken as its end, so length bytes equal to 13 are read correctly.
            if((abyte0[l] != 13 && l != s.length() - 1) || l - i - 4 <= 0)
            {
                continue;
            }
            int i1 = abyte0[i] << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
            entryLengths[j] = (short)i1;
            // Offsets are running totals of the lengths: lengths 100 and 50 give offsets 0 and
            // 100.
            entryOffsets[j] = k;
            k += entryLengths[j];
            // An entry ended by the end of the index keeps its last byte.
            int j1 = (abyte0[l] == 13 ? l : l + 1) - i - 4;
            entryNames[j] = new byte[j1];
            for(k1 = 0; k1 < j1; k1++)
            {
                entryNames[j][k1] = abyte0[i + 4 + k1];
            }

            i = l + 1;
            j++;
        }

        System.gc();
    }

    public static String stripSeparators(String s)
    {
        // For example, "/l.i" becomes "li".
        String s1 = "";
        for(int i = 0; i < s.length(); i++)
        {
            if(s.charAt(i) != '/' && s.charAt(i) != '.')
            {
                s1 = s1 + s.charAt(i);
            }
        }

        return s1;
    }

    public byte data[];
    public int entryOffsets[];
    private byte entryNames[][];
    private short entryLengths[];
    private int indexSize;
    private int entryCount;
    private int totalSize;
    public boolean loaded;
    public static byte key = 109;
}
