/*
 * Reads a mode byte and an int amount from a stream and applies the amount to a given Property:
 * mode 0 increases the value and any other mode decreases it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 表示一个命令；可以执行相关操作；
 * 
 */
public final class ValueCommand {

	// 命令类型；
	public byte mode;

	public int value;

	public ValueCommand(final DataInputStream dataInputStream) {
		this.read(dataInputStream);
	}

	private void read(final DataInputStream dataInputStream) {
		try {
			this.mode = dataInputStream.readByte();
			this.value = dataInputStream.readInt();
		} catch (final IOException e) {
			// A failed read is printed; with nothing read, mode and value stay 0 and execute
			// increases by 0.
			e.printStackTrace();
		}
	}

	/**
	 * 执行命令；
	 */
	public final void execute(final Property property) {
		if (this.mode == 0) {
			property.increaseValue(this.value);
		} else {
			property.decreaseValue(this.value);
		}
	}
}
