/*
 * Stores real numbers as 16.16 fixed-point ints, where 65536 means 1.0, and builds 2D vector, 2x2
 * matrix and axis-aligned box tests on mul and div. Vectors are two-element arrays, matrices are
 * four-element row-major arrays, and boxes are { min, max } corner pairs. sin and cos read a
 * quarter-wave table that the static block loads from a resource when the class initialises.
 */
import java.io.InputStream;

// Fixed point helpers (16.16) with 2D vector, matrix and box collision utilities.
public final class FixedMath {

	/**
	 * Quarter-wave sine samples as 16.16 values, which sin indexes from 0 to 255.
	 */
	protected static int[] sinTable;

	public static final int mul(int a, int b) {
		// Widens to long so the 32.32 product cannot overflow before the 16 fraction bits are
		// dropped; for example, 1.5 (0x18000) times 2.0 (0x20000) gives 0x30000, which is 3.0.
		return (int) ((((long) a) * b) >> 16);
	}

	public static final int mulThree(int a, int b, int c) {
		return mul(mul(a, b), c);
	}

	public static final int mulFour(int a, int b, int c, int d) {
		return mul(mul(mul(a, b), c), d);
	}

	public static final int div(int a, int b) {
		// Shifts the dividend up 16 bits in a long before dividing so the quotient keeps its
		// fraction; a zero divisor throws ArithmeticException.
		return (int) ((((long) a) << 16) / b);
	}

	public static final int square(int a) {
		return mul(a, a);
	}

	public static final int toInt(int a) {
		// This is an arithmetic shift, so negative values round toward negative infinity.
		return a >> 16;
	}

	public static final int pack(int a, int b) {
		// b must lie in 0 to 0xFFFF, or its high bits spill into the integer part through the OR.
		return (a << 16) | b;
	}

	public static final int sqrt(int a) {
		if (a <= 0)
			return 0;
		// Newton iteration that starts at (a + 1.0) / 2 and averages r with a / r eight times; for
		// a = 4.0 the guesses run 2.5, 2.05, about 2.0006, then settle at 2.0.
		int r = (a + 0x00010000) >> 1;
		for (byte i = 0; i < 8; i++) {
			r += div(a, r);
			r >>= 1;
		}
		return r;
	}

	// Angle is in fixed point radians; the table holds one quarter wave of 256 entries.
	public static final int sin(int angle) {
		// Wraps the angle into one period, folds the second half onto the first by flipping the
		// sign, and mirrors the second quarter onto the first, so only a quarter wave is stored;
		// the other two constants are half and a quarter of this one.
		while (angle >= 0x0006487F)
			angle -= 0x0006487F;
		while(angle < 0)
			angle += 0x0006487F;
		int sign = 1;
		if (angle >= 0x0003243F) {
			sign = -1;
			angle -= 0x0003243F;
		}
		if (angle >= 0x00019220)
			angle = 0x0003243F - angle;
		// angle divided by the quarter constant is a 16.16 fraction below 1.0; multiplied by 256.0
		// and shifted down, it becomes the table index, so 0xC910 gives fraction 0x8000 and index
		// 128.
		final int index = mul(div(angle, 0x00019220), pack(0x100, 0)) >> 16;
		if (sign > 0)
			return sinTable[index];
		else
			return -sinTable[index];
	}

	public static final int cos(int angle) {
		// Reads the sine a quarter period further on.
		return sin(angle + 0x00019220);
	}

	public static final int dot(int[] a, int[] b) {
		return mul(a[0], b[0]) + mul(a[1], b[1]);
	}

	public static final int cross(int[] a, int[] b) {
		// The z component of the 2D cross product; its sign tells which side of a the vector b
		// lies on.
		return mul(a[0], b[1]) - mul(a[1], b[0]);
	}

	public static final int[] perpendicular(int[] a) {
		// A quarter turn: (x, y) becomes (-y, x).
		return new int[] { -a[1], a[0] };
	}

	public static final int[] makeVector(int x, int y) {
		return new int[] { x, y };
	}

	public static final void setVector(int[] v, int x, int y) {
		v[0] = x;
		v[1] = y;
	}

	/**
	 * The destination comes first: b is copied into a.
	 */
	public static final void copyInto(int[] a, int[] b) {
		a[0] = b[0];
		a[1] = b[1];
	}

	public static final int[] cloneVector(int[] v) {
		return new int[] { v[0], v[1] };
	}

	public static final int[] scaleVector(int[] v, int s) {
		return new int[] { mul(v[0], s), mul(v[1], s) };
	}

	public static final int[] addVector(int[] a, int[] b) {
		return new int[] { a[0] + b[0], a[1] + b[1] };
	}

	/**
	 * result may be the same array as a or b, because each component is read just before it is
	 * written.
	 */
	public static final void addInto(int[] result, int[] a, int[] b) {
		result[0] = a[0] + b[0];
		result[1] = a[1] + b[1];
	}

	public static final void addAssign(int[] a, int[] b) {
		a[0] += b[0];
		a[1] += b[1];
	}

	public static final int[] subtractVector(int[] a, int[] b) {
		return new int[] { a[0] - b[0], a[1] - b[1] };
	}

	public static final int[] negate(int[] v) {
		return new int[] { -v[0], -v[1] };
	}

	public static final int lengthSquared(int[] v) {
		return mul(v[0], v[0]) + mul(v[1], v[1]);
	}

	public static final int[] normalize(int[] v) {
		// A zero vector gives length 0 and makes div throw ArithmeticException.
		final int length = sqrt(mul(v[0], v[0]) + mul(v[1], v[1]));
		return new int[] { div(v[0], length), div(v[1], length) };
	}

	public static final int[] multiplyMatrixVector(int[] v, int[] m) {
		// m is row-major { m00, m01, m10, m11 }, so each output component is one row of m dotted
		// with v.
		return new int[] { mul(m[0], v[0]) + mul(m[1], v[1]),
				mul(m[2], v[0]) + mul(m[3], v[1]) };
	}

	/**
	 * result must not be v, because result[0] is written before v[0] is read again for result[1].
	 */
	public static final void multiplyMatrixInto(int[] result, int[] v, int[] m) {
		result[0] = mul(m[0], v[0]) + mul(m[1], v[1]);
		result[1] = mul(m[2], v[0]) + mul(m[3], v[1]);
	}

	public static final int[] rotationMatrix(int angle) {
		final int s = FixedMath.sin(angle), c = FixedMath.cos(angle);
		// Through multiplyMatrixVector this turns a vector by angle in the same direction that
		// perpendicular turns it by a quarter.
		return new int[] { c, -s, s, c };
	}

	// Ray is { origin, direction }; bounds is { min corner, max corner }.
	public static final boolean collideBox(int[][] bounds, int[] intersection,
			int[] normal, int[][] ray) {
		// scale is the segment parameter t in 16.16, and -1.0 marks no usable crossing; only t
		// from 0 to 1.0 counts, so the hit must lie within ray[1].
		int scale = -0x00010000;
		int[] vec = ray[1];
		int[] p = ray[0];
		int i, j;
		// Moving right, the ray can meet the minimum-x face first; moving left, the maximum-x
		// face. With no x motion the vertical faces are skipped.
		if (vec[0] > 0) {
			scale = div(bounds[0][0] - p[0], vec[0]);
			if (scale > 0x00010000 || scale < 0)
				scale = -0x00010000;
		} else if (vec[0] < 0) {
			scale = div(bounds[1][0] - p[0], vec[0]);
			if (scale > 0x00010000 || scale < 0)
				scale = -0x00010000;
		}
		// A crossing of the vertical face inside the box decides the result; otherwise the
		// horizontal faces are tried.
		if (scale != -0x00010000) {
			// The crossing's y must fall strictly between the y limits, so a corner hit falls
			// through to the horizontal test; for example, origin (0, 0), direction (4.0, 1.0) and
			// min x 2.0 give t = 0.5 and y = 0.5.
			if ((i = p[1] + mul(scale, vec[1])) > bounds[0]
					[1]
					&& i < bounds[1][1]) {
				addInto(intersection, p, scaleVector(vec, scale));
				// The normal points against the x motion, outward from the face that was entered.
				setVector(normal, (vec[0] > 0 ? -0x00010000 : 0x00010000), 0);
				return true;
			}
		}
		// Resets scale so a rejected vertical crossing cannot leak into the horizontal test.
		scale = -0x00010000;
		if (vec[1] > 0) {
			scale = div(bounds[0][1] - p[1], vec[1]);
			if (scale > 0x00010000 || scale < 0)
				scale = -0x00010000;
		} else if (vec[1] < 0) {
			scale = div(bounds[1][1] - p[1], vec[1]);
			if (scale > 0x00010000 || scale < 0)
				scale = -0x00010000;
		}
		if (scale != -0x00010000) {
			if ((j = p[0] + mul(scale, vec[0])) > bounds[0]
					[0]
					&& j < bounds[1][0]) {
				addInto(intersection, p, scaleVector(vec, scale));
				setVector(normal, 0, (vec[1] > 0 ? -0x00010000 : 0x00010000));
				return true;
			}
			return false;
		}
		return false;
	}

	// Handles segments almost parallel to an axis, which collideBox cannot resolve.
	public static final boolean collideEdges(int[][] bounds, int[] intersection,
			int[] normal, int[][] ray) {
		int[] p = ray[0];
		// Here ray[1] is used as an end point, not a direction: v is the end minus the start.
		int[] v = addVector(ray[1], negate(ray[0]));
		// 3276 / 65536 is about 0.05, the largest component still treated as zero.
		int epsilon = pack(0, 3276);
		int j, k, f, g;
		if (Math.abs(v[0]) < epsilon) {
			// j and k bound the overlap between the segment's y range and the box's y range; no
			// positive overlap means no hit.
			j = Math.min(bounds[1][1], Math.max(ray[0][1], ray[1][1]));
			k = Math.max(bounds[0][1], Math.min(ray[0][1], ray[1][1]));
			if (j <= k)
				return false;
			// The subtraction binds tighter than >> 1, so the limit is half the box width: a start
			// in the left half hits the minimum-x face, at the overlap midpoint (j + k) / 2.
			if ((f = p[0] - bounds[0][0]) >= 0
					&& f < bounds[1][0] - bounds[0][0] >> 1) {
				setVector(normal, -0x00010000, 0);
				setVector(intersection, bounds[0][0], j
						+ k >> 1);
				return true;
			}
			// Otherwise, a start strictly right of the minimum-x face and not past the maximum-x
			// face reports the maximum-x face; f still holds its distance from the minimum-x face.
			if ((g = bounds[1][0] - p[0]) >= 0
					&& f > 0) {
				setVector(normal, 0x00010000, 0);
				setVector(intersection, bounds[1][0], j + k >> 1);
				return true;
			}

		}
		// The same tests along x, for a segment with almost no y motion.
		if (Math.abs(v[1]) < epsilon) {
			j = Math.min(Math.max(ray[0][0], ray[1][0]), bounds[1][0]);
			k = Math.max(Math.min(ray[0][0], ray[1][0]), bounds[0][0]);
			if (j <= k)
				return false;
			if ((f = p[1] - bounds[0][1]) >= 0
					&& f < bounds[1][1] - bounds[0][1] >> 1) {
				setVector(normal, 0, -0x00010000);
				setVector(intersection, j + k >> 1, bounds[0][1]);
				return true;
			}
			// Otherwise, a start strictly beyond minimum y and not past maximum y reports the
			// maximum-y face.
			if ((g = p[1] - bounds[1][1]) <= 0
					&& f > 0) {
				setVector(normal, 0, 0x00010000);
				setVector(intersection, j + k >> 1, bounds[1][1]);
				return true;
			}
		}
		return false;
	}

	public static final boolean containsPoint(int[][] bounds, int[] point) {
		// Points on the edges count as inside.
		if (point[0] >= bounds[0][0]
				&& point[1] >= bounds[0][1]
				&& point[0] <= bounds[1][0]
				&& point[1] <= bounds[1][1])
			return true;
		return false;
	}

	static {
		try {
			// A missing resource gives a null stream; the NullPointerException from read is
			// swallowed, and the table stays all zeros.
			InputStream in = FixedMath.class.getResourceAsStream("/sin.tbl");
			sinTable = new int[256];
			for(int i = 0; i < 256; i++) {
				// Each entry is two bytes, low byte first; if the file is short, read returns -1
				// and the entry becomes -1.
				sinTable[i] = in.read() | (in.read() << 8);
			}
			in.close();
		} catch (Exception e) { }
	}
}
