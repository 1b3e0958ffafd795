/*
 * Wraps an input stream in a DataInputStream and reads big-endian values, either raw or passed
 * through NullConverter so that marker values come back as null. Geometry is read as a short type
 * code followed by float coordinates. A point becomes a PointPath, while line strings and polygons
 * become AndroidPath contours, with a short point count ahead of the x,y pairs.
 */
package ru.pellatec.stream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Provides set of convenience methods to read data from binary streams transparent for null values.
 */
public class BinaryDataStream {
	
	private final DataInputStream inStream;

	public BinaryDataStream(InputStream inputStream) {
		if (inputStream == null) throw new IllegalArgumentException("Input stream must be valid (not null)");
		this.inStream = new DataInputStream(inputStream);
	}
	
	public void close() throws IOException{
		inStream.close();
	}
	
	/* Reads integer number in network byte order (big endian). */
	public Integer readInt() throws IOException {
		return NullConverter.restoreInteger(inStream.readInt());
	}
	
	/* Reads long number in network byte order (big endian). */
	public Long readLong() throws IOException {
		return NullConverter.restoreLong(inStream.readLong());
	}
	
	public Double readDouble() throws IOException {
		return NullConverter.restoreDouble(inStream.readDouble());
	}
	
	public Float readFloat() throws IOException {
		return NullConverter.restoreFloat(inStream.readFloat());
	}
	
	public short rawReadShort() throws IOException{
		return inStream.readShort();
	}
	
	public int rawReadInt() throws IOException {
		return inStream.readInt();
	}
	
	public void skipInt() throws IOException {
		inStream.skipBytes(Integer.SIZE / 8);
	}
	
	public void skipLong() throws IOException {
		inStream.skipBytes(Long.SIZE / 8);
	}
	
	public long rawReadLong() throws IOException {
		return inStream.readLong();
	}
	
	public double rawReadDouble() throws IOException {
		return inStream.readDouble();
	}
	
	public float rawReadFloat() throws IOException {
		return inStream.readFloat();
	}
	
	public String readUTF() throws IOException {
		return NullConverter.restoreString(inStream.readUTF());
	}
	
	public boolean readBoolean() throws IOException{
		return inStream.readBoolean();
	}
	
	public void skipBoolean() throws IOException {
		inStream.skipBytes(1);
	}
	
	public int[] readIntArray() throws IOException {
		int[] array;
		// The length goes through the null-aware read, so a null marker yields a null array rather
		// than an empty one, while zero yields an empty array.
		Integer len = readInt();
		if(len == null) return null;
		if(len < 0) throw new IOException("Invalid array length: " + len);
		// The buffer starts at no more than 4096 slots and doubles, capped at len, as elements
		// arrive. A corrupt huge length therefore ends in an EOFException instead of a large
		// allocation up front. For len 10000 it grows 4096, 8192, 10000.
		array = new int[Math.min(len, 4096)];
		for(int i = 0; i < len; i++) {
			if(i == array.length) {
				array = Arrays.copyOf(array, (int) Math.min((long) len, array.length * 2L));
			}
			array[i] = rawReadInt();
		}
		return array;
	}

	/**
	 * Reads the geometry type without reading the geometry data.
	 * @return geometry type code
	 * @throws IOException 
	 */
	public byte getType() throws IOException {
		// The type is stored as a two-byte short and narrowed to a byte; both bytes are consumed,
		// so the stream is then positioned at the geometry body.
		return  (byte) rawReadShort();
	}

	public PathWithType readJTSGeometryWithType() throws IOException{
		byte type =  (byte) rawReadShort();
		Path path = readJTSGeometryByType(type);
		return new PathWithType(path, type);
	}

	public Path readJTSGeometry() throws IOException {
		return readJTSGeometryByType((byte) rawReadShort());
	}

	/**
	 * Type 1 and any code other than 0, 2 and 3 fail with IllegalStateException rather than
	 * IOException.
	 */
	private Path readJTSGeometryByType(byte type) throws IOException {

		// 0 - point, 2 - line string, 3 - polygon, 4 - geometry collection
		switch(type) {
			case 0:
				return readPoint();
			case 2:
				return readLineString();
			case 3:
				return readPolygon();
			case 4:
				throw new IllegalStateException("Geometry collections not supported");
			default:
				throw new IllegalStateException("Unknow geometry type");
		}
	}

	private Path readPoint() throws IOException {
		float x = rawReadFloat();
		float y = rawReadFloat();
		return new PointPath(x, y);
	}

	Path readPolygon() throws IOException {
		AndroidPath path = new AndroidPath();
		readCoordinatesArrayToPath(path);
		// Closing the contour joins the last vertex back to the first.
		path.close();
		return path;
	}

	Path readLineString() throws IOException {
		AndroidPath path = new AndroidPath();
		readCoordinatesArrayToPath(path);
		return path;
	}

	private void readCoordinatesArrayToPath(AndroidPath path) throws IOException {
		// The point count is a signed short, so a contour holds at most 32767 points.
		short len =  rawReadShort();
		path.incReserve(len + 1);
		int i, n2;
		n2 = 2 * len;
		float sx = rawReadFloat();
		float sy = rawReadFloat();
		path.moveTo(sx, sy);
		// The first pair is always read for moveTo; the loop then reads len - 1 more pairs as
		// lineTo, so len 3 gives one move and two lines.
		for(i = 2; i < n2; i+= 2){
			float x = rawReadFloat();
			float y = rawReadFloat();
			path.lineTo(x, y);
		}
	}

	public void read(byte[] bytes) throws IOException {
		inStream.readFully(bytes);
	}

	public void skip(int n) throws IOException {
		inStream.skipBytes(n);
	}
	
	public void skipShort() throws IOException {
		inStream.skipBytes(Short.SIZE / Byte.SIZE);
	}
}
