/*
 * Holds one public byte, first, which the constructor does not assign.
 */
package unnamed;

/**
 * 表示个存储单个字节对象的类；
 */
public final class BytePair {

	public byte first;

	public BytePair(final byte b1, final byte b2) {

	}
}
