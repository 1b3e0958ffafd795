/*
 * Decodes a little-endian geometry blob from the database into a path, shifted by the world offset
 * taken when the parser is built. The constructor reads the leading type byte, maps it to the
 * app's type code, and dispatches on that code. Depending on the code, it reads a single point or
 * a run of points that forms an open line string or a closed polygon. Both results are fixed at
 * construction and exposed through the two getters.
 */
package ru.pellatec.impl.queries;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.pellatec.stream.AndroidPath;
import ru.pellatec.stream.Path;
import ru.pellatec.stream.PointPath;
import ru.pellatec.system.WorldOffset;

final class DBGeometryBlobParser {

	private final int dx, dy;
	private final byte type;
	private final Path path;
	
	public DBGeometryBlobParser(byte[] blob) {
		ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);

		// The offsets are captured once, so every coordinate in this blob is shifted by the same
		// amount even if the world offset changes later.
		dx = WorldOffset.x();
		dy = WorldOffset.y();

		type = databaseTypeToAppType(buffer.get());
		path = readPath(buffer, type);
	}

	// Database types 0, 1, 2 map to app types 0 (point), 2 (line string), 3 (polygon)
	private byte databaseTypeToAppType(byte type) {
		// An unknown code is logged and treated as a point, so the rest of the blob is then read
		// with the point layout.
		switch (type) {
			case 0:
				return 0;
			case 1:
				return 2;
			case 2:
				return 3;
			default:
				Log.e("4geo", this.getClass().toString() + ": an unknown type of geometry received!");
				return 0;
		}
	}
	
	private Path readPath(ByteBuffer buffer, byte pathType) {
		switch (pathType) {
			case 2:
				return readLineString(buffer);
			case 3:
				return readPolygon(buffer);
			case 0:
				return readPoint(buffer);
		}
		
		// Compiler requires the following return, though it is unreachable
		Log.e("4geo", this.getClass().toString() + ": an unknown type of geometry received to code which should be safe from it!");
		return readPoint(buffer);
	}

	private Path readLineString(ByteBuffer buffer) {
		return readPath(buffer);
	}

	private Path readPoint(ByteBuffer buffer) {
		// Point layout: a 4-byte int, then x and y as 4-byte floats, 12 bytes in all.
		buffer.getInt(); // Header value is skipped
		float x = buffer.getFloat() - dx;
		float y = buffer.getFloat() - dy;
		return new PointPath(x, y);
	}

	private Path readPolygon(ByteBuffer buffer) {
		AndroidPath path = readPath(buffer);
		// Polygons share the line-string layout and differ only in this close() call.
		path.close();
		return path;
	}
	
	private AndroidPath readPath(ByteBuffer buffer) {
		AndroidPath path = new AndroidPath();
		
		// Stored value is the number of coordinates, two per point
		final int pointsNum = buffer.getInt() / 2;
		path.incReserve(pointsNum);
		
		// The first point is read before the loop, so even a count of 0 or 1 consumes one x, y
		// pair.
		path.moveTo(buffer.getFloat() - dx, buffer.getFloat() - dy);
		// For a stored count of 6, three points are read, six floats or 24 bytes after the count;
		// an odd count such as 5 gives two points and leaves the fifth float unread.
		for (int i = 1; i < pointsNum; ++i){
			path.lineTo(buffer.getFloat() - dx, buffer.getFloat() - dy);
		}
		
		return path;
	}

	public byte getType() {
		return type;
	}

	public Path getPath() {
		return path;
	}
	
}
