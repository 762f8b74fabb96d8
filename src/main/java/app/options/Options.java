package app.options;

import java.security.MessageDigest;

/**
 * A set of option values keyed by {@link Option}; options without a value fall back to their defaults.
 */
public final class Options implements app.options.Key {
    /**
     * Insertion order of this map decides the order entries are fed to the digest, so equal option
     * sets built in a different order may hash differently.
     */
    private final r.a_2<Option<?>, Object> values = new q2.b_2<>();

    /**
     * Bridges the wildcard-typed map back to a typed option; sound only because with() stores a
     * value of the option's own type.
     */
    @SuppressWarnings("unchecked")
    private static <T> void updateEntry(
            Option<T> option, Object value, MessageDigest md) {
        option.update((T) value, md);
    }

    /**
     * Allows mutation of the value of a single option so that allows generically typed options with different value
     * types to be mutated without warnings.
     *
     * @param <T>    The type of the value of the option.
     * @param option The option whose value should be mutated.
     * @param value  The new value to update the option with.
     * @return This {@link Options} so that calls can be chained to update multiple options.
     */
    public <T> app.options.Options with(app.options.Option<T> option, T value) {
        values.put(option, value);
        return this;
    }

    /**
     * Allows retrieval of the value of a single option so that allows generically typed options with different value
     * types to be retrieved without warnings.
     * <p>
     * <p>If an option's value has not been altered, the {@link app.options.Option} instances original
     * {@link app.options.Option#getDefaultValue()} value will be returned.
     *
     * @param option The option to retrieve the value of.
     * @param <T>    The type of the value of the option.
     * @return The value of the option.
     */
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <T> T get(app.options.Option<T> option) {
        // containsKey rather than a null check, so an option explicitly set to null yields null
        // instead of its default.
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Entries from other overwrite this set's values for the same option; other is left unchanged.
     */
    public void putAll(Options other) {
        values.k(other.values);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest md) {
        // Only explicitly set options contribute to the key; defaults are never digested.
        for (int i = 0; i < values.size(); i++) {
            updateEntry(values.j(i), values.n(i), md);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            // Equality compares set values only, so an option set to its default differs from one
            // left unset.
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
