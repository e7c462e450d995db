package unnamed;

/**
 * Settings object each EffectAnimation creates; it holds nothing yet.
 */
public final class Config {
}
