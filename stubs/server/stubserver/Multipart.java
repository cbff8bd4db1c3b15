/*
 * STAND-IN part of the server replacement (see ApiServer): reads the file out of a
 * multipart/form-data upload.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Multipart
{
    /**
     * The first part that carries a file: {file name, content}; null when there is none.
     */
    static byte[][] file(String contentType, byte[] body)
    {
        if (contentType == null || !contentType.contains("boundary="))
            return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        int semi = boundary.indexOf(';');
        if (semi >= 0)
            boundary = boundary.substring(0, semi);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0)
        {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0)
                return null;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next)
            {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                int f = headers.indexOf("filename=\"");
                if (f >= 0)
                {
                    String name = headers.substring(f + 10, headers.indexOf('"', f + 10));
                    byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                    return new byte[][] {name.getBytes(StandardCharsets.UTF_8), content};
                }
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from)
    {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
        {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
