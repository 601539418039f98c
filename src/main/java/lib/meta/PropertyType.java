package lib.meta;

/**
 * The type of a property that model elements carry, as the element converters write it into an
 * exported model.
 */
public interface PropertyType {
}
