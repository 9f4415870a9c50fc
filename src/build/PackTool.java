// Build step, run by Maven with the JDK's source launcher; not part of the MIDlet.
// Packs each folder under args[0] into <folder>.pak in args[1], in the layout ResourcePack reads:
// three big-endian ints (total size, index size, entry count); the index, each entry a 4-byte
// big-endian length, its name and byte 13; then the entries back to back in index order.
// Entries go in name order, ignoring case. Scripts (.s) and actors (.r) are text: they get the
// byte order mark that GameCanvas.decodeUtf8 drops and lines ending in \r.
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class PackTool {
	public static void main(String[] args) throws IOException {
		new File(args[1]).mkdirs();
		for (File pack : new File(args[0]).listFiles(File::isDirectory)) {
			File[] entries = pack.listFiles(File::isFile);
			Arrays.sort(entries, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
			ByteArrayOutputStream index = new ByteArrayOutputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (File entry : entries) {
				String name = entry.getName();
				byte[] bytes = Files.readAllBytes(entry.toPath());
				if (name.endsWith(".s") || name.endsWith(".r")) {
					String text = new String(bytes, StandardCharsets.UTF_8).replace("\r\n", "\n").replace('\n', '\r');
					bytes = ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8);
				}
				if (bytes.length >= 32768) {
					throw new IOException(entry + ": ResourcePack keeps lengths as short, so an entry stays under 32768 bytes");
				}
				new DataOutputStream(index).writeInt(bytes.length);
				index.write(name.getBytes(StandardCharsets.US_ASCII));
				index.write(13);
				data.write(bytes);
			}
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(args[1], pack.getName() + ".pak")))) {
				out.writeInt(12 + index.size() + data.size());
				out.writeInt(index.size());
				out.writeInt(entries.length);
				index.writeTo(out);
				data.writeTo(out);
			}
		}
	}
}
