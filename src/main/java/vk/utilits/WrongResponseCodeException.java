/*
 * IOException subtype carrying only a message, so callers can catch it separately.
 */
package vk.utilits;

import java.io.IOException;

public class WrongResponseCodeException extends IOException {
	private static final long serialVersionUID = 1L;

	public WrongResponseCodeException(String string) {
		super(string);
	}
}
