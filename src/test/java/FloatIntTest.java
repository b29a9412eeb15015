/*
 * Checks FloatInt's five-place arithmetic: value rounds down, so -0.5 gives -1 and 1.0 gives 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The fixed-point steps the cars move by. */
public class FloatIntTest {
	@Test
	public void stepsKeepTheFractionAndRoundThePixelDown() {
		FloatInt x = new FloatInt(100);
		FloatInt step = new FloatInt(0, 50000);
		x.add(step);
		assertEquals(100, x.value);
		x.add(step);
		assertEquals("two half steps make a pixel", 101, x.value);

		FloatInt left = new FloatInt(0, -50000);
		assertEquals("-0.5 is below pixel 0", -1, left.value);
		// -50000 * -4 = 200000 raw, exactly 2.
		left.multiply(-4);
		assertEquals(2, left.value);

		FloatInt dir = new FloatInt(0, 86603);
		FloatInt speed = new FloatInt(dir);
		speed.multiply(7);
		// 86603 * 7 = 606221 raw, whose whole part is 6.
		assertEquals("0.86603 * 7 = 6.06", 6, speed.value);
		FloatInt y = new FloatInt(48);
		y.copyFrom(speed);
		assertEquals(6, y.value);
	}
}
