import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataStreamTest {
	@BeforeClass
	public static void startDevice() {
		Emulator.start();
	}

	@Test
	public void writtenStreamReadsBackThroughTheRecord() {
		DataStream out = new DataStream();
		out.writeInt(-123456789);
		out.writeBoolean(true);
		out.writeByte((byte) -5);
		Screen.saveRecord("test", out);
		DataStream in = Screen.openRecord("test");
		assertEquals(-123456789, in.readInt());
		assertTrue(in.readBoolean());
		assertEquals((byte) -5, in.readByte());
		assertEquals(0, in.readInt());
	}

	@Test
	public void absentRecordIsNull() {
		Screen.saveRecord("test", null);
		assertNull(Screen.openRecord("test"));
	}
}
