package unnamed;

/**
 * Settings object each RaceTimer creates; it holds nothing yet.
 */
public final class Config {
}
