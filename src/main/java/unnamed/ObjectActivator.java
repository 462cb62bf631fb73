package unnamed;

import java.io.DataInputStream;

/**
 * 表示一个对象激活器，可以激活指定的对象；
 * 
 */
public final class ObjectActivator {

	// 激活的对象；
	public int objectId;

	public ObjectActivator(final DataInputStream dataInputStream) {
		this.read(dataInputStream);
	}

	private void read(final DataInputStream dataInputStream) {
		try {
			this.objectId = dataInputStream.readInt();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the script that findEvent returns for objectId; a null result throws
	 * NullPointerException.
	 */
	public final void activate() {
		MainCanvas.saveManager.findEvent(this.objectId).execute();
	}
}
