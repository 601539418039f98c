/*
 * Reduces a raw member label to the bare name to collect.
 */
package app.publish;

interface NameNormalizer {
	public String normalize(String name);
}
