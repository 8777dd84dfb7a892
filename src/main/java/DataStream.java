/**
 * The save record's bytes, written and read in one buffer. Reading past the end gives 0 (false), so a
 * short record reads as defaults.
 */
public final class DataStream {
	private byte[] buffer;
	private int size;
	private int position;

	public DataStream() {
		buffer = new byte[256];
	}

	public DataStream(byte[] data) {
		buffer = data;
		size = data.length;
	}

	public void writeInt(int v) {
		writeByte(v >> 24);
		writeByte(v >> 16);
		writeByte(v >> 8);
		writeByte(v);
	}

	public int readInt() {
		return readByte() << 24 | (readByte() & 255) << 16 | (readByte() & 255) << 8 | readByte() & 255;
	}

	public void writeBoolean(boolean v) {
		writeByte(v ? 1 : 0);
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public void writeByte(int v) {
		if (size == buffer.length) {
			byte[] grown = new byte[size * 2];
			System.arraycopy(buffer, 0, grown, 0, size);
			buffer = grown;
		}
		buffer[size++] = (byte) v;
	}

	public byte readByte() {
		return position < size ? buffer[position++] : 0;
	}

	public byte[] toByteArray() {
		byte[] data = new byte[size];
		System.arraycopy(buffer, 0, data, 0, size);
		return data;
	}
}
