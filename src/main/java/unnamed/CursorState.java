package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads one text resource token by token: the scene files (/scene/N.sce) and the other game data.
 * Tokens are separated by white space; a token in double quotes may hold white space; ';' starts a
 * comment that runs to the end of the line. Numbers are decimal. A string table is its row count
 * (0 or less reads as null), then per row its cell count and the cells.
 */
public final class CursorState {

	private String text = null;
	private int pos = 0;

	public final boolean open(String path) throws IOException {
		InputStream in = CursorState.class.getResourceAsStream(path);
		if (in == null) {
			return false;
		}
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer buf = new StringBuffer();
		char[] chunk = new char[1024];
		int n;
		while ((n = reader.read(chunk, 0, chunk.length)) > 0) {
			buf.append(chunk, 0, n);
		}
		reader.close();
		this.text = buf.toString();
		this.pos = 0;
		return true;
	}

	private String next() throws IOException {
		int length = this.text.length();
		while (this.pos < length) {
			char c = this.text.charAt(this.pos);
			if (c == ';') {
				while (this.pos < length && this.text.charAt(this.pos) != '\n') {
					this.pos++;
				}
			} else if (c <= ' ') {
				this.pos++;
			} else {
				break;
			}
		}
		if (this.pos >= length) {
			throw new IOException("end of data");
		}
		int start = this.pos;
		if (this.text.charAt(start) == '"') {
			int end = this.text.indexOf('"', start + 1);
			if (end < 0) {
				throw new IOException("open quote");
			}
			this.pos = end + 1;
			return this.text.substring(start + 1, end);
		}
		while (this.pos < length && this.text.charAt(this.pos) > ' ') {
			this.pos++;
		}
		return this.text.substring(start, this.pos);
	}

	public final int readInt() throws IOException {
		return Integer.parseInt(this.next());
	}

	public final short readShort() throws IOException {
		return (short) this.readInt();
	}

	public final byte readByte() throws IOException {
		return (byte) this.readInt();
	}

	public final String readString() throws IOException {
		return this.next();
	}

	public final void skipValue() throws IOException {
		this.next();
	}

	public final String[][] readStringTable() throws IOException {
		int rows = this.readInt();
		if (rows <= 0) {
			return null;
		}
		String[][] table = new String[rows][];
		for (int i = 0; i < rows; i++) {
			table[i] = new String[this.readInt()];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = this.next();
			}
		}
		return table;
	}

	public final void close() {
		this.text = null;
		this.pos = 0;
	}
}
