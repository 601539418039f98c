/*
 * Declares an empty class with no fields or methods.
 */
package app.bpmn;

public class KindTag { }
