package ee.elnonor.console;

public final class R {

	public static final class attr {

	}

	public static final class drawable {
		public static final int console = 2130837504;

	}
}
