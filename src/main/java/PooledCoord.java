/**
 * Small pool of reusable value holders, refilled with fresh instances
 * whenever it runs empty.
 */
public final class PooledCoord {
	/**
	 * Special instance used to represent the lack of a value
	 */
	public static final PooledCoord EMPTY = new PooledCoord(-1);

	private int value;

	/**
	 * Pool of reusable instances
	 */
	private static PooledCoord[] pool = new PooledCoord[20];
	private static int poolSize = 0;
	static {
		fillPool();
	}

	/**
	 * Obtains a PooledCoord from the pool, replenishing if necessary
	 */
	public static PooledCoord obtain(int xx, int yy) {
		if (poolSize == 0) {
			fillPool();
		}
		--poolSize;
		PooledCoord pooledObject = pool[poolSize];
		pooledObject.value = xx;
		return pooledObject;
	}

	/**
	 * Fills pool with PooledCoord objects
	 */
	private static void fillPool() {
		while (poolSize < pool.length) {
			pool[poolSize] = new PooledCoord();
			poolSize++;
		}
	}

	private PooledCoord() {
	}

	/**
	 * Special constructor for EMPTY
	 */
	private PooledCoord(int ignored) {
		this.value = -1;
	}

	/**
	 * @return the stored value
	 */
	public final int getValue() {
		return value;
	}

	/**
	 * Alternative to Optional.orElse(default)
	 *
	 * @return this if not empty, else alternative if not null
	 */
	public final PooledCoord orElse(PooledCoord alternative) {
		if (this == EMPTY) {
			return alternative == null ? EMPTY : alternative;
		}
		return this;
	}

}
