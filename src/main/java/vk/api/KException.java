package vk.api;

/**
 * An error answered by the server: error_code and error_msg of its error object. The message is
 * the server's own text, word for word.
 */
public class KException extends Exception
{
    private static final long serialVersionUID = 1L;
    public int error_code;

    public KException(int error_code, String message)
    {
        super(message);
        this.error_code = error_code;
    }
}
