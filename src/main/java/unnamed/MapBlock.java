/*
 * Reads one block record from a stream into public fields, then draws it by passing each stored
 * placement triple to a TileSprite layer of the given SpriteAnimation.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapBlock {

	public short delay;
	public boolean visible;
	public byte shakeType;
	public ThingHeaderReader[] entries;
	public short[][] placements;

	public MapBlock(DataInputStream _stream) {
		readFrom(_stream);
	}

	private void readFrom(DataInputStream _stream) {
		try {
			delay = _stream.readShort();
			visible = _stream.readBoolean();
			// An int here and a byte after shakeType are read and dropped, so the fields that
			// follow stay aligned with the stream format.
			_stream.readInt();
			shakeType = _stream.readByte();
			_stream.readByte();
			entries = new ThingHeaderReader[_stream.readShort()];
			for (int i = 0; i < entries.length; i++) {
				entries[i] = new ThingHeaderReader(_stream);
			}
			placements = new short[_stream.readShort()][3];
			for (int i = 0; i < placements.length; i++) {
				placements[i][0] = _stream.readShort();
				placements[i][1] = _stream.readShort();
				placements[i][2] = _stream.readShort();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void draw(Graphics _g, SpriteAnimation _spriteAnim, int _srcX,
			int _srcY, int index) {
		// Walks placements from last to first, so the first placement is painted last and ends up
		// on top.
		for (int i = placements.length - 1; i >= 0; i--) {
			TileSprite tileSprite = _spriteAnim.layers[placements[i][0]];
			tileSprite.draw(_g, _spriteAnim, _srcX, _srcY, placements[i][1],
					placements[i][2], index);
		}
	}

}
