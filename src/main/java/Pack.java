/*
 * Reads a bundle of packed files into memory and slices single files out of it by name. The stream
 * starts with three 4-byte ints (total size, info-block length, file count), then an info block of
 * size-and-name entries, then all file bodies back to back. getPack looks for a class resource
 * first and otherwise uses record 1 of a record store named from the path. getPackInfo turns the
 * info block into parallel name, offset and size arrays, and loadImage, loadString and getBytes
 * use these to cut a file out of data.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Pack {

	private byte[][] fileNameByte;// 图片文件名
	private short[] fileSize;// 文件大小
	public int[] offStart;// 文件起始位置
	public byte[] data;// 数据
	private int infoBytes;// 信息长度
	private int fileCount;// 一共多少个文件
	private int size;// 大小
	public boolean isHave;
	/**
	 * Three 4-byte header ints: size 1000 with infoBytes 88 leaves 1000 - 88 - 12 = 900 data
	 * bytes.
	 */
	private static final int HEAD_SIZE = 12;
	public static byte cry = 109;

	public Pack(String PackName) {

		InputStream packFile = getPack(PackName);
		loadPack(packFile);

	}

	public Pack() {

	}


	/**
	 * A null stream changes nothing; an IOException sets isHave false and can leave the arrays
	 * part-filled.
	 */
	public void loadPack(InputStream packFile) {

		if (packFile != null) {
			try {
				DataInputStream in = new DataInputStream(packFile);
				byte[] b = new byte[4];
				in.readFully(b);
				size = GameCanvas.bytesToInt(b);
				in.readFully(b);
				infoBytes = GameCanvas.bytesToInt(b);
				in.readFully(b);
				fileCount = GameCanvas.bytesToInt(b);

				byte[] bi = new byte[infoBytes];

				in.readFully(bi);
				getPackInfo(bi);

				data = new byte[size - infoBytes - HEAD_SIZE];

				in.readFully(data);
				packFile.close();

				packFile = null;
				System.gc();
				isHave = true;
			} catch (IOException e) {
				isHave = false;
			}
		}
		System.gc();
	}

	public void free() {
		fileNameByte = null;
		fileSize = null;
		offStart = null;
		data = null;
		System.gc();
	}

	public static InputStream getPack(String PackName) {
		InputStream packFile = null;
		boolean is_Have;

		try {
			// Class.getResourceAsStream treats a path starting with '/' as absolute within the
			// application's resources.
			packFile = "o".getClass().getResourceAsStream(PackName);
			if (packFile == null) {
				is_Have = false;
			} else {
				is_Have = true;
			}
		} catch (Exception e) {
			is_Have = false;
		}

		if (!is_Have) {
			try {
				// Passing true creates an empty store when none exists, which then yields no
				// records.
				RecordStore rs = RecordStore.openRecordStore(dbnameTrans(PackName),
						true);
				if (rs.getNumRecords() > 0) {
					byte[] b = rs.getRecord(1);
					packFile = new ByteArrayInputStream(b);
					is_Have = true;
				}
				rs.closeRecordStore();
			} catch (RecordStoreException rse) {
			}
		}

		if (is_Have) {
			return packFile;
		} else {
			return null;
		}
	}


	public Image loadImage(String ImageName) {
		Image img = null;
		int index = getIndex(ImageName);

		if (index == -1){
			return null;
			}

		try {
			// Returns null when the name is absent or the bytes do not decode as an image.
			img = Image.createImage(data, offStart[index], fileSize[index]);
			System.out.println("+++++++++LoadImage fileName = "+ImageName);
			return img;
		} catch (Exception e) {
			System.out.println("Pack LoadImage error, " + e.getMessage() + " "
					+ ImageName + ", index:" + index);
			e.printStackTrace();
			return null;

		}
	}

	public String loadString(String FileName) {
		int index = getIndex(FileName);
		return loadString(index);
	}

	public String loadString(int index) {
		// index must be a valid entry; the -1 that getIndex returns for an unknown name fails
		// here.
		return GameCanvas.decodeUtf8(data, offStart[index], fileSize[index]);
	}

	public byte[] getBytes(String FileName) {
		int index = getIndex(FileName);
		byte[] b = new byte[fileSize[index]];
		for (int i = 0; i < b.length; i++) {
			b[i] = data[offStart[index] + i];
		}
		return b;
	}

	public int getIndex(String FileName) {
		if (FileName == null) {
			return -1;
		}

		// Names are matched as bytes in the platform default encoding, by linear search.
		byte[] b = FileName.getBytes();

		for (int i = 0; i < offStart.length; i++) {
			if (compareFileName(i, b)) {
				return i;
			}
		}
		System.out.println(FileName + " not found");
		return -1;
	}

	// stored names lack the leading '/' of the requested name
	private boolean compareFileName(int index, byte[] f) {
		// The requested name is one byte longer: "/a.png" (6 bytes) matches a stored "a.png" (5
		// bytes).
		if (fileNameByte[index].length != f.length - 1) {
			return false;
		}

		for (int i = 1; i < f.length; i++) {
			if (fileNameByte[index][i - 1] != f[i]) {
				return false;
			}
		}
		return true;
	}

	private void decode(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] += 10;
		}
	}

	private void getPackInfo(byte[] b) {
		fileNameByte = new byte[fileCount][];
		offStart = new int[fileCount];
		// Sizes are held in a short, so each entry must fit in 32767 bytes.
		fileSize = new short[fileCount];
		String s = new String(b);

		int begin = 0;
		int n = 0;
		int f_offstart = 0;
		int fl = 0;
		// each entry: 4-byte size followed by the file name, terminated by '\r'
		for (int i = 0; i < b.length; i++) {
			if ((b[i] == 13) || (i == (s.length() - 1))) {
				// Segments too short to hold a 4-byte size and a name are skipped.
				if (i - begin - 4 > 0) {

					// A big-endian 4-byte size; offsets are running totals, so sizes 100 and 50
					// give offsets 0 and 100.
					fileSize[n] = (short) ((b[begin] << 24) | ((b[begin + 1] & 0xff) << 16)
							| ((b[begin + 2] & 0xff) << 8) | (b[begin + 3] & 0xff));
					offStart[n] = f_offstart;

					f_offstart += fileSize[n];// 下一个文件起始位置

					// An entry ended by the block's last byte keeps that byte in its name.
					fl = (b[i] == 13 ? i : i + 1) - begin - 4;

					fileNameByte[n] = new byte[fl];

					for (int j = 0; j < fl; j++) {
						fileNameByte[n][j] = b[begin + 4 + j];
					}
					begin = i + 1;
					n++;
				}
			}
		}

		System.gc();
	}

	/**
	 * Removes '/' and '.', so "/data/x.pak" becomes "dataxpak".
	 */
	public static String dbnameTrans(String in) {

		String out = "";
		for (int i = 0; i < in.length(); i++) {

			if ((in.charAt(i) == '/') || (in.charAt(i) == '.'))
				continue;
			out += in.charAt(i);

		}
		return out;
	}
}
