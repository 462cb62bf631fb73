/*
 * Loads a palette PNG resource into a byte buffer and lets callers overwrite bytes in place. It
 * then rewrites the palette chunk's checksum and decodes the bytes into an Image. Calls must run
 * in the order load, any writeBytes, then toImage; toImage drops the buffer, so another load is
 * needed before decoding again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader {

	private byte[] data;
	private int paletteStart;

	private int paletteEnd;

	private int paletteSize;

	private void setData(byte[] bs) {
		data = bs;
		findPalette();
	}

	public final void load(String resourcePath) {
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		try {
			if ((in = getClass().getResourceAsStream(
					resourcePath)) == null) {
				UiPainter.showMessage(resourcePath + "no find");
				return;
			}
			int cnt = 0;
			baos = new ByteArrayOutputStream();
			while ((cnt = in.read()) != -1) {
				baos.write(cnt);
			}
			setData(baos.toByteArray());
			in.close();
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeBytes(int offset, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			data[offset + i] = bytes[i];
		}
	}

	public final Image toImage() {
		patchChecksum();
		Image image = Image.createImage(data, 0, data.length);
		data = null;
		return image;
	}

	// Locates the PLTE chunk and remembers where its data starts and ends.
	private void findPalette() {
		// Starts after the 8-byte PNG signature. Each step skips the 4-byte length, the 4-byte
		// type, the data and the 4-byte CRC, so an IHDR chunk of length 13 moves position from 8
		// to 33. The loop stops only when it reaches the palette chunk.
		int position = 8;
		int length = 0;
		while (data[position + 4] != 80 || data[position + 5] != 76
				|| data[position + 6] != 84 || data[position + 7] != 69) {
			length = readInt(position);
			position += 8 + length + 4;
		}
		length = readInt(position);
		paletteSize = length / 3;
		paletteStart = position + 8;
		paletteEnd = position + 8 + length;
	}

	private int readInt(int pos) {
		return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
				| (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
	}

	private void patchChecksum() {
		// The checksum spans the chunk type and the palette bytes, starting 4 bytes before the
		// data. It is written big-endian right after the data, in the slot where PNG keeps a
		// chunk's CRC.
		int checksum = Checksum.compute(data, paletteStart - 4, paletteSize * 3 + 4);
		data[paletteEnd] = (byte) (checksum >> 24 & 0xff);
		data[paletteEnd + 1] = (byte) (checksum >> 16 & 0xff);
		data[paletteEnd + 2] = (byte) (checksum >> 8 & 0xff);
		data[paletteEnd + 3] = (byte) (checksum & 0xff);
	}

}
