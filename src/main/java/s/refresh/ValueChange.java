package s.refresh;

/**
 * A change of a value from an old one to a new one. Two changes are equal when both their old and
 * their new values are equal, so changes can be looked up in sets.
 */
public class ValueChange<T> {

    private final T oldValue;
    private T newValue;

    public ValueChange(T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public T getOldValue() {
        return oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    /**
     * Changes the hash code too, so a change kept in a hashed set must not be changed there.
     */
    public void setNewValue(T newValue) {
        this.newValue = newValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValueChange)) {
            return false;
        }
        ValueChange<?> other = (ValueChange<?>) obj;
        return java.util.Objects.equals(oldValue, other.oldValue) && java.util.Objects.equals(newValue, other.newValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(oldValue, newValue);
    }

    @Override
    public String toString() {
        return oldValue + " -> " + newValue;
    }
}
