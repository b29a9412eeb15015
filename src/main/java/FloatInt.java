/*
 * A fixed-point number with five decimal places, as the trig tables store them: (0, 86603) is
 * 0.86603 and (0, -50000) is -0.5. value is the whole part, rounded down, which the game uses as
 * pixels.
 */
class FloatInt {
	static final int ONE = 100000;

	int value;
	private int raw;	// the number times ONE

	FloatInt(int whole){
		this(whole, 0);
	}

	FloatInt(int whole, int fraction){
		setRaw(whole * ONE + fraction);
	}

	FloatInt(FloatInt f){
		copyFrom(f);
	}

	private final void setRaw(int r){
		raw = r;
		value = r >= 0 ? r / ONE : -((ONE - 1 - r) / ONE);
	}

	final void add(FloatInt f){
		setRaw(raw + f.raw);
	}

	final void multiply(int n){
		setRaw(raw * n);
	}

	final void copyFrom(FloatInt f){
		setRaw(f.raw);
	}
}
