/*
 * Package-private class with no fields and an empty constructor.
 */
package async.retry;

class EmptyMarker
{

	EmptyMarker()
	{
	}
}
