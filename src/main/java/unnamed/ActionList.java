/*
 * Reads a two-way branch from a data stream and, when run, executes one of its two action lists
 * depending on a test. The stream holds mode, id and param, then for each list a count byte
 * followed by that many action codes, and EventScript2.readAction parses each code's operands into
 * the list.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * 表示一个操作动作列表
 */
public final class ActionList {

	// 运行方式：0或1；
	public byte mode;
	// 判断的编号：
	public int id;
	// 比较用的参数：
	public byte param;
	// 事件；
	public Vector[] lists = new Vector[2];

	public ActionList(final DataInputStream dataInputStream) {
		this.read(dataInputStream);
	}

	private void read(final DataInputStream dataInputStream) {
		try {
			this.mode = dataInputStream.readByte();
			this.id = dataInputStream.readInt();
			this.param = dataInputStream.readByte();
			for (int i = 0; i < this.lists.length; i++) {
				this.lists[i] = new Vector();
				// The count is a signed byte, so a stored value above 127 reads as negative and
				// adds no actions.
				final byte count = dataInputStream.readByte();
				for (int j = 0; j < count; j++) {
					final byte action = dataInputStream.readByte();
					EventScript2.readAction(this.lists[i], dataInputStream,
							action);
				}
			}
		} catch (final Exception e) {
			// A failed read is only printed; the fields keep what was read, and any list not yet
			// reached stays null.
			e.printStackTrace();
		}
	}

	public final void run() {
		// Mode 0 tests isSet(id) and mode 1 tests isAtLeast(id, param); lists[0] runs when the
		// test passes and lists[1] runs otherwise; any other mode runs nothing.
		switch (this.mode) {
		case 0:
			if (EventScript2.isSet(this.id)) {
				EventScript2.executeAll(this.lists[0]);
			} else {
				EventScript2.executeAll(this.lists[1]);
			}
			break;
		case 1:
			if (EventScript2.isAtLeast(this.id, this.param)) {
				EventScript2.executeAll(this.lists[0]);
			} else {
				EventScript2.executeAll(this.lists[1]);
			}
			break;
		}
	}
}
