package ca.ralvivio.util1;

/**
 * A callback that takes one argument.
 *
 * @param <T> the type of the argument
 */
public interface ClosureA<T> {

	/**
	 * Executes the callback.
	 *
	 * @param arg the argument
	 */
	void execute(T arg);
}
