/*
 * Reads a mode, an int index and a byte value from a stream. apply writes the value into
 * MainCanvas.mapData at that index only when mode is 0; any other mode does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 改值；
 */
public final class ValueSetter {

	// 模式：0修改地图数组；
	public byte mode;
	
	// 索引；
	public int index;
	
	// 值；
	public byte value;

	public ValueSetter(final DataInputStream dataInputStream) {
		this.read(dataInputStream);
	}

	private void read(final DataInputStream dataInputStream) {
		try {
			this.mode = dataInputStream.readByte();
			this.index = dataInputStream.readInt();
			this.value = dataInputStream.readByte();
		} catch (final IOException e) {
			e.printStackTrace();
			// a setter read only in part changes nothing
			this.mode = -1;
		}
	}

	/**
	 * 修改值；
	 */
	public final void apply() {
		if (this.mode == 0) {
			// An index outside mapData throws ArrayIndexOutOfBoundsException.
			MainCanvas.mapData[this.index] = this.value;
		}
	}
}
