/*
 * Wrapping is done by one static method that grows each line a character at a time, measures it
 * with Font.charsWidth and collects the lines in a Vector before copying them out to an array.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper
{
    short[] shortValues;
    short[][] shortTable;
    short[][] shortGrid;
    byte[] byteValues;
    byte[][] byteTable;
    byte[][] byteGrid;
    byte[][] byteMatrix;
    byte[][] byteRows;
    /**
     * Splits str into lines no wider than maxWidth pixels, also breaking at each token character,
     * which is dropped.
     */
    public static String[] wrapText(String str, int maxWidth, Font font, char token)
    {
        Vector lines = new Vector();
        int start = 0;
        int totalLen = str.length();
        while (start < totalLen)
        {
            // A token at the start of a line yields an empty line, so two tokens in a row give a
            // blank line.
            if (str.charAt(start) == token)
            {
                lines.addElement("");
                start++;
                continue;
            }
            boolean br = false;
            // j starts at 1, so a line always keeps its first character, even if that character
            // alone is wider than maxWidth.
            int j = 1;
            while (start + j < totalLen)
            {
                if (str.charAt(start + j) == token)
                {
                    lines.addElement(str.substring(start, start + j));
                    start += j + 1;
                    br = true;
                    break;
                }
                // Measures the j + 1 characters from start. When the character at start + j would
                // overflow, the line ends before it and that character begins the next line.
                if (font.charsWidth(str.toCharArray(), start, j + 1) > maxWidth)
                {
                    lines.addElement(str.substring(start, start + j));
                    start += j;
                    br = true;
                    break;
                }
                j++;
            }
            // The rest fits with no token, so it becomes the last line, and a trailing token adds
            // no empty line. Example with token '|': "ab|cd" gives "ab" and "cd", and an empty
            // string gives an empty array.
            if (!br)
            {
                lines.addElement(str.substring(start));
                break;
            }
        }
        int size = lines.size();
        String[] strings = new String[size];
        for (int i = 0; i < size; i++)
        {
            strings[i] = (String)lines.elementAt(i);
        }
        return strings;
    }
}
